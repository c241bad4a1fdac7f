package com.talriro.ant.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.Task;

/**
 * Task to verify localizer resource files.
 */
public class LocalizerVerify extends Task {

  /** path to resource folder */
  private String resourcePath;
  
  /** package to start verifying from */
  private String startPackage = "";
  
  /** supported languages */
  private String[] supportedLanguages;

  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() {
    com.talriro.utility.LocalizerParser.verifyResourceFiles(resourcePath, startPackage, supportedLanguages);
  }
  
  public void setResourcePath(String resourcePath) { this.resourcePath = resourcePath; }
  public void setStartPackage(String startPackage) { this.startPackage = startPackage; }
  
  /** Takes a comma separated list of languages. */
  public void setSupportedLanguages(String supportedLanguages) {
    // A null or empty list leaves the field unchanged, so it stays null unless a non-empty list
    // was given.
    if (supportedLanguages == null || supportedLanguages.length() == 0) return;
    // Adjacent commas yield no empty tokens, but a blank entry between commas trims to "".
    // Example: " de, en " gives ["de", "en"].
    StringTokenizer strTknr = new StringTokenizer(supportedLanguages, ",");
    List<String> languages = new ArrayList<String>();
    while (strTknr.hasMoreTokens()) {
      languages.add(strTknr.nextToken().trim());
    }
    this.supportedLanguages = new String[languages.size()];
    languages.toArray(this.supportedLanguages);
  }

}
