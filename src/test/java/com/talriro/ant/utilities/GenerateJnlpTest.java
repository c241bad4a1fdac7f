/*
 * Tests GenerateJnlp, which writes app.jnlp into the deploy path and lists the jars under lib.
 * task sets the deploy path, the name app and the title App. The test parses the result with DOM
 * and maps each jar href to its version.
 */
package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GenerateJnlpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static GenerateJnlp task(String deployPath) {
        GenerateJnlp jnlp = new GenerateJnlp();
        jnlp.setProject(new Project());
        jnlp.setDeployPath(deployPath);
        jnlp.setJnlpName("app");
        jnlp.setTitle("App");
        return jnlp;
    }

    @Test
    public void listsEveryJarOfLibAsXml() throws Exception {
        // plain.jar has no version, and DOM getAttribute returns an empty string for a missing
        // attribute. core__V1.2.jar gets version 1.2 from the part after __V, while its href keeps
        // the full file name.
        File deploy = tmp.newFolder("deploy");
        new File(deploy, "lib").mkdir();
        new File(deploy, "lib/plain.jar").createNewFile();
        new File(deploy, "lib/core__V1.2.jar").createNewFile();
        task(deploy.getPath()).execute();

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(deploy, "app.jnlp"));
        assertEquals("App", doc.getElementsByTagName("title").item(0).getTextContent());
        NodeList jars = doc.getElementsByTagName("jar");
        Map<String, String> versions = new HashMap<String, String>();
        for (int i = 0; i < jars.getLength(); i++) {
            Element jar = (Element) jars.item(i);
            versions.put(jar.getAttribute("href"), jar.getAttribute("version"));
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("lib/plain.jar", "");
        expected.put("lib/core__V1.2.jar", "1.2");
        assertEquals(expected, versions);
    }

    @Test
    public void aDeployPathThatDoesNotExistFailsTheBuild() {
        // A deploy path that does not exist must throw BuildException and leave no app.jnlp
        // behind.
        File missing = new File(tmp.getRoot(), "missing");
        try {
            task(missing.getPath()).execute();
            throw new AssertionError("no BuildException");
        } catch (BuildException expected) {
            assertFalse(new File(missing, "app.jnlp").exists());
        }
    }
}
