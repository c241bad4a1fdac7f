/*
 * Tests ManifestEditor by writing manifest text to a temporary file, loading it, optionally adding
 * values, then saving back to the same file and comparing the exact saved text. The cases show
 * continuation lines being joined, whitespace-only lines being dropped, and repeated entries being
 * kept as written but refused for edits, with one warning logged.
 */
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

    /**
     * Saves the editor to the file and returns what was written, so each test compares the exact
     * text, CRLF line endings included.
     */
    private String saved(ManifestEditor editor, File file) throws Exception {
        editor.saveManifest(file.getPath());
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Uses the no-argument constructor, so no log adapter receives messages in these loads.
     */
    private ManifestEditor load(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
        ManifestEditor editor = new ManifestEditor();
        editor.loadManifest(file.getPath());
        return editor;
    }

    @Test
    public void continuationSpacesAndWhitespaceLinesKeepTheEntries() throws Exception {
        File file = tmp.newFile("MANIFEST.MF");
        // The expected text has the continuation joined to the first value with one space, and the
        // whitespace-only line removed.
        ManifestEditor editor = load(file, "Class-Path: lib/a.jar\r\n  lib/b.jar\r\nX-Kept: k\r\n   \r\nMain-Class: x.Y\r\n");
        assertEquals("Class-Path: lib/a.jar lib/b.jar\r\nX-Kept: k\r\nMain-Class: x.Y\r\n", saved(editor, file));
    }

    @Test
    public void anEmptyBeforeMakesTheFirstValueOfAnEntryWithoutValues() throws Exception {
        File file = tmp.newFile("MANIFEST.MF");
        ManifestEditor editor = load(file, "X-Empty:\r\n");
        // An empty third argument gives the valueless X-Empty its first value, and creates X-New
        // because it did not exist.
        editor.addValueItem("X-Empty", "first", "");
        editor.addValueItem("X-New", "n1", "");
        assertEquals("X-Empty: first\r\nX-New: n1\r\n", saved(editor, file));
    }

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
        // With null as the third argument, the value is appended after a comma on a continuation
        // line beginning with a space.
        editor.addValueItem("B", "y", null);
        editor.saveManifest(file.getPath());
        assertEquals("A: 1\r\nA: 2\r\nB: x,\r\n y\r\n", new String(Files.readAllBytes(file.toPath())));
        // Only the second A is reported; the first occurrence loads without a message.
        assertEquals(Arrays.asList("WARNING: multiple entries of the same type will not be editable, "
                + "adding as it is; offending entry: A: 2"), lines);
        // Editing a repeated name must throw IllegalArgumentException with exactly this message.
        try {
            editor.addValueItem("A", "3", null);
            throw new AssertionError("a repeated entry was edited");
        } catch (IllegalArgumentException expected) {
            assertEquals("multiple entries found for A, changes are not supported", expected.getMessage());
        }
    }
}
