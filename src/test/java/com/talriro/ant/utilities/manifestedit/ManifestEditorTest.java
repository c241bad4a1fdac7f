package com.talriro.ant.utilities.manifestedit;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editsThroughTheLogAdapterAndKeepsRepeatedEntries() throws Exception {
        File file = tmp.newFile("MANIFEST.MF");
        Files.write(file.toPath(), "A: 1\r\nA: 2\r\nB: x\r\n".getBytes());
        final List<String> lines = new ArrayList<String>();
        ManifestEditor editor = new ManifestEditor(new ILogAdapter() {
            public void log(String strMessage) {
                lines.add(strMessage);
            }
        });
        editor.loadManifest(file.getPath());
        editor.addValueItem("B", "y", null);
        editor.saveManifest(file.getPath());
        assertEquals("A: 1\r\nA: 2\r\nB: x,\r\n y\r\n", new String(Files.readAllBytes(file.toPath())));
        assertEquals(Arrays.asList("WARNING: multiple entries of the same type will not be editable, "
                + "adding as it is; offending entry: A: 2"), lines);
        try {
            editor.addValueItem("A", "3", null);
            throw new AssertionError("a repeated entry was edited");
        } catch (IllegalArgumentException expected) {
            assertEquals("multiple entries found for A, changes are not supported", expected.getMessage());
        }
    }
}
