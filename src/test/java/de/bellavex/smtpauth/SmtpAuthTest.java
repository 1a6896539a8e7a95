/*
 * Tests the SmtpAuth engine without a window: each test writes an ini aimed at loopback
 * ScriptedServer threads on free ports, runs the engine on its own thread with its log in a
 * StringWriter, and talks to the listen port as a mail client through session. Each ScriptedServer
 * adds every line it receives to the shared events list, so assertions compare the exact order of
 * what reached the upstream servers with what the client saw. stopEngine runs after each test and
 * requires the engine thread to end within 10 s; await and freePort are shared with the GUI test.
 */
package de.bellavex.smtpauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmtpAuthTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Replaced on every start so log checks see only the latest engine's output.
   */
  private StringWriter log = new StringWriter();
  /**
   * Synchronized because ScriptedServer threads add to it while the test thread reads and clears
   * it.
   */
  private final List<String> events = Collections.synchronizedList (new ArrayList<>());
  /**
   * JUnit 4 makes a new instance per test method, so each test gets its own pair of ports.
   */
  private final int listenPort = freePort();
  private final int smtpPort = freePort();
  private SmtpAuth engine;
  private Thread thread;

  @After
  public void stopEngine () throws InterruptedException {
    // thread stays null in tests that call run on the test thread, and then there is nothing to
    // stop.
    if (thread != null) {
      engine.shutDown();
      thread.join (10000);
      assertFalse ("engine stopped", thread.isAlive());
    }
  }

  @Test
  public void authLoginIsAnsweredForTheClient () throws Exception {
    ScriptedServer smtp = authServer();
    start (serverIni (""));
    // The client says HELO, yet the server records EHLO; when MAIL arrives, the proxy first runs
    // AUTH LOGIN with the two scripted credential lines, then forwards MAIL. The client sees only
    // the EHLO lines and the MAIL reply, never the 334 or 235 lines.
    List<String> client = session ("HELO me", "MAIL FROM:<a@b.example>", "QUIT");
    smtp.join (10000);
    assertEquals (Arrays.asList ("SMTP connected", "SMTP EHLO me", "SMTP AUTH LOGIN", "SMTP am9u",
                                 "SMTP czNjcmV0", "SMTP MAIL FROM:<a@b.example>", "SMTP QUIT"), events);
    assertEquals (Arrays.asList ("220 fake", "250-fake", "250-AUTH PLAIN LOGIN", "250 HELP", "250 ok",
                                 "221 bye"), client);
  }

  @Test
  public void serversWithoutAuthLoginOrRefusingItPassUnchanged () throws Exception {
    // A DATA line of 1200 characters must reach the server as one unchanged line.
    String body = "x".repeat (1200);
    // The EHLO reply offers no AUTH, so the proxy must send none.
    ScriptedServer smtp = new ScriptedServer (smtpPort, "SMTP", events, "220 fake",
        "EHLO", "250-fake\r\n250 HELP", "MAIL", "250 ok", "DATA", "354 go", ".", "250 queued", "QUIT", "221 bye");
    start (serverIni (""));
    List<String> client = session ("HELO me", "MAIL FROM:<a@b.example>", "DATA", body + "\r\n.", "QUIT");
    smtp.join (10000);
    assertEquals (Arrays.asList ("SMTP connected", "SMTP EHLO me", "SMTP MAIL FROM:<a@b.example>", "SMTP DATA",
                                 "SMTP " + body, "SMTP .", "SMTP QUIT"), events);
    assertEquals (Arrays.asList ("220 fake", "250-fake", "250 HELP", "250 ok", "354 go", "250 queued", "221 bye"),
                  client);

    // offered but refused: the 535 reaches the client, the held command then goes through
    events.clear();
    // The same port can be bound again because the previous server closed its socket after QUIT
    // and was joined; the engine keeps running.
    smtp = new ScriptedServer (smtpPort, "SMTP", events, "220 fake",
        "EHLO", "250-fake\r\n250-AUTH LOGIN\r\n250 HELP", "AUTH", "535 refused", "MAIL", "250 ok");
    // NOOP has no script entry and gets no reply. Trace: MAIL's reply read by the client is the
    // 535, then the proxy sends the held MAIL, whose 250 ok is what the client reads after NOOP.
    client = session ("HELO me", "MAIL FROM:<a@b.example>", "NOOP");
    assertEquals (Arrays.asList ("220 fake", "250-fake", "250-AUTH LOGIN", "250 HELP", "535 refused", "250 ok"),
                  client);
    smtp.join (10000);
    assertEquals (Arrays.asList ("SMTP connected", "SMTP EHLO me", "SMTP AUTH LOGIN", "SMTP MAIL FROM:<a@b.example>",
                                 "SMTP NOOP"), events);
  }

  @Test
  public void authOnTheLastEhloLineOrCutShortLeavesNoClientWaiting () throws Exception {
    // AUTH LOGIN sits on the final EHLO line (no dash), and the 454 refusal must still reach the
    // client.
    ScriptedServer smtp = new ScriptedServer (smtpPort, "SMTP", events, "220 fake",
        "EHLO", "250-fake\r\n250 AUTH LOGIN", "AUTH", "454 later", "MAIL", "250 ok");
    start (serverIni (""));
    List<String> client = session ("HELO me", "MAIL FROM:<a@b.example>", "NOOP");
    assertEquals (Arrays.asList ("220 fake", "250-fake", "250 AUTH LOGIN", "454 later", "250 ok"), client);
    smtp.join (10000);
    assertEquals (Arrays.asList ("SMTP connected", "SMTP EHLO me", "SMTP AUTH LOGIN", "SMTP MAIL FROM:<a@b.example>",
                                 "SMTP NOOP"), events);

    // the server drops the connection during the exchange; the next client is served
    smtp = new ScriptedServer (smtpPort, "SMTP", events, "220 fake", "EHLO", "250 AUTH LOGIN", "AUTH", null);
    // The null reply makes the server close the connection when AUTH arrives; the client's MAIL
    // must then meet EOF, which readReply raises as EOFException, instead of waiting.
    assertThrows (EOFException.class, () -> session ("HELO me", "MAIL FROM:<a@b.example>"));
    smtp.join (10000);
    // Cleared after the join so only the third connection's lines are checked.
    events.clear();
    smtp = authServer();
    session ("HELO me", "QUIT");
    smtp.join (10000);
    assertTrue (events.toString(), events.contains ("SMTP czNjcmV0"));
  }

  @Test
  public void popLogonComesBeforeTheSmtpConnection () throws Exception {
    int popPort = freePort();
    // Each POP command gets one single-line reply; USER and PASS must carry the ini's user and
    // password.
    ScriptedServer pop = new ScriptedServer (popPort, "POP", events, "+OK ready",
        "USER", "+OK", "PASS", "+OK", "STAT", "+OK 0 0", "QUIT", "+OK bye");
    ScriptedServer smtp = new ScriptedServer (smtpPort, "SMTP", events, "220 fake", "EHLO", "250 fake", "QUIT", "221 bye");
    start (serverIni ("pop-server=127.0.0.1\npop-port=" + popPort + "\n"));
    session ("HELO me", "QUIT");
    pop.join (10000);
    smtp.join (10000);
    // The whole POP session, through QUIT, must come before the SMTP connection.
    assertEquals (Arrays.asList ("POP connected", "POP USER jon", "POP PASS s3cret", "POP STAT", "POP QUIT",
                                 "SMTP connected", "SMTP EHLO me", "SMTP QUIT"), events);
  }

  @Test
  public void missingIniIsMadeFromExampleAndInactiveSectionsStartNothing () throws Exception {
    // The parent folder new does not exist yet, so the engine must create it along with the file.
    File ini = new File (tmp.getRoot(), "new/SmtpAuth.ini");
    // The constructor alone must create the file from the example, since this is checked before
    // run.
    engine = new SmtpAuth (new PrintWriter (log), new String[] { ini.getPath() });
    assertEquals (ini.getCanonicalPath(), engine.iniName);
    assertTrue (Files.readString (ini.toPath()).contains ("[Server example]"));
    // a section without server starts nothing either
    Files.writeString (ini.toPath(), "[Server bare]\nlisten-port=" + listenPort + "\n", java.nio.file.StandardOpenOption.APPEND);
    // run is called on the test thread and returns once nothing can start; thread stays null.
    engine.run();
    assertTrue (log.toString().contains ("No valid setup found!"));
    // No listen-port text in the log means no section started a listener.
    assertFalse (log.toString().contains ("listen port"));
  }

  @Test
  public void unreadableIniStopsTheEngine () throws Exception {
    // A folder given as the ini cannot be opened by FileReader, which throws
    // FileNotFoundException; the engine must log it and stop.
    engine = new SmtpAuth (new PrintWriter (log), new String[] { tmp.newFolder ("dir.ini").getPath() });
    engine.run();
    assertTrue (log.toString().contains ("java.io.FileNotFoundException"));
    assertTrue (log.toString().contains ("Stopped!"));
  }

  @Test
  public void passwordIsSavedHiddenAndReadOnTheNextStart () throws Exception {
    // The password is written plainly here; after one start the file must no longer hold it in
    // plain text.
    String ini = serverIni ("");
    start (ini);
    // Called directly to end the first engine; the @After call then stops the second one.
    stopEngine();
    String saved = Files.readString (new File (ini).toPath());
    assertFalse (saved.contains ("s3cret"));
    assertTrue (saved.contains ("user=jon"));

    ScriptedServer smtp = authServer();
    start (ini);
    // Even without MAIL, the server must receive the password line, so the proxy authenticates
    // before passing QUIT on.
    session ("HELO me", "QUIT");
    smtp.join (10000);
    assertTrue (events.toString(), events.contains ("SMTP czNjcmV0"));
  }

  @Test
  public void connectionsAreTracedWithThePasswordMasked () throws Exception {
    // mkdirs must succeed, so the folder must not exist beforehand; finally removes the trace and
    // the folder.
    File logDir = new File ("C:\\LOGS\\Email");
    assertTrue (logDir.mkdirs());
    try {
      ScriptedServer smtp = authServer();
      start (serverIni (""));
      session ("HELO me", "MAIL FROM:<a@b.example>", "QUIT");
      smtp.join (10000);
      stopEngine();
      String trace = Files.readString (new File (logDir, "SmtpAuth.trc").toPath());
      // The trace starts with the client's own HELO, not the EHLO sent upstream, and each line
      // ends with CR LF.
      assertTrue (trace, trace.startsWith ("220 fake\r\nHELO me\r\n250-fake\r\n"));
      // The password line appears as <password>, and the next assertion checks the encoded
      // password is absent.
      assertTrue (trace, trace.contains ("AUTH LOGIN\r\n334 VXNlcm5hbWU6\r\nam9u\r\n334 UGFzc3dvcmQ6\r\n<password>\r\n235 ok\r\n"));
      assertFalse (trace, trace.contains ("czNjcmV0"));
    } finally {
      new File (logDir, "SmtpAuth.trc").delete();
      logDir.delete();
    }
  }

  // === helpers ===

  private ScriptedServer authServer () throws IOException {
    // The credential lines the proxy must send are script prefixes; a wrong line matches nothing,
    // gets no reply, and stalls the client until its 10 s timeout.
    return new ScriptedServer (smtpPort, "SMTP", events, "220 fake",
        "EHLO", "250-fake\r\n250-AUTH PLAIN LOGIN\r\n250 HELP", "AUTH LOGIN", "334 VXNlcm5hbWU6",
        "am9u", "334 UGFzc3dvcmQ6", "czNjcmV0", "235 ok", "MAIL", "250 ok", "QUIT", "221 bye");
  }

  /**
   * Writes an ini file with one server section for user jon, password s3cret, plus the lines
   * given, and returns its path.
   */
  private String serverIni (String more) throws IOException {
    File ini = tmp.newFile();
    Files.writeString (ini.toPath(), "[Server test]\nlisten-port=" + listenPort + "\nserver=127.0.0.1\nport="
                       + smtpPort + "\nuser=jon\npassword=s3cret\n" + more);
    return ini.getPath();
  }

  /**
   * Starts the engine on its own thread, as both programs do, and waits until it listens.
   */
  private void start (String ini) {
    // A new writer per engine, so the await below cannot match an earlier engine's waiting line.
    log = new StringWriter();
    engine = new SmtpAuth (new PrintWriter (log), new String[] { ini });
    thread = new Thread (engine);
    thread.start();
    await (() -> log.toString(), "waiting for connection");
  }

  /**
   * Polls every 20 ms for up to 10 s and fails with the text seen so far.
   */
  static void await (Supplier<String> text, String expected) {
    long end = System.currentTimeMillis() + 10000;
    while (! text.get().contains (expected)) {
      assertTrue ("waiting for " + expected + " in\n" + text.get(), System.currentTimeMillis() < end);
      try {
        Thread.sleep (20);
      } catch (InterruptedException e) {
        // An interrupt fails the test instead of ending the wait silently.
        throw new AssertionError (e);
      }
    }
  }

  static int freePort () {
    // Port 0 lets the system pick a free port; the socket is closed at once so the engine or a
    // ScriptedServer can bind it.
    try (ServerSocket socket = new ServerSocket (0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new AssertionError (e);
    }
  }

  /**
   * Talks to the proxy as a mail client: reads the greeting, then sends each command and reads
   * its reply; returns every line received.
   */
  private List<String> session (String... commands) throws IOException {
    List<String> lines = new ArrayList<>();
    try (Socket socket = new Socket ("localhost", listenPort)) {
      // A 10 s read timeout turns a missing reply into a SocketTimeoutException instead of a hang.
      socket.setSoTimeout (10000);
      BufferedReader in = new BufferedReader (new InputStreamReader (socket.getInputStream()));
      Writer out = new OutputStreamWriter (socket.getOutputStream());
      readReply (in, lines);
      for (String command : commands) {
        out.write (command + "\r\n");
        out.flush();
        readReply (in, lines);
      }
    }
    return lines;
  }

  /**
   * Reads one reply, whose lines continue while the fourth character is '-'; "250-fake" continues
   * and "250 HELP" ends. Lines of three characters or fewer also end it, and EOF throws with the
   * lines so far.
   */
  private static void readReply (BufferedReader in, List<String> lines) throws IOException {
    String line;
    do {
      line = in.readLine();
      if (line == null) throw new EOFException ("after " + lines);
      lines.add (line);
    } while (line.length() > 3 && line.charAt (3) == '-');
  }

  /**
   * A server on loopback for one connection: sends the greeting, answers each line with the reply
   * of the first prefix that the line starts with, and records "name line" in the shared list;
   * it ends after QUIT, at a null reply or when the peer closes.
   */
  static class ScriptedServer extends Thread {
    private final ServerSocket socket;
    private final String name, greeting;
    private final String[] script;
    private final List<String> received;

    ScriptedServer (int port, String name, List<String> received, String greeting, String... script)
        throws IOException {
      // Bound in the constructor, before the thread starts, so the engine can connect as soon as
      // the test goes on; only loopback is listened on.
      socket = new ServerSocket (port, 1, InetAddress.getByName ("127.0.0.1"));
      this.name = name;
      this.received = received;
      this.greeting = greeting;
      this.script = script;
      // Daemon, so a server still blocked in accept does not keep the JVM alive.
      setDaemon (true);
      start();
    }

    public void run () {
      // Serves a single connection; closing both sockets frees the port for the next
      // ScriptedServer on it.
      try (ServerSocket server = socket; Socket peer = server.accept()) {
        received.add (name + " connected");
        BufferedReader in = new BufferedReader (new InputStreamReader (peer.getInputStream()));
        Writer out = new OutputStreamWriter (peer.getOutputStream());
        out.write (greeting + "\r\n");
        out.flush();
        for (String line; (line = in.readLine()) != null; ) {
          received.add (name + " " + line);
          // The script holds prefix and reply pairs; the first matching prefix wins, and no match
          // sends no reply.
          for (int i = 0; i < script.length; i += 2) {
            if (line.startsWith (script [i])) {
              // A null reply closes the connection without an answer.
              if (script [i + 1] == null) return;
              out.write (script [i + 1] + "\r\n");
              out.flush();
              break;
            }
          }
          // QUIT ends the session after its reply is sent.
          if (line.startsWith ("QUIT")) break;
        }
      } catch (IOException e) {
        // I/O errors are recorded as events, so they show in the failing assertion.
        received.add (name + " " + e);
      }
    }
  }
}
