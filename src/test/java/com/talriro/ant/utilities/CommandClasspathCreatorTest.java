/*
 * Tests CommandClasspathCreator, which rewrites a command script in place to add the library
 * folder's files to a classpath variable. create builds a library folder holding a.jar and a
 * subfolder sub, writes the script, runs the task and returns the rewritten script.
 */
package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandClasspathCreatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String create(String format, String script) throws Exception {
        File lib = tmp.newFolder();
        new File(lib, "a.jar").createNewFile();
        new File(lib, "sub").mkdir();
        File cmd = tmp.newFile();
        Files.write(cmd.toPath(), script.getBytes());
        CommandClasspathCreator task = new CommandClasspathCreator();
        task.setProject(new Project());
        task.setSrcCmdFile(cmd.getPath());
        task.setLibDir(lib.getPath());
        task.setLibDirVariable("LIB");
        task.setClasspathVariable("CP");
        task.setFormat(format);
        task.execute();
        return new String(Files.readAllBytes(cmd.toPath()));
    }

    @Test
    public void addsOneLinePerLibraryFileAfterTheVariableLine() throws Exception {
        // Default format: a Windows set line using %CP%;%LIB%\ is added after the set CP line, sub
        // gets no line, and every line end becomes CRLF. The unix format adds CP=$CP:$LIB/ lines
        // and turns CRLF into LF.
        assertEquals("@echo off\r\nset CP=.\r\nset CP=%CP%;%LIB%\\a.jar\r\njava -cp %CP% Main\r\n",
                create(null, "@echo off\nset CP=.\njava -cp %CP% Main\n"));
        assertEquals("#!/bin/sh\nCP=.\nCP=$CP:$LIB/a.jar\njava -cp $CP Main\n",
                create("unix", "#!/bin/sh\r\nCP=.\r\njava -cp $CP Main\r\n"));
    }

    /**
     * A libDir that does not exist must fail with BuildException.
     */
    @Test(expected = BuildException.class)
    public void aMissingLibDirFails() throws Exception {
        CommandClasspathCreator task = new CommandClasspathCreator();
        task.setProject(new Project());
        task.setSrcCmdFile(tmp.newFile().getPath());
        task.setLibDir(new File(tmp.getRoot(), "missing").getPath());
        task.setClasspathVariable("CP");
        task.execute();
    }
}
