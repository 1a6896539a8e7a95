/*
 * Relays one SMTP client at a time to a configured server and logs in for it with AUTH LOGIN. The
 * worker thread accepts a client, optionally logs on to a POP server, connects to the SMTP server
 * and starts two threads running proxy, one per direction, which share streams and flags. Client
 * HELO lines go out as EHLO; when the EHLO reply offers LOGIN, the server-to-client copy sends
 * AUTH LOGIN and answers the prompts with the Base64 user and password while the client-to-server
 * copy holds its bytes. After a 235 or 4xx/5xx reply, or more than 1000 bytes in one direction,
 * both directions copy transparently.
 */
package de.bellavex.smtpauth;

import de.bellavex.epocutil.EpocUtil;
import de.bellavex.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class Worker extends Thread {
  final public static int SMTP_PORT = 25;
  final public static int POP_PORT = 110;

  // === configuration ===
  private String name;
  private String interf;
  private int listenPort;
  private String server;
  private int smtpPort;
  private String popServer;
  private int popPort;
  private String user;
  private String password;
  PrintWriter out;

  // === state ===
  private boolean noSocketTimeout = EpocUtil.isEpoc();
  private Socket localSock, remoteSock;
  /**
   * inboundInput feeds outboundOutput (client to server) and outboundInput feeds inboundOutput
   * (server to client); sendLine also writes outboundOutput from the server-to-client thread.
   */
  private InputStream inboundInput;
  private OutputStream outboundOutput;
  private InputStream outboundInput;
  private OutputStream inboundOutput;
  private OutputStream trace;
  /**
   * Set by run; each copy thread nulls its own field on exit, and its partner interrupts only a
   * non-null one.
   */
  Thread inThread, outThread;
  volatile boolean running;
  /**
   * connected ends both copy loops when cleared; transparent stops line inspection; doNotDisturb
   * holds client bytes during the AUTH exchange; accepting tells interrupt() whether accept is
   * blocking.
   */
  private volatile boolean connected, transparent, doNotDisturb, accepting;

  public Worker (String name, String interf, int listenPort,
                 String server, int smtpPort, String popServer, int popPort,
                 String user, String password, PrintWriter out)
  {
    this.name = name;
    // A null interface means localhost, non-positive ports fall back to 25 and 110, and a null
    // PrintWriter logs to System.out.
    this.interf = interf != null ? interf : "localhost";
    this.listenPort = listenPort > 0 ? listenPort : SMTP_PORT;
    this.server = server;
    this.smtpPort = smtpPort > 0 ? smtpPort : SMTP_PORT;
    this.popServer = popServer;
    this.popPort = popPort > 0 ? popPort : POP_PORT;
    this.user = user;
    this.password = password;
    this.out = out != null ? out : new PrintWriter (new OutputStreamWriter (System.out));
    log ("listen port: " + this.listenPort);
    log ("SMTP server: " + server + ":" + this.smtpPort);
    if (popServer != null) {
      log ("POP server:  " + popServer + ":" + this.popPort);
    }
    log ("user name:   " + user);
  }

  /**
   * Logs message, adding the worker name as a prefix.
   */
  final void log (Object msg) {
    // Ends with exactly one newline: relayed server lines already ending in a line feed are
    // printed as they are.
    String text = "[" + name + "] " + msg;
    if (text.endsWith ("\n")) {
      out.print (text);
    } else {
      out.println (text);
    }
    out.flush();
  }

  public void interrupt () {
    running = false;
    super.interrupt();
    if (noSocketTimeout) {
      // socket read has no timeout, so read gets not interrupted -> block forever
      if (accepting) {
        try {
          // A throwaway connection to the listen port makes the blocked accept return, so run can
          // see that running is false.
          new Socket ("localhost", listenPort).close();
        } catch (Exception e) {
          log (e);
        }
      } else {
        try {
          // Closing the sockets makes the blocked reads throw, which ends the copy loops.
          if (localSock != null) {
            localSock.close();
          }
          if (remoteSock != null) {
            remoteSock.close();
          }
        } catch (Exception e) {
          log (e);
        }
      }
    }
  }

  /**
   * Main worker thread.
   * <em>Note:</em> There is no thread group. Each thread is always interrupted separately.
   */
  public void run () {
    ServerSocket serverSock = null;
    log ("started");
    running = true;
    try {
      // accept one connection only (no queue)
      if (interf.equals ("all") || interf.equals ("0.0.0.0") || interf.equals ("*")) {
        serverSock = new ServerSocket (listenPort, 1);
      } else {
        serverSock = new ServerSocket (listenPort, 1, InetAddress.getByName (interf));
      }
      log ("listen on " + serverSock.getInetAddress() + ":" + serverSock.getLocalPort());
      // With the 200 ms timeout accept throws about five times a second, giving the loop a chance
      // to see an interrupt.
      if (! noSocketTimeout) {
        // prevents from indefinitive hangups
        serverSock.setSoTimeout (200);
      }
      // Each pass relays one client; per-connection fields are reset first so the finally block
      // closes only what this pass opened.
      while (running) {  // thread interrupt check
        inThread = null;
        localSock = remoteSock = null;
        try {
          log ("waiting for connection");
          while (localSock == null) {
            try {
              accepting = true;
              localSock = serverSock.accept(); // blocks until client connects
              accepting = false;
            } catch (InterruptedIOException iioEx) {
              if (isInterrupted()) throw new InterruptedException ("accept");
            } catch (SocketException sockEx) {
              if (isInterrupted()) throw new InterruptedException ("accept");
            }
          }
          if (isInterrupted()) throw new InterruptedException ("accept");
          log ("connection accepted");
          if (! noSocketTimeout) {
            // prevents from indefinitive hangups (?)
            localSock.setSoTimeout (200);
          }
          // debug
          {
            // Tracing is on only when this directory exists, and the trace file is overwritten for
            // each connection.
            File logDir = new File ("C:\\LOGS\\Email");
            if (logDir.isDirectory()) {
              File traceFile = new File (logDir, "SmtpAuth.trc");
              trace = new FileOutputStream (traceFile);
            }
          }
          // check POP
          if (popServer != null) {
            // The POP logon finishes and closes its socket before the SMTP socket is opened; a
            // rejected logon is only logged and relaying continues.
            logonToPopServer();
          }
          // open socket to server
          remoteSock = new Socket (server, smtpPort);
          log ("connected to " + server + ":" + smtpPort);
          if (! noSocketTimeout) {
            // prevents from indefinitive hangups (?)
            remoteSock.setSoTimeout (200);
          }
          connected = true;
          if (isInterrupted()) throw new InterruptedException ("connect");
          // create streams, inbound (read) threads
          inboundInput = new BufferedInputStream (localSock.getInputStream());
          outboundOutput = new BufferedOutputStream (remoteSock.getOutputStream());
          outboundInput = new BufferedInputStream (remoteSock.getInputStream());
          inboundOutput = new BufferedOutputStream (localSock.getOutputStream());
          inThread = new InboundThread (this);
          inThread.setDaemon (true);
          inThread.start();
          // outbound thread; wait until it ends
          outThread = new OutboundThread (this);
          outThread.setDaemon (true);
          outThread.start();
          // Only the client-to-server thread is joined; the other thread's exit interrupts it, so
          // either direction ending returns here.
          outThread.join();
        } catch (InterruptedException iEx) {
          // no log
        } catch (Throwable t) {
          // Any other setup failure, such as an unreachable server, is logged and, while running,
          // followed by a one-second pause before accepting again.
          log ("outbound thread aborted");
          t.printStackTrace (out);
          if (running) {
            try {
              // pause after crash
              Thread.sleep (1000);
            } catch (Throwable ig) {}
          }
        } finally {
          connected = false;
          if (inThread != null) {
            inThread.interrupt();
          }
          if (outThread != null) {
            outThread.interrupt();
          }
          if (localSock != null) {
            localSock.close();
            log ("inbound socket closed");
          }
          if (remoteSock != null) {
            remoteSock.close();
            log ("outbound socket closed");
          }
          if (trace != null) {
            trace.close();
            trace = null;
          }
        }
      }
    } catch (InterruptedIOException e) {
      log ("got interrupt on I/O (ServerSocket)");
    } catch (Throwable t) {
      log ("aborted (ServerSocket)");
      t.printStackTrace (out);
    } finally {
      if (serverSock != null) {
        try {
          serverSock.close();
        } catch (IOException ioEx) {
          log (ioEx);
        }
      }
    }
    log ("stopped");
  }

  /**
   * Copy bytes.
   */
  final void proxy (boolean inbound) throws IOException, InterruptedException {
    // inbound true copies client to server and rewrites HELO; false copies server to client and
    // drives the AUTH LOGIN exchange.
    InputStream in = inbound ? inboundInput : outboundInput;
    OutputStream out = inbound ? outboundOutput : inboundOutput;
    byte[] buf = new byte [256];
    int len = 0;
    boolean more = true;
    int byteCount = 0;
    int authState = 0;
    if (inbound) {
      transparent = false;
      doNotDisturb = false;
      connected = true;
    }
    // The client-to-server call resets transparent and doNotDisturb and sets connected, so every
    // connection starts in the line-inspecting mode.
    while (running && connected && more  && ! Thread.currentThread().isInterrupted()) {  // thread interrupt check
      int b = -2;
      while (b == -2) {
        try {
          b = in.read();  // timed-out reads throw, leaving -2 to retry after the interrupt check
        } catch (InterruptedIOException iioEx) {
          // Thread.interrupted clears the flag as it tests it, so the thrown InterruptedException
          // carries the interrupt on.
          if (Thread.interrupted()) throw new InterruptedException ("read");
          continue;
        } catch (IOException ioEx) {
          if (Thread.interrupted()) throw new InterruptedException ("read");
          if (inbound) {
            log ("client read: " + ioEx);
          } else {
            log ("server read: " + ioEx);
          }
        }
        // Reached after a read or a non-timeout IOException; in the latter case b is still -2 and
        // the connection is treated as closed below.
        break;
      }
      if (b < 0) {
        more = false;
        if (inbound) {
          log ("inbound connection closed by client");
        } else {
          log ("outbound connection closed by server");
        }
      } else {
        buf [len++] = (byte) b;  // add bytes to buffer
        // Holds each client byte in the buffer while the other thread talks to the server, polling
        // every 200 ms; only the inbound call waits.
        while (running && inbound && doNotDisturb) {
          // wait during AUTHorization
          try {
            Thread.sleep (200);
          } catch (InterruptedException iEx) {
            throw new InterruptedException ("AUTH");
          }
        }
        // write trace
        if (trace != null) {
          trace.write (b);
        }
        // Counts this direction only; a client sending 1001 bytes before any AUTH reply switches
        // both directions to transparent, since the flag is shared.
        byteCount++;
        if ((byteCount > 1000) && (! transparent)) {
          // too many bytes without authentication
          log ("no authentication requested");
          transparent = true;  // transparent from now on
        }
        // && binds before ||: flush on a newline while inspecting, on a full buffer, or in
        // transparent mode whenever no further byte is already available.
        if (! transparent && b == '\n' || len == buf.length  // flush buffer
            || transparent && in.available() == 0)  // prevent from buffering in transparent mode
        {
          boolean noBytes = false;
          if (! transparent) {
            String line = new String (buf, 0, len);
            if (inbound) {
              // Overwriting the first two bytes turns "HELO host" into "EHLO host" so the server
              // lists its extensions.
              if (line.startsWith ("HELO")) {
                buf [0] = (byte) 'E';  // necessary for authentication extension
                buf [1] = (byte) 'H';
              }
            } else {
              // response from server
              if ((line.startsWith ("250-AUTH") || line.startsWith ("250 AUTH")) && line.indexOf ("LOGIN") >= 0) {
                // An AUTH line offering LOGIN arms the exchange; the final "250 " line of the EHLO
                // reply, which may be the AUTH line itself, then starts it.
                authState = 1;
              }
              // Once armed, the EHLO reply's last line, which starts with "250 ", freezes the
              // client side and sends AUTH LOGIN; the line itself is still forwarded to the
              // client.
              if (authState != 0 && line.startsWith ("250 ")) {
                doNotDisturb = true;
                sendLine ("AUTH LOGIN");
              } else if (line.startsWith ("334 ")) {
                // The decoded prompt is matched loosely: one containing "name" gets the user, one
                // containing "word" the password, and those two prompts are not forwarded.
                String quest = decodeLine (line);
                log (quest);
                // AUTHLOGIN
                if (quest.indexOf ("name") >= 0) {
                  noBytes = true;
                  sendLine (Base64.encode (user));
                  log (user);
                } else if (quest.indexOf ("word") >= 0) {
                  noBytes = true;
                  sendLine (Base64.encode (password));
                  log ("<password>");
                }
              } else if (line.startsWith ("235 ")) {
                // The 235 success reply is not forwarded; the client side is released and copying
                // goes transparent.
                noBytes = true;
                log (line);
                transparent = true; // transparent from now on
                doNotDisturb = false;
              } else if (line.startsWith ("5") || line.startsWith ("4")) {
                // Any 4xx or 5xx line while inspecting, including a refused login, ends inspection
                // and is forwarded to the client.
                log (line);
                transparent = true; // transparent from now on
                doNotDisturb = false;
              }
            }
          }
          if (! noBytes) {
            out.write (buf, 0, len);  // write bytes, flush at end of line
            out.flush();
          }
          len = 0;  // reset buffer
        }
      }
    }
    if (Thread.interrupted()) throw new InterruptedException();
  }

  private void sendLine (String line) throws IOException {
    // Appends CRLF and encodes with the platform default charset; the line goes straight to the
    // server, bypassing the proxy buffer.
    byte[] buf = (line + "\r\n").getBytes();
    outboundOutput.write (buf);
    outboundOutput.flush();
    if (trace != null) {
      // The trace gets a masked copy of lines carrying the password, either after "PASS " or in
      // its Base64 form.
      if (line.startsWith ("PASS " + password)) buf = ("PASS <password>\r\n").getBytes();
      else if (password != null && line.equals (Base64.encode (password))) buf = ("<password>\r\n").getBytes();
      trace.write (buf);
      trace.flush();
    }
  }

  private static String decodeLine (String line) {
    // For "334 xyz\r\n" nl is 8 and cr 7, so eol is the CR at 7 and "xyz" is decoded; a bare LF or
    // no line end cuts at the LF or the string's end.
    int nl = line.indexOf ("\n");
    int cr = line.indexOf ("\r");
    // assume newline, carriage return or end of line
    int eol = cr == nl - 1
        ? cr
        : nl >= 0
          ? nl
          : line.length();

    // skip reply code
    int start = line.startsWith ("334 ") ? 4 : 0;
    return Base64.decode (line.substring (start, eol));
  }

  /**
   * Runs on the worker thread and borrows remoteSock, outboundOutput and outboundInput, which run
   * then replaces with the SMTP connection.
   */
  private void logonToPopServer() throws IOException, InterruptedException {
    remoteSock = new Socket (popServer, popPort);
    log ("connected to " + popServer + ":" + popPort);
    if (! noSocketTimeout) {
      // prevents from indefinitive hangups (?)
      remoteSock.setSoTimeout (200);
    }
    if (isInterrupted()) throw new InterruptedException ("POP connect");
    connected = true;
    outboundOutput = new BufferedOutputStream (remoteSock.getOutputStream());
    outboundInput = new BufferedInputStream (remoteSock.getInputStream());
    byte[] buf = new byte [256];
    boolean more = true;
    int step = 0;
    int len = 0;
    while (running && more && ! isInterrupted()) {  // thread interrupt check
      int b = -2;
      while (b == -2) {
        try {
          b = outboundInput.read();  // timed-out reads throw, leaving -2 to retry after the interrupt check
        } catch (InterruptedIOException iioEx) {
          if (Thread.interrupted()) throw new InterruptedException ("POP read");
          continue;
        } catch (IOException ioEx) {
          if (Thread.interrupted()) throw new InterruptedException ("POP read");
          log ("POP read: " + ioEx);
        }
        break;
      }
      if (b < 0) {
        more = false;
        log ("POP connection closed by server");
      } else {
        buf [len++] = (byte) b;  // add bytes to buffer
        // write trace
        if (trace != null) {
          trace.write (b);
        }
        if (b != '\n' && len != buf.length) continue;  // wait for end of line
        String line = new String (buf, 0, len);
        if (line.startsWith ("+OK")) {
          // Each +OK advances one step: the greeting gets USER, its reply PASS, then STAT, the
          // STAT reply is logged and answered with QUIT, and QUIT's reply ends the loop.
          switch (step++) {
          case 0:
            sendLine ("USER " + user);
            log ("USER " + user);
            break;
          case 1:
            sendLine ("PASS " + password);
            log ("PASS <password>");
            break;
          case 2:
            if (line.length() > 6) log (line);
            sendLine ("STAT");  // provokes a response
            log ("STAT");
            break;
          case 3:
            log (line);
            sendLine ("QUIT");
            break;
          default:
            more = false;
            break;
          }
        } else {
          // Any reply not starting with +OK is logged and stops the logon without raising an
          // error.
          log (line);
          // authentication failed -> close
          more = false;
        }
        len = 0;  // reset buffer
      }
    }
    if (Thread.interrupted()) throw new InterruptedException();
    // close connection
    try {
      connected = false;
      remoteSock.close();
      outboundOutput = null;
      outboundInput = null;
    } catch (IOException ioEx) {
      log ("POP disconnect: " + ioEx);
    }
  }
}
