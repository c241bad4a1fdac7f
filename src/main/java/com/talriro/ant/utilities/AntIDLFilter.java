package com.talriro.ant.utilities;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import org.apache.tools.ant.filters.BaseParamFilterReader;
import org.apache.tools.ant.types.Parameter;
import org.apache.tools.ant.util.LineTokenizer;

/**
 * A filer reader for IDL job code files. It simplifies to remove certain
 * functions from a IDL file or make a function a oneway function.
 * 
 */
public class AntIDLFilter extends BaseParamFilterReader {
    /**
     * The line tokenizer being used for reading
     */
    private LineTokenizer lineTokenizer;

    /**
     * The actual line being scanned
     */
    private String line;

    /**
     * Current position on line
     */
    private int linePos;

    /**
     * Make function to oneway function
     */
    private Vector oneways = new Vector();

    /**
     * Ignore all other functions except this function
     */
    private Vector functions = new Vector();

    /**
     * Remove functions
     */
    private Vector remove = new Vector();

    /**
     * Keep all functions, no function or removeFunction parameter is set
     */
    private boolean allFunctions;

    /**
     * Don't display any other function as oneway
     */
    private boolean noOneway;

    /**
     * If true, the test parameters are used instead of the configured ones
     */
    private static final boolean DEBUG = false;

    /**
     * If true, debug is enable
     */
    private boolean printDebug = false;

    /**
     * Constructor needed for the filterreader
     * 
     * @param in
     *            A Reader object providing the underlying stream. Must not be
     *            <code>null</code>.
     */
    public AntIDLFilter(Reader in) {
        super(in);
        lineTokenizer = new LineTokenizer();
        lineTokenizer.setIncludeDelims(true);
    }

    /**
     * Returns the next character in the filtered stream, only including tokens
     * from the original stream which match our criteria.
     * 
     * @exception IOException
     *                if the underlying stream throws an IOException during
     *                reading
     * 
     * 
     * @return the next character in the resulting stream, or -1 if the end of
     *         the resulting stream has been reached
     */
    public final int read() throws IOException {
        // Parameters are read on the first read() and not in the constructor, because Ant sets
        // them on the filter only after constructing it.
        if (!getInitialized()) {
            initialize();
            setInitialized(true);
        }

        // Loops until a non-empty line is ready. Each pass either skips a whole function, rewrites
        // it as oneway, or passes the token through unchanged.
        while (line == null || line.length() == 0) {
            line = lineTokenizer.getToken(in);
            if (line == null) {
                // EOF
                return -1;
            }

            // Only a line whose trimmed text starts with "void" or "oneway" yields a name. Every
            // other line goes through unchanged.
            String funcName = getFuncName(line);
            if (funcName != null) {
                // remove function
                if (!allFunctions
                        && ((functions.size() > 0 && functions
                                .indexOf(funcName) == -1) || remove
                                .indexOf(funcName) >= 0)) {
                    if (printDebug)
                        System.out.println("skip function " + funcName);
                    // skipThisFunction() leaves in line either null or the first non-blank line
                    // after the skipped declaration. The blank check below and the loop then
                    // handle both cases.
                    skipThisFunction();
                }

                // make function oneway
                else if (!noOneway && oneways.indexOf(funcName) >= 0) {
                    if (printDebug)
                        System.out.println("make oneway " + funcName);
                    // Reads ahead to the terminating ';', so the returned line may hold several
                    // source lines.
                    line = makeOneWay();
                }
            }

            // skip empty line
            if (line != null && line.trim().length() == 0) {
                line = null;
            }

            // Reset the position for every newly fetched line. A stale index would go out of range
            // on the shorter line.
            linePos = 0;
        }

        char ch = line.charAt(linePos);
        linePos++;

        // Clearing line after its last character makes the next call fetch a new token. Tokens
        // include their delimiters, so line breaks are passed through as characters.
        if (linePos == line.length()) {
            line = null;
        }

        return ch;
    }

    /**
     * Convert line to oneway function
     * 
     * @return current line in oneway format
     * @throws IOException
     *             if reading from the underlying stream fails
     */
    private String makeOneWay() throws IOException {
        // The prefix goes in front of the original line, leading whitespace included. For example,
        // "  void f(in long a);" becomes "oneway   void f(in long a);". A line that is already
        // oneway gets no second prefix.
        StringBuffer buffer = new StringBuffer();
        if (!line.trim().startsWith("oneway")) {
            buffer.append("oneway ");
        }
        buffer.append(line);
        String token = line;
        // Tests the text read so far for its trailing ';' before appending the next line, so a
        // multi-line declaration stays together and a one-line one takes nothing after it.
        while (!token.trim().endsWith(";")) {
            token = lineTokenizer.getToken(in);
            if (token == null) {
                // should not happen
                break;
            }

            buffer.append(token);
        }

        // remove all raises information for oneway function
        int raisesPos = buffer.indexOf("raises");
        if (raisesPos >= 0) {
            buffer.setLength(raisesPos); // remove all information starting
            // with 'raises'
            buffer.append(";\n"); // and finalize with ';'
        }

        return buffer.toString();
    }

