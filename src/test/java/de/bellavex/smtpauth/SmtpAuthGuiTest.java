/*
 * Drives the SmtpAuthGui window end to end: each test writes an ini with one server section on a
 * free listen port, sets debug, runs main and waits until the console shows the engine listening.
 * Tests then press toolbar buttons or fire menu actions on the AWT event thread and check the
 * lines the ConsolePane keeps. closeWindow stops the engine and disposes the window, so the next
 * test's frame search finds only its own window.
 */
package de.bellavex.smtpauth;

import static de.bellavex.smtpauth.SmtpAuthTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the window program as main builds it, in debug mode, on an ini file with one server.
 */
public class SmtpAuthGuiTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private SmtpAuthGui gui;
  private File ini;

  @Before
  public void openWindow () throws Exception {
    ini = tmp.newFile ("gui.ini");
    // No port line is given; only the listen port and a loopback server are set.
    Files.writeString (ini.toPath(), "[Server gui]\nlisten-port=" + SmtpAuthTest.freePort() + "\nserver=127.0.0.1\n");
    System.setProperty ("debug", "true");
    SmtpAuthGui.main (new String[] { ini.getPath() });
    // Frame.getFrames also returns frames disposed by earlier tests; isDisplayable skips those,
    // and the last live match is kept.
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof SmtpAuthGui && frame.isDisplayable()) gui = (SmtpAuthGui) frame;
    }
    // main returns before the engine listens, so the console is polled for up to 10 s until the
    // engine's waiting line appears.
    await (this::console, "[gui] waiting for connection");
  }

  @After
  public void closeWindow () {
    // The engine is stopped and the window disposed directly, which avoids EFrame.shutDown and its
    // System.exit(0), which would end the test run.
    gui.shutDownEngine();
    gui.dispose();
    System.clearProperty ("debug");
  }

  @Test
  public void consoleShowsTheEngineLog () throws Exception {
    assertEquals (SmtpAuth.TITLE, gui.getTitle());
    // getContents reads the kept lines under the pane's lock, so it needs no event-thread round
    // trip.
    assertEquals ("SmtpAuth - SMTP Authenticating Proxy", gui.console.getContents() [0]);
    // The TextArea text changes only in refresh, which addText queues with invokeLater; an empty
    // invokeAndWait lets every queued refresh finish first.
    EventQueue.invokeAndWait (() -> {});
    // refresh joins the lines with no trailing line end, so the last line ends the text.
    assertTrue (gui.console.getText().endsWith ("[gui] waiting for connection"));
  }

  @Test
  public void restartStopsTheEngineAndStartsANewOne () throws Exception {
    SmtpAuth first = gui.engine;
    Thread firstThread = gui.thread;
    // invokeAndWait returns only after the button handler has run, so the next assertion expects
    // Restart to have ended the old engine thread by then.
    press ("Restart");
    assertFalse (firstThread.isAlive());
    assertNotSame (first, gui.engine);
    // The search starts at "Engine Stopped!" so the first engine's waiting line does not count;
    // only the new engine's does.
    await (() -> console().substring (console().indexOf ("Engine Stopped!")), "[gui] waiting for connection");
  }

  @Test
  public void saveScreenWritesTheConsoleLines () throws Exception {
    String home = System.getProperty ("user.home");
    // The console dump lands in user.home, so it points at the temporary folder and is restored in
    // finally for later tests.
    System.setProperty ("user.home", tmp.getRoot().getPath());
    try {
      // saveItem is a menu item, so its action is faked with it as source, which actionPerformed
      // compares against; waiting on the event thread ensures the file is written before it is
      // read.
      EventQueue.invokeAndWait (() -> gui.actionPerformed (new ActionEvent (gui.saveItem, ActionEvent.ACTION_PERFORMED, "")));
    } finally {
      System.setProperty ("user.home", home);
    }
    File saved = new File (tmp.getRoot(), "SmtpAuthConsole.txt");
    List<String> lines = Files.readAllLines (saved.toPath());
    assertEquals ("SmtpAuth - SMTP Authenticating Proxy", lines.get (0));
    assertTrue (lines.contains ("[gui] waiting for connection"));
    assertTrue (console().contains ("Console dumped to " + saved.getCanonicalPath()));
  }

  @Test
  public void settingsOpensTheIniInTheEditor () throws Exception {
    File edited = new File (tmp.getRoot(), "edited");
    File editor = tmp.newFile ("editor.sh");
    // The script writes all its arguments to the edited file, so that file ends up holding the ini
    // path the GUI passed.
    Files.writeString (editor.toPath(), "echo \"$@\" > " + edited.getPath() + "\n");
    // EpocUtil.startApp looks up epocutil.Editor, splits it at blanks and appends the document, so
    // the command becomes sh, the script, then the ini path.
    System.setProperty ("epocutil.Editor", "sh " + editor.getPath());
    press ("Settings");
    // The edited file is read only after this console line appears; the assertion below expects
    // the script to have run by then.
    await (this::console, "switching SmtpAuth to foreground");
    assertEquals (ini.getCanonicalPath(), Files.readString (edited.toPath()).trim());
    assertTrue (console().contains ("starting Editor " + ini.getCanonicalPath()));
    assertFalse (console().contains ("error"));
  }

  /**
   * Mirrors the TextArea text but reads the kept lines directly, so callers need not wait for a
   * refresh.
   */
  private String console () {
    return String.join ("\n", gui.console.getContents());
  }

  /**
   * Presses the toolbar button with that label on the AWT event thread.
   */
  private void press (String label) throws Exception {
    Button button = find (gui, label);
    // dispatchEvent delivers the event to the button's listener, EFrame's lambda calling
    // buttonPressed with the button's number.
    EventQueue.invokeAndWait (() -> button.dispatchEvent (new ActionEvent (button, ActionEvent.ACTION_PERFORMED, label)));
  }

  /**
   * Depth-first search in component order; returns the first Button with that exact label, or null
   * when none matches.
   */
  private static Button find (Container container, String label) {
    for (Component component : container.getComponents()) {
      if (component instanceof Button && label.equals (((Button) component).getLabel())) return (Button) component;
      // An AWT Button is not a Container, so only panels and the frame are searched further.
      if (component instanceof Container) {
        Button button = find ((Container) component, label);
        if (button != null) return button;
      }
    }
    return null;
  }
}
