/*
 * Reads the source property, splits it on spaces and keeps the second token as the label, or an
 * empty string if there are fewer than two tokens. A lone "$" token is also blanked when noDollar
 * is "Y", and a prefix is added only to a non-empty label. The result is written to the
 * destination property, or back under the source name when no destination is set.
 */
package com.talriro.ant.utilities;

import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

/**
 * Task which from property
 * $CamelliaLFActivMon: CamelliaActivMon-8_5_2-063_103 PROD $
 * creates a string containing the version label.
 */
public class StripVersionLabel extends Task {

  /** source property name. */
  private String srcPropName;
  
  /** destination property name. */
  private String desPropName;
  
  /** optional flag for no dollar */
  private String noDollar;
  
  /** optional label prefix. */
  private String prefix;

  
  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException {
    if (srcPropName == null) throw new BuildException("Attribute sourcePropertyName is not set!");
    // Only the exact value "Y" blanks a lone "$"; any other value keeps it.
    if (noDollar == null) noDollar = "N";
    
    PropertyHelper ph = PropertyHelper.getPropertyHelper(getProject());
    String src = (String) ph.getProperty((String) null,srcPropName);
    if (src == null) throw new BuildException("Property "+srcPropName+" is not defined!");
    StringTokenizer strTokr = new StringTokenizer(src," ");
    String des = "";
    if (strTokr.countTokens() < 2) {
      des = "";
    } else {
      strTokr.nextToken();
      // For "$X: v1 PROD $" the tokens are "$X:", "v1", …, so the label is "v1".
      des = strTokr.nextToken();
      if (des.equals("$") && (noDollar.equals("Y"))) des = "";
    }
    // An empty label stays empty rather than becoming just the prefix.
    if (prefix != null && des.length() > 0) des = prefix + des;
    ph.setProperty(null, desPropName != null ? desPropName : srcPropName, des, true);
  }

  public void setSrcPropName(String srcPropName) { this.srcPropName = srcPropName; }
  public void setDesPropName(String desPropName) { this.desPropName = desPropName; }
  public void setNoDollar(String noDollar) { this.noDollar = noDollar; }
  public void setPrefix(String prefix) {this.prefix = prefix;}
}
