package com.talriro.ant.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * After the first line of a command file containing the classpath variable,
 * add one classpath line for each existing file of a library directory.
 * 
 */
public class CommandClasspathCreator extends Task {
    /*
     * ------------------------------------------------------------------------
     * Private fields
     * ------------------------------------------------------------------------
     */

    /**
     * Source script file
     */
    private String srcCmdFile;
    /**
     * Destination script file
     */
    private String desCmdFile;
    /**
     * Name of library directory
     */
    private String libDir;
    /**
     * Environment variable name of lib directory
     */
    private String libDirVariable;
    /**
     * Environment classpath variable name
     */
    private String classpathVariable;
    /**
     * Environment classpath format (unix or dos)
     */
    private String format;

    /*
     * ------------------------------------------------------------------------
     * Public functions
     * ------------------------------------------------------------------------
     */

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.tools.ant.Task#execute()
     */
    public void execute() throws BuildException {
        if (srcCmdFile == null) {
            throw new BuildException("Attribute srcCmdFile is not set!");
        }
        if (libDir == null) {
            throw new BuildException("Attribute libDir is not set!");
        }
        if (classpathVariable == null) {
            throw new BuildException("Attribute classpathVariable is not set!");
        }

        StringBuffer classpath = new StringBuffer();
        String newline;
        // Any format other than "unix", including none at all, gives DOS output. That means CRLF
        // line ends, "set" syntax, %VAR% references and ';' as separator.
        if ("unix".equalsIgnoreCase(format)) {
            newline = "\n";
            // Unix example: classpathVariable CP and libDirVariable LIB give the prefix
            // "CP=$CP:$LIB/".
            classpath.append(classpathVariable).append("=$").append(
                    classpathVariable).append(":");
            if (libDirVariable != null) {
                classpath.append("$").append(libDirVariable).append("/");
            }
        } else {
            newline = "\r\n";
            // DOS example: the same names give the prefix "set CP=%CP%;%LIB%\".
            classpath.append("set ").append(classpathVariable).append("=%")
                    .append(classpathVariable).append("%;");
            if (libDirVariable != null) {
                classpath.append("%").append(libDirVariable).append("%\\");
            }
        }

        // The prefix is fixed before the directory is listed. Each library file name is appended
        // directly to it.
        String prefix = classpath.toString();

        File libDirectory = new File(libDir);
        if (!libDirectory.exists()) {
            throw new BuildException("Library directory "
                    + libDirectory.getAbsolutePath() + " does not exist!");
        }
        if (!libDirectory.isDirectory()) {
            throw new BuildException(libDirectory.getAbsolutePath()
                    + " is no directory!");
        }

        // Listing order depends on the file system, so the order of the generated lines can differ
        // between machines.
        String libs[] = libDirectory.list();

        StringBuffer buffer = new StringBuffer();
        File cmdFile = new File(srcCmdFile);
        if (!cmdFile.exists()) {
            throw new BuildException("Command file "
                    + cmdFile.getAbsolutePath() + " does not exist!");
        }

        try {
            boolean cpAdded = false;

            BufferedReader reader = new BufferedReader(new FileReader(cmdFile));
            String line = null;

            while ((line = reader.readLine()) != null) {
                // Every line is rewritten with the format's line end, so the whole output uses one
                // newline style regardless of the input.
                buffer.append(line).append(newline);

                // Only the first line that contains the variable name as a substring gets the
                // added lines. The lines follow directly after it. If no line matches, the file is
                // written back unchanged.
                if (!cpAdded && line.indexOf(classpathVariable) >= 0) {
                    cpAdded = true;

                    for (int i = 0; i < libs.length; i++) {
                        File file = new File(libDir + "/" + libs[i]);
                        // Subdirectories in the library directory are skipped. Only plain files
                        // get a classpath line.
                        if (file.isFile()) {
                            buffer.append(prefix).append(libs[i]).append(
                                    newline);
                        }
                    }
                }
            }
            reader.close();

            FileWriter writer;
            // With no destination, the source file is deleted and rewritten in place. The whole
            // content is already held in the buffer at this point.
            if (desCmdFile == null) {
                cmdFile.delete();
                writer = new FileWriter(cmdFile);
            } else {
                writer = new FileWriter(new File(desCmdFile));
            }
            writer.write(buffer.toString());
            writer.close();
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Set new classpath environment name
     * 
     * @param variable
     *            classpath environment variable name in command file
     */
    public void setClasspathVariable(String variable) {
        classpathVariable = variable;
    }

    /**
     * Set source script file name
     * 
     * @param file
     *            source script file, must exist
     */
    public void setSrcCmdFile(String file) {
        srcCmdFile = file;
    }

    /**
     * Set destination script file name
     * 
     * @param file
     *            default value is the source script
     */
    public void setDesCmdFile(String file) {
        desCmdFile = file;
    }

    /**
     * Set operational system environment creator format like "unix" or "dos"
     * string
     * 
     * @param aFormat
     *            default value to search for is "dos"
     */
    public void setFormat(String aFormat) {
        format = aFormat;
    }

    /**
     * Set class path directory variable
     * 
     * @param variable
     *            environment variable name of the library directory
     */
    public void setLibDirVariable(String variable) {
        libDirVariable = variable;
    }

    /**
     * Set library directory name, must be exists as a directory
     * 
     * @param libName
     *            (possible absolute) path to existing library directory with
     *            jar files.
     */
    public void setLibDir(String libName) {
        libDir = libName;
    }
}
