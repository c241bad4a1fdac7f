package com.talriro.ant.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Sorts columns inside a file.
 * <p>
 * This Task is a column sorter for SQL DDL (Data Definition Script). It reads
 * a file like:
 * 
 * <pre>
 * blablabla
 * blablabla
 * CREATE TABLE DBA.STAFF(
 * NAME      CHAR(9),
 * ID        SMALLINT,
 * PRIARY KEY ( ID ),
 * YEARS     SMALLINT,
 * SALARY    DECIMAL(7,2)
 * );
 * blablabla
 * blablabla
 * </pre>
 * 
 * and replaces it with:
 * 
 * <pre>
 * blablabla
 * blablabla
 * CREATE TABLE DBA.STAFF(
 * ID        SMALLINT,
 * NAME      CHAR(9),
 * SALARY    DECIMAL(7,2),
 * YEARS     SMALLINT,
 * PRIARY KEY ( ID )
 * );
 * blablabla
 * blablabla
 * </pre>
 * 
 * 
 */
public class DDLColumnSorter extends Task {

    private String file;
    private List<DDLTable> tables = new ArrayList<DDLTable>();

    /**
     * {@inheritDoc}
     */
    public void execute() throws BuildException {
        if (file == null) {
            throw new BuildException("Attribute file is not set!");
        }

        File workingFile = new File(file);
        if (!workingFile.exists() || !workingFile.isFile()) {
            throw new BuildException("File <" + workingFile.getAbsolutePath()
                    + "> does not exits!");
        }

        Map<String, TableColumns> tableCols = new HashMap<String, TableColumns>();
        for (DDLTable ddl : tables) {
            if (ddl.getName() == null) {
                throw new BuildException("Table attribute name is not set!");
            }
            if (ddl.getColumns() == null) {
                throw new BuildException("Table attribute columns is not set!");
            }

            // Table names are matched without regard to case or surrounding spaces. Two tables
            // with the same normalized name keep only the later one.
            tableCols.put(ddl.getName().trim().toLowerCase(), new TableColumns(
                    ddl.getColumns().split(",")));
        }

        List<String> output = new ArrayList<String>();
        boolean found = false;
        try {
            BufferedReader reader = new BufferedReader(
                    new FileReader(workingFile));
            String line;

            TableColumns actualCreateTable = null;

            // Outside a CREATE TABLE block, lines are copied as they are. Inside one, column lines
            // are collected until the closing line.
            while ((line = reader.readLine()) != null) {
                if (actualCreateTable != null) {
                    // A blank line inside the column list is dropped. The block ends at a line
                    // that starts with ")", such as ");" or ") IN TS1;", or that is ";" alone.
                    if (line.trim().length() == 0) {
                        continue;
                    }
                    if (!line.trim().startsWith(")") && !";".equals(line.trim())) {
                        actualCreateTable.addColumn(line);
                    } else {
                        // It's the last line

                        // Write "create table"...
                        output.add(actualCreateTable.getCreateTable());

                        // Write each correct column and
                        // take care of commas
                        int coli = actualCreateTable.getAddedLines();
                        // Configured columns come first in the configured order, then all
                        // remaining lines in their file order. This is why key clauses move to the
                        // end.
                        for (String col : actualCreateTable.getSortedColumns()) {
                            coli--;
                            output.add(printWithCommaCheck(col, coli));
                        }
                        for (String col : actualCreateTable.getUnsortedColumns()) {
                            coli--;
                            output.add(printWithCommaCheck(col, coli));
                        }

                        // take care of the semi colon ;
                        actualCreateTable = null;
                        output.add(line);
                    }
                } else {
                    String inlineCase = line.trim().toLowerCase();
                    for (Map.Entry<String, TableColumns> entry : tableCols
                            .entrySet()) {
                        // Prefix match on the lower-cased line. For example, the name "create
                        // table dba.staff" matches "CREATE TABLE DBA.STAFF(".
                        if (inlineCase.startsWith(entry.getKey())) {
                            found = true;
                            actualCreateTable = entry.getValue();
                            actualCreateTable.setCreateTable(line);
                            break;
                        }
                    }
                    if (actualCreateTable == null) {
                        output.add(line);
                    }
                }
            }
            reader.close();
            // A block still open at the end of the file would lose its lines on rewriting.
            if (actualCreateTable != null) {
                throw new BuildException("No closing line found for <"
                        + actualCreateTable.getCreateTable() + ">!");
            }
        } catch (FileNotFoundException e) {
            throw new BuildException(e);
        } catch (IOException e) {
            throw new BuildException(e);
        }

        // The file is rewritten only when at least one configured table was found. Otherwise it is
        // not touched.
        if (found) {
            workingFile.delete();
            try {
                FileOutputStream writer = new FileOutputStream(workingFile);
                // Output uses the platform line separator and default encoding, whatever the input
                // file used.
                byte[] lineSeperator = System.getProperty("line.separator")
                        .getBytes();
                for (String line : output) {
                    writer.write(line.getBytes());
                    writer.write(lineSeperator);
                }
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
                throw new BuildException(e);
            }
        }
    }

