/*
 * Tests IGateSignature, which writes a signature.cfg for the app folder and one for each folder
 * under its extensions. file creates a file whose content is its own relative path, so each file's
 * content differs. sign runs the task on app. entries reads one signature.cfg and returns its
 * lines without the hash.
 */
package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IGateSignatureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes());
        return file;
    }

    private void sign() {
        IGateSignature task = new IGateSignature();
        task.setProject(new Project());
        task.setDir(new File(tmp.getRoot(), "app").getPath());
        task.execute();
    }

    /** The lines of a signature.cfg without their hash, which must be there. */
    private Set<String> entries(String path) throws Exception {
        Set<String> entries = new HashSet<String>();
        for (String line : Files.readAllLines(new File(tmp.getRoot(), path).toPath())) {
            // The -1 limit keeps trailing empty fields, so a line with an empty hash still has
            // four fields and the next check catches it.
            String[] fields = line.split(";", -1);
            assertEquals(line, 4, fields.length);
            assertFalse(line, fields[3].isEmpty());
            entries.add(fields[0] + ";" + fields[1] + ";" + fields[2]);
        }
        return entries;
    }

    @Test
    public void writesASignatureForTheProductAndEachExtension() throws Exception {
        // Config files, including those in subfolders, are listed by bare file name, and velocity
        // files by the path starting at app. The second field is the path with a leading slash,
        // and the third is app, in extension entries too. Extension files appear only in the
        // extension's own signature.cfg.
        file("app/config/app.xml");
        file("app/config/sub/s.properties");
        file("app/velocity/page.vm");
        file("app/extensions/ext/config/ext.xml");
        file("app/extensions/ext/velocity/v.vm");
        sign();
        Set<String> product = new HashSet<String>();
        product.add("app.xml;/app/config/app.xml;app");
        product.add("s.properties;/app/config/sub/s.properties;app");
        product.add("app/velocity/page.vm;/app/velocity/page.vm;app");
        assertEquals(product, entries("app/signature.cfg"));
        Set<String> extension = new HashSet<String>();
        extension.add("ext.xml;/app/extensions/ext/config/ext.xml;app");
        extension.add("app/extensions/ext/velocity/v.vm;/app/extensions/ext/velocity/v.vm;app");
        assertEquals(extension, entries("app/extensions/ext/signature.cfg"));
    }

    @Test
    public void aDuplicateXmlConfigFailsAndWritesNothing() throws Exception {
        // Two config XML files with the same name, one in the product and one in an extension,
        // must fail. The message names both canonical paths with forward slashes, and neither
        // signature.cfg may be written.
        File first = file("app/config/app.xml");
        File second = file("app/extensions/ext/config/app.xml");
        try {
            sign();
            throw new AssertionError("duplicate passed");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(first.getCanonicalPath().replace('\\', '/')));
            assertTrue(e.getMessage(), e.getMessage().contains(second.getCanonicalPath().replace('\\', '/')));
        }
        assertFalse(new File(tmp.getRoot(), "app/signature.cfg").exists());
        assertFalse(new File(tmp.getRoot(), "app/extensions/ext/signature.cfg").exists());
    }
}
