/*
 * Tests DDLColumnSorter, which reorders the column lines of a named CREATE TABLE in a DDL file in
 * place. sort runs the task for one table and returns the file with platform line separators
 * turned into \n, so the expected strings work on any platform.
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

public class DDLColumnSorterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by sort before the task runs, so that after a failure the catch block can still read the
     * file back.
     */
    private File ddl;

    /** Writes the text to a file, sorts the table with the given name and returns the file's text. */
    private String sort(String text, String name, String columns) throws Exception {
        ddl = tmp.newFile();
        Files.write(ddl.toPath(), text.getBytes());
        DDLColumnSorter sorter = new DDLColumnSorter();
        sorter.setProject(new Project());
        sorter.setFile(ddl.getPath());
        DDLColumnSorter.DDLTable table = sorter.createTable();
        table.setName(name);
        table.setColumns(columns);
        sorter.execute();
        return new String(Files.readAllBytes(ddl.toPath())).replace(System.lineSeparator(), "\n");
    }

    @Test
    public void sortsUpperCaseColumnsAndMovesTheRestBehind() throws Exception {
        // The name is matched regardless of case. Listed columns follow the given order, the
        // PRIMARY KEY line moves after them, commas are re-placed so only the last line lacks one,
        // and DBA.OTHER stays as it was.
        assertEquals("-- staff\nCREATE TABLE DBA.STAFF(\nID        SMALLINT,\nNAME      CHAR(9),\n"
                + "SALARY    DECIMAL(7,2),\nYEARS     SMALLINT,\nPRIMARY KEY ( ID )\n);\nCREATE TABLE DBA.OTHER(\nB INT,\nA INT\n);\n",
                sort("-- staff\nCREATE TABLE DBA.STAFF(\nNAME      CHAR(9),\nID        SMALLINT,\n"
                + "PRIMARY KEY ( ID ),\nYEARS     SMALLINT,\nSALARY    DECIMAL(7,2)\n);\nCREATE TABLE DBA.OTHER(\nB INT,\nA INT\n);\n",
                "create table dba.staff", "ID,NAME,SALARY,YEARS"));
    }

    @Test
    public void blankLinesClosingClausesAndASecondMatchedTableAreSortedOnTheirOwn() throws Exception {
        // The blank line between columns disappears and the closing line ") IN TS1;" is kept.
        // DBA.STAFF_HIST, whose header also starts with the given name, is sorted on its own; its
        // columns come out in list order without NAME, which it does not have.
        assertEquals("CREATE TABLE DBA.STAFF(\nID SMALLINT,\nNAME CHAR(9)\n) IN TS1;\n"
                + "CREATE TABLE DBA.STAFF_HIST(\nID SMALLINT,\nYEARS SMALLINT\n);\n-- end\n",
                sort("CREATE TABLE DBA.STAFF(\nNAME CHAR(9),\n\nID SMALLINT\n) IN TS1;\n"
                + "CREATE TABLE DBA.STAFF_HIST(\nYEARS SMALLINT,\nID SMALLINT\n);\n-- end\n",
                "CREATE TABLE DBA.STAFF", "ID,NAME,YEARS"));
    }

    @Test
    public void aTableWithNoClosingLineFailsAndLeavesTheFile() throws Exception {
        // The closing paren shares a line with column A, so no closing line is found; the task
        // must throw and leave the file unchanged byte for byte.
        String text = "CREATE TABLE DBA.T(\nB INT,\nA INT);\n-- rest\n";
        try {
            sort(text, "CREATE TABLE DBA.T", "A,B");
            throw new AssertionError("no BuildException");
        } catch (BuildException expected) {
            assertEquals(text, new String(Files.readAllBytes(ddl.toPath())));
        }
    }
}
