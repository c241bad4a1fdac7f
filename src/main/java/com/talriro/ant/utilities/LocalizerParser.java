package com.talriro.ant.utilities;

import org.apache.tools.ant.Task;

/**
 * Task which parses sources for string localizations
 * via com.talriro.utility.LocalizerParser.
 */
public class LocalizerParser extends Task {

  /** path to source folder */
  private String sourcePath;
  
  /** path to resource folder */
  private String resourcePath;
  
  /** package to start parsing from */
  private String startPackage = "";
  
  /** recursive parsing, true by default */
  private boolean recursive = true;

  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() {
    // sourcePath and resourcePath stay null unless set, and are passed on unchecked.
    com.talriro.utility.LocalizerParser.parseSources(sourcePath, startPackage, resourcePath, recursive);
  }

  /**
   * Only the exact lowercase "true" enables recursion; "TRUE", "yes" or any other value disables
   * it. Without this attribute the default of true stays.
   */
  public void setRecursive(String recursive) { this.recursive = "true".equals(recursive); }
  public void setResourcePath(String resourcePath) { this.resourcePath = resourcePath; }

  public void setSourcePath(String sourcePath) { this.sourcePath = sourcePath; }
  public void setStartPackage(String startPackage) { this.startPackage = startPackage; }
}
