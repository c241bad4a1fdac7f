package com.talriro.ant.utilities;

import java.text.SimpleDateFormat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

/**
 * Converts a given date in a valid simple date format into milliseconds since
 * 1970.
 */
public class DateToMilliSeconds extends Task {
    /*
     * ------------------------------------------------------------------------
     * Private fields
     * ------------------------------------------------------------------------
     */

    /**
     * Date to convert
     */
    private String srcDate;
    /**
     * Pattern of srcDate
     */
    private String pattern;
    /**
     * Allow empty value for srcDate. Default is false
     */
    private boolean emptyValid = false;
    /**
     * Name of destination property name
     */
    private String desMilliSec;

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
        // An empty or missing srcDate is an error unless emptyValid is set.
        if ((srcDate == null || srcDate.length() == 0) && !emptyValid) {
            throw new BuildException("Attribute srcDate is not set!");
        }
        if (pattern == null) {
            throw new BuildException("Attribute pattern is not set!");
        }
        if (desMilliSec == null) {
            throw new BuildException("Attribute desMilliSec is not set!");
        }

        String value = null;
        // Reaching this point with no date only happens when emptyValid is set. In that case the
        // property is set to the empty string instead of being parsed.
        if (srcDate != null && srcDate.length() != 0 || !emptyValid) {

            SimpleDateFormat format = null;
            try {
                // An invalid pattern and an unparsable date are reported as separate build errors.
                format = new SimpleDateFormat(pattern);
            } catch (Exception e) {
                throw new BuildException("Invalid date pattern <" + pattern
                        + ">", e);
            }

            try {
                // The date is parsed in the JVM's default time zone, so the same input can give
                // different milliseconds on different machines.
                value = "" + format.parse(srcDate).getTime();
            } catch (Exception e) {
                throw new BuildException("Invalid srcDate <" + srcDate + ">", e);
            }
        } else {
            // empty string
            value = "";
        }

        // Sets the property even if it already exists, which differs from Ant's usual rule that
        // properties cannot be changed once set.
        PropertyHelper.getPropertyHelper(getProject()).setProperty(null,
                desMilliSec, value, true);
    }

    /**
     * Set date to convert
     * 
     * @param date
     *            date as input in your pattern
     */
    public void setSrcDate(String date) {
        srcDate = date;
    }

    /**
     * Set date pattern
     * 
     * @param aPattern
     *            valid SimpleDateFormat pattern
     */
    public void setPattern(String aPattern) {
        pattern = aPattern;
    }

    /**
     * Set if sourch date may be empty, then return value is empty
     * 
     * @param trueorFalse
     *            true to allow empty destination date
     */
    public void setEmptyValid(boolean trueorFalse) {
        emptyValid = trueorFalse;
    }

    /**
     * Set property name, which must be set with milliseconds number.
     * 
     * @param desName
     *            valid ant property name
     */
    public void setDesMilliSec(String desName) {
        desMilliSec = desName;
    }
}
