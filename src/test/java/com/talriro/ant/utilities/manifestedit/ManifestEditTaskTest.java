/*
 * Tests ManifestEditTask, which adds and removes comma-separated values of manifest entries and
 * writes the result with CRLF line ends. task writes the given text to MANIFEST.MF in a temp
 * folder and points the task at it, and read returns a file's text.
 */
package com.talriro.ant.utilities.manifestedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestEditTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ManifestEditTask task(String manifest) throws Exception {
        File in = tmp.newFile("MANIFEST.MF");
        Files.write(in.toPath(), manifest.getBytes());
        ManifestEditTask task = new ManifestEditTask();
        task.setProject(new Project());
        task.setFile(in.getPath());
        return task;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void addAddNewAndAddEmptyLineWriteTheExpectedFile() throws Exception {
        // Class-Path is continued on the next line, so the edits must treat c.jar as its third
        // value.
        ManifestEditTask task = task("Manifest-Version: 1.0\r\nClass-Path: a.jar, b.jar,\r\n  c.jar\r\nMain-Class: x.Main\r\n");
        task.setToFile(new File(tmp.getRoot(), "OUT.MF").getPath());
        // before ^ puts first.jar at the front, trimmed of its spaces. before c.jar inserts bc.jar
        // just ahead of it. An add to X-New, which does not exist yet, appends that entry at the
        // end.
        ManifestEditTask.AddElement first = task.createAdd();
        first.setTo("Class-Path");
        first.setBefore("^");
        first.addText(" first.jar ");
        ManifestEditTask.AddElement middle = task.createAdd();
        middle.setTo("Class-Path");
        middle.setBefore("c.jar");
        middle.addText("bc.jar");
        ManifestEditTask.AddElement appended = task.createAdd();
        appended.setTo("X-New");
        appended.addText("n1");
        ManifestEditTask.AddNewElement addNew = task.createAddNew();
        addNew.setName("X-Built");
        addNew.createValue().addText("v1");
        addNew.createValue().addText("v2");
        task.createAddEmptyLine();
        task.execute();
        // Each value of a multi-value entry ends up on its own line, and every line but the last
        // ends with a comma. addNew values are joined the same way, and addEmptyLine adds a final
        // blank CRLF.
        assertEquals("Manifest-Version: 1.0\r\nClass-Path: first.jar,\r\n a.jar,\r\n b.jar,\r\n bc.jar,\r\n c.jar\r\n"
                + "Main-Class: x.Main\r\nX-New: n1\r\nX-Built: v1,\r\n v2\r\n\r\n", read(task.getToFile()));
    }

    @Test
    public void removeFromAnEntryWithNoValuesChangesNothing() throws Exception {
        // Removing a from an entry with no values leaves X-Empty: unchanged, while every a is
        // dropped from X-List. Without toFile, the source file itself is rewritten.
        ManifestEditTask task = task("X-Empty:\r\nX-List: a, b, a\r\n");
        ManifestEditTask.RemoveElement empty = task.createRemove();
        empty.setFrom("X-Empty");
        empty.addText("a");
        ManifestEditTask.RemoveElement list = task.createRemove();
        list.setFrom("X-List");
        list.addText("a");
        task.execute();
        assertEquals("X-Empty:\r\nX-List: b\r\n", read(task.getFile()));
    }

    @Test
    public void aFailedSaveNamesTheTargetFile() throws Exception {
        ManifestEditTask task = task("A: 1\r\n");
        // The missing folder is not created, so saving fails with an IllegalArgumentException
        // whose message starts with the target path.
        String target = new File(tmp.getRoot(), "missing/OUT.MF").getPath();
        task.setToFile(target);
        try {
            task.execute();
            throw new AssertionError("saved to a missing folder");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("could not save data to manifest file " + target));
        }
    }
}
