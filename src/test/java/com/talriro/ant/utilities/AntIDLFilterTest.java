/*
 * Tests AntIDLFilter by running IDL text through it with name and value parameters and comparing
 * the output. The tests show that oneway marks declarations and drops their raises clause,
 * removeFunction deletes whole declarations, function keeps only the named ones, and function and
 * removeFunction cannot be combined.
 */
package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.tools.ant.types.Parameter;
import org.junit.Test;

public class AntIDLFilterTest {

    /**
     * Groups namesAndValues into Parameter objects two at a time, as name then value; an odd
     * trailing element is dropped by the integer division. The filter is then drained one char at
     * a time until read returns -1, so the whole transformed text comes back.
     */
    private static String filter(String idl, String... namesAndValues) throws IOException {
        AntIDLFilter filter = new AntIDLFilter(new StringReader(idl));
        Parameter[] params = new Parameter[namesAndValues.length / 2];
        for (int i = 0; i < params.length; i++) {
            params[i] = new Parameter();
            params[i].setName(namesAndValues[2 * i]);
            params[i].setValue(namesAndValues[2 * i + 1]);
        }
        filter.setParameters(params);
        StringBuilder out = new StringBuilder();
        Reader in = filter;
        for (int ch; (ch = in.read()) != -1;) {
            out.append((char) ch);
        }
        return out.toString();
    }

    @Test
    public void onewayTakesOnlyItsOwnDeclarationAndRemoveStillApplies() throws IOException {
        // Expected: each named oneway line gets "oneway " in front of its own indentation and
        // loses its raises clause, even across a wrapped parameter list. keep is not named, so it
        // keeps its raises clause. The i_events declaration and the blank line before it are gone.
        String idl = "interface Job {\n"
                + "    void w_timestamp(in long t);\n"
                + "\n"
                + "    void i_events(in long a,\n"
                + "                  in long b);\n"
                + "    void w_cb(in long a,\n"
                + "              in long b) raises (Failed);\n"
                + "    void keep(in long c) raises (Failed);\n"
                + "};\n";
        assertEquals("interface Job {\n"
                + "oneway     void w_timestamp(in long t);\n"
                + "oneway     void w_cb(in long a,\n"
                + "              in long b) ;\n"
                + "    void keep(in long c) raises (Failed);\n"
                + "};\n",
                filter(idl, "oneway", "w_timestamp", "oneway", "w_cb", "removeFunction", "i_events"));
    }

    @Test
    public void functionKeepsOnlyTheNamedDeclarations() throws IOException {
        // Only b survives, including its second parameter line, and the interface lines around it
        // stay.
        String idl = "interface Job {\n    void a(in long x);\n    void b(in long y,\n in long z);\n};\n";
        assertEquals("interface Job {\n    void b(in long y,\n in long z);\n};\n", filter(idl, "function", "b"));
    }

    @Test
    public void aParameterListOnTheNextLineStillNamesTheFunction() throws IOException {
        // The name gone sits alone on its line with its parameter list below, and both lines must
        // go for the expected output.
        String idl = "interface Job {\n    void gone\n        (in long c);\n    void keep(in long d);\n};\n";
        assertEquals("interface Job {\n    void keep(in long d);\n};\n", filter(idl, "removeFunction", "gone"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void functionAndRemoveFunctionTogetherFail() throws IOException {
        filter("void a();\n", "function", "a", "removeFunction", "b");
    }
}