    /**
     * Skip function
     * 
     * @throws IOException
     *             if reading from the underlying stream fails
     */
    private void skipThisFunction() throws IOException {
        // The first line of the function is already in line and is discarded. Lines are consumed
        // up to and including the one ending with ';', which may be that first line.
        if (line.trim().endsWith(";")) {
            line = null;
            return;
        }
        boolean findEnd = true;
        while (true) {
            line = lineTokenizer.getToken(in);
            if (line == null) {
                // should not happen
                break;
            }

            if (findEnd) {
                // Lines are matched on their trimmed text, so trailing whitespace after ';' still
                // ends the declaration.
                if (line.trim().endsWith(";")) {
                    // skip all lines from begin of the function until ; was
                    // found

                    findEnd = false;
                    line = null;
                    return;
                }
            } else if (line.trim().length() != 0) {
                break;
            }
        }
    }

    /**
     * Find function name in given line, i.e. the name between "void" and "("
     * 
     * @param line
     *            line, which may contains the function
     * @return function name
     */
    private String getFuncName(String line) {
        if (line == null) {
            return null;
        }

        // Only the trimmed copy is tested for the prefix. The offsets below are taken on the
        // untrimmed line.
        String wkLine = line.trim();
        if (wkLine.startsWith("void") || wkLine.startsWith("oneway")) {
            // function start on this line

            wkLine = line.substring(line.indexOf("void") + 5);
            // The parameter list may start on a later line; the name then runs to the line end.
            if (wkLine.indexOf("(") >= 0) {
                wkLine = wkLine.substring(0, wkLine.indexOf("("));
            }

            return wkLine.trim();
        }

        return null;
    }

    /**
     * Set filter parameters
     */
    private final void initialize() {
        // With DEBUG set, the configured parameters are replaced by the built-in test set below.
        Parameter[] params = getParameters();

        if (DEBUG) {
            params = getTestParameters();
        }

        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // oneway functions
                if ("oneway".equals(params[i].getName())) {
                    // Values are trimmed so they compare equal to the trimmed names from
                    // getFuncName.
                    oneways.add(params[i].getValue().trim());
                }

                // keep only these functions
                else if ("function".equals(params[i].getName())) {
                    functions.add(params[i].getValue().trim());
                }

                // removeFunction
                else if ("removeFunction".equals(params[i].getName())) {
                    remove.add(params[i].getValue().trim());
                }

                // debug mode
                else if ("debug".equals(params[i].getName())) {
                    // The flag is reset first, so the last "debug" parameter decides. Only "true",
                    // "yes" or "1" enable it, in any letter case.
                    printDebug = false;
                    String wkval = params[i].getValue().trim().toLowerCase();
                    if ("true".equals(wkval) || "yes".equals(wkval)
                            || "1".equals(wkval)) {

                        printDebug = true;
                    }
                }
            }
        }

        // Keep and remove lists cannot be combined; the filter fails on the first read instead of
        // producing output.
        if (functions.size() > 0 && remove.size() > 0) {
            throw new IllegalArgumentException(
                    "use either function or removeFunction parameter, but not both!");
        }

        // With no keep and no remove list, every function passes. With no oneway list, the oneway
        // check is skipped.
        allFunctions = functions.size() == 0 && remove.size() == 0;
        noOneway = oneways.size() == 0;
    }

    private Parameter[] getTestParameters() {
        // test data
        Parameter p1 = new Parameter();
        p1.setName("oneway");
        p1.setValue("exec_sql");

        Parameter p2 = new Parameter();
        p2.setName("function");
        p2.setValue("exec_sql");

        Parameter p3 = new Parameter();
        p3.setName("function");
        p3.setValue("w_ldsupd");

        Parameter p4 = new Parameter();
        p4.setName("oneway");
        p4.setValue("w_ldsupd");

        Parameter p5 = new Parameter();
        p5.setName("debug");
        p5.setValue("true");

        Parameter p6 = new Parameter();
        p6.setName("removeFunction");
        p6.setValue("i_events");

        Parameter p7 = new Parameter();
        p7.setName("oneway");
        p7.setValue("w_timestamp");

        Parameter p8 = new Parameter();
        p8.setName("oneway");
        p8.setValue("w_guidis_cb");

        // Only p7 and p8 are returned, so the other test parameters have no effect.
        return new Parameter[] { p7, p8 };
    }

    public static void main(String[] args) throws IOException {
        FileReader read = new FileReader("D:/Projects/space/idl/test.idl");
        AntIDLFilter filt = new AntIDLFilter(read);

        int ch = -1;
        // Writes the filtered file to standard error one character at a time, until read() returns
        // -1 at end of input.
        while ((ch = filt.read()) != -1) {
            System.err.print((char) ch);
        }
    }
}