    /**
     * remainingLines counts the lines still to follow. For example, with 3 lines the values are 2,
     * 1, 0, so only the third line has no comma.
     */
    private String printWithCommaCheck(String column, int remainingLines) {
        boolean commaMissing = remainingLines > 0;
        if (commaMissing) {
            if (!column.endsWith(",")) {
                column += ",";
            }
        } else {
            // last line in create table must have no comma
            if (column.endsWith(",")) {
                column = column.substring(0, column.length() - 1);
            }
        }
        return column;
    }

    /**
     * Sets the file name to be processed.
     * 
     * @param file
     *            file name
     */
    public void setFile(String file) {
        this.file = file;
    }

    /**
     * Specifies a new table to be searched in the input file.
     * 
     * @return the created table that can be configured.
     */
    public DDLTable createTable() {
        DDLTable table = new DDLTable();
        tables.add(table);
        return table;
    }

    /*
     * ------------------------------------------------------------------------
     * Inner classes
     * ------------------------------------------------------------------------
     */

    private static class TableColumns {

        /**
         * Lines starting with these words are never treated as columns, even when a configured
         * column has the same name.
         */
        private List<String> KEY_WORDS = Arrays.asList("unique", "primary");

        private String createTable;
        private int addedLines = 0;
        private Map<String, String> sortedColumns = new LinkedHashMap<String, String>();
        private List<String> unsortedColumns = new ArrayList<String>();

        private TableColumns(String[] columns) {
            for (String column : columns) {
                // The keys are lower-cased and get a trailing space so they match the first word
                // of a line plus a space. Insertion order keeps the configured column order.
                sortedColumns.put(column.trim().toLowerCase() + " ", null);
            }
        }

        void addColumn(String column) {
            // The first space-separated word, lower-cased, is the column name.
            String colName = column.trim().toLowerCase().split(" ")[0].trim();
            String colWithSpace = colName + " ";

            // Unknown columns and key clauses are kept in their original order for output after
            // the sorted ones.
            if (KEY_WORDS.contains(colName)
                    || !sortedColumns.containsKey(colWithSpace)) {
                addedLines++;
                unsortedColumns.add(column);
            } else {
                // A repeated column replaces the earlier line without being counted twice.
                // addedLines must equal the number of lines emitted, so that the comma countdown
                // ends at 0.
                if (sortedColumns.get(colWithSpace) == null) {
                    addedLines++;
                }
                sortedColumns.put(colWithSpace, column);
            }
        }

        void setCreateTable(String create) {
            createTable = create;
            // Another table matched by the same name starts with none of the earlier columns.
            addedLines = 0;
            unsortedColumns.clear();
            for (Map.Entry<String, String> column : sortedColumns.entrySet()) {
                column.setValue(null);
            }
        }

        String getCreateTable() {
            return createTable;
        }

        List<String> getSortedColumns() {

            List<String> resultCollection = new ArrayList<String>(
                    sortedColumns.size());

            // Null entries are configured columns that never appeared in the table, so they are
            // left out.
            for (String column : sortedColumns.values()) {
                if (column != null) {
                    resultCollection.add(column);
                }
            }

            return resultCollection;
        }

        List<String> getUnsortedColumns() {
            return unsortedColumns;
        }

        int getAddedLines() {
            return addedLines;
        }
    }

    /**
     * Specifies the searched table
     */
    public static class DDLTable {

        private String name;
        private String columns;

        String getName() {
            return name;
        }

        /**
         * @param name
         *            if the first line of "table create table" starts with
         *            this string, it will be matched.
         */
        public void setName(String name) {
            this.name = name;
        }

        String getColumns() {
            return columns;
        }

        /**
         * @param columns
         *            comma separated list of columns. This is the correct
         *            order.
         */
        public void setColumns(String columns) {
            this.columns = columns;
        }
    }
}
