package de.bellavex.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ini file of [Section] headers and key=value lines, kept in the order read. Lines starting
 * with ';' or '#' and lines without '=' are skipped. Values put with the hide flag are stored as
 * HIDDEN followed by their Base64, and get gives them back in plain.
 */
public class IniFile {

  /**
   * Any stored value starting with this prefix is decoded by get, including one read from the file
   * as typed.
   */
  static final String HIDDEN = "{B64}";

  private final String fileName;
  private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

  /**
   * Reads the file; a missing or unreadable file throws.
   */
  public IniFile (String fileName) throws IOException {
    this.fileName = fileName;
    try (BufferedReader in = new BufferedReader (new FileReader (fileName))) {
      Map<String, String> section = null;
      // Keys before the first header are skipped, because section is still null. A repeated header
      // adds to the same section, and a repeated key keeps the last value. The value is split at
      // the first '=' and may itself contain '='.
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        int eq = line.indexOf ('=');
        // "[]" gives a section with an empty name.
        if (line.startsWith ("[") && line.endsWith ("]")) {
          section = section (line.substring (1, line.length() - 1).trim());
        } else if (section != null && eq > 0 && ! line.startsWith (";") && ! line.startsWith ("#")) {
          section.put (line.substring (0, eq).trim(), line.substring (eq + 1).trim());
        }
      }
    }
  }

  /**
   * The section names.
   */
  public Enumeration<String> keys () {
    return Collections.enumeration (sections.keySet());
  }

  /**
   * The number of sections.
   */
  public int size () {
    return sections.size();
  }

  /**
   * The value, or null when the section or key is absent or the value is empty.
   */
  public String get (String section, String key) {
    Map<String, String> values = sections.get (section);
    String value = values == null ? null : values.get (key);
    // The empty check comes before the hidden one. A value of just the prefix therefore comes back
    // as an empty string, not null.
    if (value != null && value.isEmpty()) return null;
    if (value != null && value.startsWith (HIDDEN)) {
      value = Base64.decode (value.substring (HIDDEN.length()));
    }
    return value;
  }

  public String get (String section, String key, String defaultValue) {
    String value = get (section, key);
    return value != null ? value : defaultValue;
  }

  /**
   * The value as a number, or the default when it is absent or no number.
   */
  public int getInt (String section, String key, int defaultValue) {
    try {
      // Integer.parseInt(null) throws NumberFormatException, so an absent key also gives the
      // default.
      return Integer.parseInt (get (section, key));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * True for "true", "yes", "on" or "1", false for any other value, the default when absent.
   */
  public boolean getBoolean (String section, String key, boolean defaultValue) {
    String value = get (section, key);
    if (value == null) return defaultValue;
    // The comparison ignores case: "TRUE" and "Yes" count as true.
    value = value.toLowerCase();
    return value.equals ("true") || value.equals ("yes") || value.equals ("on") || value.equals ("1");
  }

  /**
   * Sets the value, creating the section if needed; with hide set, the file holds it hidden.
   * A null value is not written.
   */
  public void put (String section, String key, String value, boolean hide) {
    if (hide && value != null) value = HIDDEN + Base64.encode (value);
    // A null value is still stored, so get gives null for it and save skips the key.
    section (section).put (key, value);
  }

  /**
   * The values of that section, which is added when missing.
   */
  private Map<String, String> section (String name) {
    // Only put and reading create sections; get never does.
    return sections.computeIfAbsent (name, missing -> new LinkedHashMap<>());
  }

  /**
   * Writes to the file it was read from.
   */
  public void save () throws IOException {
    save (fileName);
  }

  public void save (String fileName) throws IOException {
    // Comment and skipped lines are not kept, so saving drops them. An empty section is still
    // written as its header plus a blank line.
    try (PrintWriter out = new PrintWriter (new FileWriter (fileName))) {
      for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
        out.println ("[" + section.getKey() + "]");
        for (Map.Entry<String, String> value : section.getValue().entrySet()) {
          if (value.getValue() != null) out.println (value.getKey() + "=" + value.getValue());
        }
        out.println();
      }
      // PrintWriter swallows write errors; checkError flushes and reports them here.
      if (out.checkError()) throw new IOException ("cannot write " + fileName);
    }
  }
}
