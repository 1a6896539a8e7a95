package de.bellavex.awtutil;

import java.awt.EventQueue;
import java.awt.TextArea;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedList;

/**
 * A read-only text area showing the last lines written to its PrintWriter. Any thread may write;
 * the display is updated later on the AWT event thread, so a writer never waits for it.
 */
public class ConsolePane extends TextArea {

  private final int maxLines;
  private final LinkedList<String> lines = new LinkedList<>();
  private final StringBuilder pending = new StringBuilder();
  private final PrintWriter writer;

  public ConsolePane (int maxLines) {
    super ("", 0, 0, SCROLLBARS_VERTICAL_ONLY);
    this.maxLines = maxLines;
    setEditable (false);
    writer = new PrintWriter (new Writer() {
      public void write (char[] buf, int off, int len) {
        addText (buf, off, len);
      }
      public void flush () {}
      public void close () {}
    });
  }

  /**
   * The writer to log to; text is shown once its line is ended.
   */
  public PrintWriter getPrintWriter () {
    return writer;
  }

  /**
   * The kept lines, oldest first.
   */
  public synchronized String[] getContents () {
    return lines.toArray (new String [0]);
  }

  /**
   * Writer threads and refresh both use lines and pending, so both go through this lock. Text
   * after the last '\n' waits in pending. '\r' is dropped, so "\r\n" ends one line. A maxLines of
   * 0 or less keeps no line.
   */
  private synchronized void addText (char[] buf, int off, int len) {
    boolean ended = false;
    for (int i = off; i < off + len; i++) {
      if (buf [i] == '\n') {
        lines.add (pending.toString());
        pending.setLength (0);
        if (lines.size() > maxLines) lines.removeFirst();
        ended = true;
      } else if (buf [i] != '\r') {
        pending.append (buf [i]);
      }
    }
    // The repaint is queued only when a line ended. It reads the lines when it runs, so one
    // repaint may show several writes.
    if (ended) EventQueue.invokeLater (this::refresh);
  }

  private void refresh () {
    // getContents takes the lock, so the copy is whole; setText runs outside it, so writers are
    // not held up by the repaint.
    String text = String.join ("\n", getContents());
    setText (text);
    setCaretPosition (text.length());
  }
}
