/*
 * Tests the LocalizerVerify task. It checks that each Localizer.properties below the resource path
 * has a Localizer_<lang> file beside it for every supported language, and that this file holds all
 * of its keys. resource writes a file below the temp root, and task sets that root and the
 * comma-separated language list.
 */
package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalizerVerifyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void resource(String path, String body) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes());
    }

    private LocalizerVerify task(String languages) {
        LocalizerVerify task = new LocalizerVerify();
        task.setProject(new Project());
        task.setResourcePath(tmp.getRoot().getPath());
        task.setSupportedLanguages(languages);
        return task;
    }

    @Test
    public void passesWhenEveryLanguageHoldsEveryKey() throws Exception {
        resource("com/acme/Localizer.properties", "Open=Open\nSave=Save\n");
        resource("com/acme/Localizer_de.properties", "Open=Oeffnen\nSave=Sichern\n");
        resource("com/acme/Localizer_en.properties", "Open=Open\nSave=Save\nExtra=Extra\n");
        // Spaces around the language names are tolerated and extra keys in a language file are
        // allowed; the test passes when execute returns without an exception.
        task(" de, en ").execute();
    }

    @Test
    public void listsEveryMissingFileAndKey() throws Exception {
        resource("com/acme/Localizer.properties", "Open=Open\nSave=Save\n");
        resource("com/acme/Localizer_de.properties", "Open=Oeffnen\n");
        // Only what is missing is reported, one entry per line and in the order shown: first the
        // absent Save key in the de file of com/acme, then the absent de file of ui/deep. The en
        // files are complete in both bundles and add nothing.
        resource("com/acme/Localizer_en.properties", "Open=Open\nSave=Save\n");
        resource("com/acme/ui/deep/Localizer.properties", "Close=Close\n");
        resource("com/acme/ui/deep/Localizer_en.properties", "Close=Close\n");
        String de = new File(tmp.getRoot(), "com/acme/Localizer_de.properties").getPath();
        String deepDe = new File(tmp.getRoot(), "com/acme/ui/deep/Localizer_de.properties").getPath();
        try {
            task("de,en").execute();
            throw new AssertionError("incomplete bundles passed");
        } catch (IllegalStateException e) {
            assertEquals("Localizer resource files are incomplete:\n"
                    + "missing key 'Save' in " + de + "\n"
                    + "missing file " + deepDe + "\n", e.getMessage());
        }
    }

    @Test
    public void unsetLanguagesFail() {
        try {
            // An empty language list must fail with IllegalArgumentException naming
            // supportedLanguages.
            task("").execute();
            throw new AssertionError("ran without languages");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("supportedLanguages"));
        }
    }
}
