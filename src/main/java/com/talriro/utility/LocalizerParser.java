package com.talriro.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the localized strings of Java sources and verifies the resource files holding them.
 * Each package has a default bundle Localizer.properties, whose keys are the texts passed to
 * Localizer.getString, and one Localizer_&lt;lang&gt;.properties per supported language.
 */
public final class LocalizerParser {

  /** Name of the default-language bundle in each package. */
  private static final String BUNDLE = "Localizer";

  /** A call Localizer.getString("text"), plain or qualified, whose only argument is a literal. */
  private static final Pattern CALL = Pattern.compile(
      "\\b" + BUNDLE + "\\s*\\.\\s*getString\\s*\\(\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\)");

  /**
   * Static helpers only.
   */
  private LocalizerParser() {
  }

  /**
   * Writes a Localizer.properties for each package folder whose sources call Localizer.getString,
   * holding each text of those calls once, as key and value.
   *
   * @param sourcePath root folder of the Java sources
   * @param startPackage package to start from, "" for the source root
   * @param resourcePath root folder of the resource files
   * @param recursive true to parse the packages below startPackage too
   */
  public static void parseSources(String sourcePath, String startPackage, String resourcePath,
      boolean recursive) {
    // Both roots must be non-empty; the check throws IllegalArgumentException naming the missing
    // one.
    checkSet("sourcePath", sourcePath);
    checkSet("resourcePath", resourcePath);
    // startPackage must not be null. "" gives "root/", which is the source root itself.
    String packagePath = startPackage.replace('.', '/');
    parsePackage(packageDir(sourcePath, packagePath), packagePath, resourcePath, recursive);
  }

  /**
   * Checks that every Localizer.properties below the start package has a file for each supported
   * language beside it, holding all of its keys.
   *
   * @param resourcePath root folder of the resource files
   * @param startPackage package to start from, "" for the resource root
   * @param supportedLanguages the languages each bundle must have
   * @throws IllegalStateException listing every missing file and key, one a line
   */
  public static void verifyResourceFiles(String resourcePath, String startPackage,
      String[] supportedLanguages) {
    checkSet("resourcePath", resourcePath);
    // With no languages there is nothing to verify, so an empty array is rejected like null.
    if (supportedLanguages == null || supportedLanguages.length == 0) {
      throw new IllegalArgumentException("supportedLanguages is not set!");
    }
    List<File> bundles = new ArrayList<File>();
    findBundles(packageDir(resourcePath, startPackage.replace('.', '/')), bundles);
    StringBuilder problems = new StringBuilder();
    for (File bundle : bundles) {
      Properties defaults = load(bundle);
      for (String lang : supportedLanguages) {
        // The language file sits beside its bundle, e.g. lang "de" gives Localizer_de.properties.
        // The lang value is used untrimmed.
        File langFile = new File(bundle.getParentFile(), BUNDLE + "_" + lang + ".properties");
        if (!langFile.isFile()) {
          problems.append("missing file ").append(langFile.getPath()).append('\n');
          // A missing file is reported once, and its keys are not listed as well.
          continue;
        }
        Properties translated = load(langFile);
        // Sorting the keys keeps the problem list stable between runs. Keys that exist only in the
        // translation are never reported.
        for (String key : new TreeSet<String>(defaults.stringPropertyNames())) {
          if (!translated.containsKey(key)) {
            problems.append("missing key '").append(key).append("' in ")
                .append(langFile.getPath()).append('\n');
          }
        }
      }
    }
    // All bundles and languages are checked before failing, so one run reports every gap.
    if (problems.length() > 0) {
      throw new IllegalStateException("Localizer resource files are incomplete:\n" + problems);
    }
    System.out.println("Verified " + bundles.size() + " bundles for languages "
        + Arrays.toString(supportedLanguages));
  }

  private static void checkSet(String name, String value) {
    if (value == null || value.length() == 0) {
      throw new IllegalArgumentException(name + " is not set!");
    }
  }

  private static File packageDir(String root, String packagePath) {
    // With an empty packagePath this is "root/", which still names the root folder.
    File dir = new File(root + "/" + packagePath);
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException(dir.getPath() + " is not a directory!");
    }
    return dir;
  }

  private static void parsePackage(File dir, String packagePath, String resourcePath,
      boolean recursive) {
    Properties bundle = new Properties();
    File[] files = dir.listFiles();
    // Sorting fixes the order in which packages are parsed and reported.
    Arrays.sort(files);
    for (File file : files) {
      if (file.isFile() && file.getName().endsWith(".java")) {
        // Only calls whose single argument is a string literal match. Calls like getString(name)
        // or getString("x" + y) are skipped.
        Matcher m = CALL.matcher(read(file));
        while (m.find()) {
          String text = unescape(m.group(1));
          // The key equals its text, so a text used in several files or calls ends up as one
          // entry.
          bundle.setProperty(text, text);
        }
      } else if (recursive && file.isDirectory()) {
        // Avoids a leading "/" when starting from the source root.
        String subPath = packagePath.length() == 0 ? file.getName()
            : packagePath + "/" + file.getName();
        parsePackage(file, subPath, resourcePath, recursive);
      }
    }
    // A package with no texts gets no bundle and no resource folder.
    if (bundle.isEmpty()) {
      return;
    }
    // This replaces any existing default bundle. Localizer_<lang> files are never touched.
    File out = new File(resourcePath + "/" + packagePath, BUNDLE + ".properties");
    // Creates the resource package folder if it is missing.
    out.getParentFile().mkdirs();
    try (OutputStream os = new FileOutputStream(out)) {
      bundle.store(os, "default language, generated from the sources");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    System.out.println(out.getPath() + ": " + bundle.size() + " texts");
  }

  /** Reads a string literal's body as Java does for \", \\, \n and \t. */
  private static String unescape(String literal) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < literal.length(); i++) {
      char ch = literal.charAt(i);
      // A trailing lone backslash has no partner and is kept as is.
      if (ch == '\\' && i + 1 < literal.length()) {
        char next = literal.charAt(++i);
        if (next == 'n') {
          ch = '\n';
        } else if (next == 't') {
          ch = '\t';
        } else if (next == '"' || next == '\\') {
          ch = next;
        } else {
          sb.append(ch);
          ch = next;
        }
      }
      sb.append(ch);
    }
    return sb.toString();
  }

  private static void findBundles(File dir, List<File> bundles) {
    File[] files = dir.listFiles();
    // Sorted entries give bundles in path order, e.g. com/acme before com/acme/ui/deep.
    Arrays.sort(files);
    for (File file : files) {
      if (file.isDirectory()) {
        findBundles(file, bundles);
      } else if (file.getName().equals(BUNDLE + ".properties")) {
        bundles.add(file);
      }
    }
  }

  private static String read(File file) {
    try {
      // Sources are read as UTF-8 whatever the platform default.
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Properties load(File file) {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return props;
  }
}
