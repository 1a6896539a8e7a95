/*
 * Checks IniFile against a hand-written file covering each parsing rule, then a hidden put, a
 * save, a reread, a save to a second path, and the missing-file case.
 */
package de.bellavex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsGetsHidesAndSaves () throws IOException {
    File file = tmp.newFile ("test.ini");
    // The key before any section is dropped since no section is open, the ';' and '#' lines are
    // comments, the padded interface line is trimmed, "noise" lacks '=', and pop-server is empty.
    Files.writeString (file.toPath(), "ignored=1\n[Global]\n; note\n#port=1\n interface = all \n\n"
                       + "[Server a]\nactive=no\nport=x25\npop-server=\nuser=jon\nnoise\n[Server b]\nactive=TRUE\n");
    IniFile ini = new IniFile (file.getPath());
    List<String> sections = Collections.list (ini.keys());
    assertEquals (List.of ("Global", "Server a", "Server b"), sections);
    assertEquals (3, ini.size());
    assertEquals ("all", ini.get ("Global", "interface"));
    assertNull (ini.get ("Global", "port"));
    assertNull (ini.get ("Global", "ignored"));
    // An empty value comes back as null.
    assertNull (ini.get ("Server a", "pop-server"));
    assertEquals ("localhost", ini.get ("Nothing", "interface", "localhost"));
    // "x25" is no number, so the default 25 is returned; an absent key gives the default too,
    // since parseInt throws NumberFormatException on null.
    assertEquals (25, ini.getInt ("Server a", "port", 25));
    assertFalse (ini.getBoolean ("Server a", "active", true));
    // "TRUE" counts because the value is lowercased first.
    assertTrue (ini.getBoolean ("Server b", "active", false));
    assertTrue (ini.getBoolean ("Server b", "missing", true));

    ini.put ("Server a", "password", "s3cret", true);
    // A null value stays in the section but save skips it, so "none" never reaches the file.
    ini.put ("Server a", "none", null, true);
    assertEquals ("s3cret", ini.get ("Server a", "password"));
    ini.save();
    String saved = Files.readString (file.toPath());
    // The comment "note" is gone because comments are never kept.
    assertFalse (saved, saved.contains ("s3cret") || saved.contains ("none") || saved.contains ("note"));
    IniFile again = new IniFile (file.getPath());
    assertEquals ("s3cret", again.get ("Server a", "password"));
    assertEquals ("jon", again.get ("Server a", "user"));

    String copy = new File (tmp.getRoot(), "copy.ini").getPath();
    again.save (copy);
    // Saving the reread file again gives identical text, so the format survives a round trip.
    assertEquals (saved, Files.readString (new File (copy).toPath()));
  }

  @Test (expected = IOException.class)
  public void missingFileThrows () throws IOException {
    // FileReader throws FileNotFoundException, an IOException.
    new IniFile (new File (tmp.getRoot(), "missing.ini").getPath());
  }
}
