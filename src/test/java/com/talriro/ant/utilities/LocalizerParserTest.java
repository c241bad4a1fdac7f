/*
 * Tests the LocalizerParser task, which writes a default Localizer.properties under res for each
 * package below com.acme whose sources under src call Localizer.getString with a literal. source
 * writes a UTF-8 source file. bundle loads a generated bundle into a map for equality checks. task
 * sets the paths and the start package, and sets recursive only when a value is given.
 */
package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalizerParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void source(String path, String body) throws Exception {
        File file = new File(tmp.getRoot(), "src/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes("UTF-8"));
    }

    private Map<Object, Object> bundle(String packagePath) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(tmp.getRoot(), "res/" + packagePath + "/Localizer.properties"))) {
            props.load(in);
        }
        return new HashMap<Object, Object>(props);
    }

    private LocalizerParser task(String recursive) {
        LocalizerParser task = new LocalizerParser();
        task.setProject(new Project());
        task.setSourcePath(new File(tmp.getRoot(), "src").getPath());
        task.setResourcePath(new File(tmp.getRoot(), "res").getPath());
        task.setStartPackage("com.acme");
        if (recursive != null) {
            task.setRecursive(recursive);
        }
        return task;
    }

    @Test
    public void writesOneDefaultBundlePerPackage() throws Exception {
        // The literal with \" and \t must unescape to a quote and a tab. Calls with a variable or
        // a concatenation are not picked up. Hello world appears in two files of the package but
        // yields one key, and each text is stored as both key and value.
        source("com/acme/A.java", "class A { String a = Localizer.getString(\"Hello world\");\n"
                + " String b = com.talriro.utility.Localizer.getString( \"Say \\\"hi\\\"\\tnow\" );\n"
                + " String c = Localizer.getString(name); String d = Localizer.getString(\"x\" + y); }\n");
        source("com/acme/B.java", "class B { String a = Localizer.getString(\"Hello world\"); }\n");
        source("com/acme/ui/C.java", "class C { String a = Localizer.getString(\"Open\"); }\n");
        // Package none has no texts, so no folder is made for it, and the existing
        // Localizer_de.properties must be left as it was. Because the task runs without
        // setRecursive and ui still gets its bundle, recursion is on by default.
        source("com/acme/none/D.java", "class D { }\n");
        File stale = new File(tmp.getRoot(), "res/com/acme/Localizer_de.properties");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "old=alt\n".getBytes());

        task(null).execute();

        Map<Object, Object> expected = new HashMap<Object, Object>();
        expected.put("Hello world", "Hello world");
        expected.put("Say \"hi\"\tnow", "Say \"hi\"\tnow");
        assertEquals(expected, bundle("com/acme"));
        assertEquals(1, bundle("com/acme/ui").size());
        assertFalse(new File(tmp.getRoot(), "res/com/acme/none").exists());
        assertEquals("old=alt\n", new String(Files.readAllBytes(stale.toPath())));
    }

    @Test
    public void onlyTheExactTrueRecurses() throws Exception {
        source("com/acme/A.java", "class A { String a = Localizer.getString(\"Top\"); }\n");
        source("com/acme/ui/C.java", "class C { String a = Localizer.getString(\"Open\"); }\n");
        // The upper-case TRUE does not turn recursion on: only com/acme gets a bundle and no ui
        // folder is made.
        task("TRUE").execute();
        assertTrue(new File(tmp.getRoot(), "res/com/acme/Localizer.properties").isFile());
        assertFalse(new File(tmp.getRoot(), "res/com/acme/ui").exists());
    }

    @Test
    public void anUnsetSourcePathOrAMissingPackageFails() throws Exception {
        // Without sourcePath the error names that parameter. In the second case no src folder
        // exists at all, so the package folder check fails and names com/acme.
        LocalizerParser unset = new LocalizerParser();
        unset.setProject(new Project());
        unset.setResourcePath(tmp.getRoot().getPath());
        try {
            unset.execute();
            throw new AssertionError("ran without sourcePath");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("sourcePath"));
        }
        try {
            task("true").execute();
            throw new AssertionError("ran without the package folder");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("com/acme"));
        }
    }
}
