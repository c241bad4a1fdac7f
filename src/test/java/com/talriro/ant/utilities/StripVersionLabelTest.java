/*
 * Tests StripVersionLabel, which reads a $Name: ... $ keyword from the tag property and stores its
 * label. task sets tag on the shared project only when a source is given, so a null source leaves
 * the property undefined.
 */
package com.talriro.ant.utilities;

import static org.junit.Assert.assertEquals;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Test;

public class StripVersionLabelTest {

    private final Project project = new Project();

    private StripVersionLabel task(String source) {
        StripVersionLabel task = new StripVersionLabel();
        task.setProject(project);
        task.setSrcPropName("tag");
        if (source != null) {
            project.setProperty("tag", source);
        }
        return task;
    }

    @Test
    public void takesTheLabelWithItsPrefix() {
        // Only the first word after $Name: is kept, here Rel-1_0, with the prefix put in front.
        StripVersionLabel task = task("$Name: Rel-1_0 PROD $");
        task.setDesPropName("label");
        task.setPrefix("v-");
        task.execute();
        assertEquals("v-Rel-1_0", project.getProperty("label"));
    }

    @Test
    public void noDollarEmptiesAnUnsetLabelInPlace() {
        // No desPropName is set, so the result goes back into tag; with an empty label and
        // noDollar Y, it becomes an empty string without the prefix.
        StripVersionLabel task = task("$Name: $");
        task.setNoDollar("Y");
        task.setPrefix("v-");
        task.execute();
        assertEquals("", project.getProperty("tag"));
    }

    @Test(expected = BuildException.class)
    public void anUndefinedSourcePropertyFails() {
        task(null).execute();
    }
}
