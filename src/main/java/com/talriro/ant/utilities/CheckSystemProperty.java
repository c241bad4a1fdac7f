package com.talriro.ant.utilities;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Check if system property is set
 * 
 */
public class CheckSystemProperty extends Task {
    /*
     * ------------------------------------------------------------------------
     * Private fields
     * ------------------------------------------------------------------------
     */

    /**
     * Property to check
     */
    private String propName;

    /**
     * Value, if propName is set
     */
    private String propValue;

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
        // A missing or empty name fails the build before any lookup is made.
        if (propName == null || propName.length() == 0) {
            throw new BuildException("Attribute propName is not set!");
        }

        String value = System.getProperty(propName);

        // Without propValue the task requires the property to be absent. With propValue it
        // requires an exact, case-sensitive match.
        if (propValue == null) {
            if (value != null) {
                throw new BuildException("VM Argument -D" + propName
                        + " must not be set!");
            }
        } else {
            // An unset property fails the same way as a wrong value, with one message naming the
            // expected -D argument.
            if (value == null || !propValue.equals(value)) {
                throw new BuildException("VM Argument must be set to -D"
                        + propName + "=" + propValue);
            }
        }
    }

    /**
     * Set property name to check, may required
     * 
     * @param propertyName
     *            valid JAVA property name
     */
    public void setPropName(String propertyName) {
        propName = propertyName;
    }

    /**
     * Set required value to property
     * 
     * @param propertyValue
     *            value to set
     */
    public void setPropValue(String propertyValue) {
        propValue = propertyValue;
    }
}
