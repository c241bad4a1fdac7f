package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DDLColumnSorterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sortsUpperCaseColumnsAndMovesTheRestBehind() throws Exception {
        String nl = System.lineSeparator();
        File ddl = tmp.newFile("staff.ddl");
        Files.write(ddl.toPath(), ("-- staff\nCREATE TABLE DBA.STAFF(\nNAME      CHAR(9),\nID        SMALLINT,\n"
                + "PRIMARY KEY ( ID ),\nYEARS     SMALLINT,\nSALARY    DECIMAL(7,2)\n);\nCREATE TABLE DBA.OTHER(\nB INT,\nA INT\n);\n")
                .getBytes());
        DDLColumnSorter sorter = new DDLColumnSorter();
        sorter.setProject(new Project());
        sorter.setFile(ddl.getPath());
        DDLColumnSorter.DDLTable table = sorter.createTable();
        table.setName("create table dba.staff");
        table.setColumns("ID,NAME,SALARY,YEARS");
        sorter.execute();
        assertEquals(("-- staff\nCREATE TABLE DBA.STAFF(\nID        SMALLINT,\nNAME      CHAR(9),\n"
                + "SALARY    DECIMAL(7,2),\nYEARS     SMALLINT,\nPRIMARY KEY ( ID )\n);\nCREATE TABLE DBA.OTHER(\nB INT,\nA INT\n);\n")
                .replace("\n", nl), new String(Files.readAllBytes(ddl.toPath())));
    }
}
