/*
 * Tests the CheckSystemProperty task against one system property. check runs the task and returns
 * the BuildException message, or null when the task passes. clear removes the property after each
 * test so no run leaks it into another.
 */
package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Test;

public class CheckSystemPropertyTest {

    private static final String NAME = "antutilities.test.mode";

    @After
    public void clear() {
        System.clearProperty(NAME);
    }

    private static String check(String value) {
        CheckSystemProperty task = new CheckSystemProperty();
        task.setProject(new Project());
        task.setPropName(NAME);
        task.setPropValue(value);
        try {
            task.execute();
            return null;
        } catch (BuildException e) {
            return e.getMessage();
        }
    }

    @Test
    public void passesOnTheRightValueAndFailsWithTheDArgument() {
        // Order matters: with the property unset, no expected value passes and prod fails. Once
        // the property is set to prod, prod passes, the differently cased Prod fails, and no
        // expected value fails with the must-not-be-set message.
        assertEquals(null, check(null));
        assertEquals("VM Argument must be set to -D" + NAME + "=prod", check("prod"));
        System.setProperty(NAME, "prod");
        assertEquals(null, check("prod"));
        assertEquals("VM Argument must be set to -D" + NAME + "=Prod", check("Prod"));
        assertEquals("VM Argument -D" + NAME + " must not be set!", check(null));
    }
}
