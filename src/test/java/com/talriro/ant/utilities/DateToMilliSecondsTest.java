/*
 * Tests DateToMilliSeconds, which parses srcDate with a pattern and stores the epoch milliseconds
 * in the ms property of the shared project.
 */
package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Test;

public class DateToMilliSecondsTest {

    private final Project project = new Project();

    private DateToMilliSeconds task(String date) {
        DateToMilliSeconds task = new DateToMilliSeconds();
        task.setProject(project);
        task.setSrcDate(date);
        task.setPattern("yyyy-MM-dd HH:mm");
        task.setDesMilliSec("ms");
        return task;
    }

    @Test
    public void setsTheMilliSecondsOfTheDate() throws Exception {
        task("2024-02-29 13:45").execute();
        // The expected value is parsed with the same pattern in the default time zone, so the test
        // holds in any zone.
        long expected = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-02-29 13:45").getTime();
        assertEquals(String.valueOf(expected), project.getProperty("ms"));
    }

    @Test
    public void emptyValidSetsAnEmptyValue() {
        // With emptyValid set, an empty date yields an empty property instead of failing.
        DateToMilliSeconds task = task("");
        task.setEmptyValid(true);
        task.execute();
        assertEquals("", project.getProperty("ms"));
    }

    /**
     * 29.02.2024 does not match yyyy-MM-dd HH:mm, so BuildException is expected.
     */
    @Test(expected = BuildException.class)
    public void anUnparsableDateFails() {
        task("29.02.2024").execute();
    }
}
