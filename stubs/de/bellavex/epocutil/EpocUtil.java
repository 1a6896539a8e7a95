/*
 * Stand-in for the EPOC (Psion) platform calls, a device this machine lacks. Applications are
 * started as local processes; the window-server calls find no other window group.
 */
package de.bellavex.epocutil;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpocUtil {

  /**
   * Why the last window-server call failed.
   */
  public static String reason;

  private static final Map<Integer, Process> processes = new HashMap<>();
  private static int lastId;

  /**
   * True only when os.name names EPOC.
   */
  public static boolean isEpoc () {
    return System.getProperty ("os.name", "").toUpperCase().contains ("EPOC");
  }

  /**
   * True when started with -Ddebug=true.
   */
  public static boolean isDebug () {
    return Boolean.getBoolean ("debug");
  }

  public static int startApp (String app, String document) throws IOException {
    return startApp (app, document, null, 0);
  }

  /**
   * Starts the application as a local process: the command given by the system property
   * epocutil.&lt;app&gt; (split at blanks), or else the app name, followed by the program and the
   * document where they are not null. The command code has no counterpart here. Returns the id
   * that waitThread takes.
   */
  public static int startApp (String app, String document, String program, int command)
      throws IOException {
    List<String> line = new ArrayList<>(Arrays.asList (System.getProperty ("epocutil." + app, app).trim().split ("\\s+")));
    if (program != null) line.add (program);
    if (document != null) line.add (document);
    Process process = new ProcessBuilder (line).inheritIO().start();
    synchronized (processes) {
      processes.put (++lastId, process);
      return lastId;
    }
  }

  /**
   * Waits for the application started with that id and returns its exit code; -1 for an unknown
   * id or when the wait is interrupted.
   */
  public static int waitThread (int id) {
    Process process;
    synchronized (processes) {
      process = processes.get (id);
    }
    if (process == null) return -1;
    try {
      return process.waitFor();
    } catch (InterruptedException e) {
      return -1;
    }
  }

  /**
   * Brings this program's windows to the front.
   */
  public static int foreground () {
    EventQueue.invokeLater (() -> {
      for (Frame frame : Frame.getFrames()) {
        if (frame.isVisible()) frame.toFront();
      }
    });
    return 0;
  }

  /**
   * Forgets the applications that have ended.
   */
  public static void cleanup () {
    synchronized (processes) {
      processes.values().removeIf (process -> ! process.isAlive());
    }
  }

  /**
   * The name of this program's window group: there is none here.
   */
  public static String windowGroup () {
    return "";
  }

  /**
   * The handle of another window group of that name: none is found, -1.
   */
  public static int windowGroup (String name) {
    return -1;
  }

  /**
   * The handle of the next window group after previous matching the name: none is found, -1.
   */
  public static int windowGroupByName (int previous, String name) {
    return -1;
  }

  /**
   * Brings the window group to the front: no handle is known here, so this fails with reason set.
   */
  public static int foregroundWindowGroup (int handle) {
    reason = "no window group with handle " + handle;
    return -1;
  }
}
