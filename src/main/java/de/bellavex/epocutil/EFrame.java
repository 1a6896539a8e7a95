package de.bellavex.epocutil;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An application window in the EPOC manner: a File menu ending with Exit, a Tools menu ending
 * with Help and About, and a toolbar of numbered buttons at the right side. Subclasses add their
 * own menu items in addUserItems and handle the buttons in buttonPressed.
 */
public class EFrame extends Frame implements ActionListener {

  /**
   * Window sizes chosen by defaultSizeTag: the Series 5 screen, 640x480 and 800x600.
   */
  private static final int[][] SIZES = { { 640, 240 }, { 640, 480 }, { 800, 600 } };

  /**
   * Index into the window sizes, read when a window is constructed.
   */
  public static int defaultSizeTag = 0;

  public Menu fileMenu;
  public Menu toolsMenu;
  public AboutDialog aboutDialog;

  private MenuItem exitItem, helpItem, aboutItem;
  private String helpDocument;

  public EFrame (String title) {
    super (title);
    // A defaultSizeTag outside 0 to 2 throws ArrayIndexOutOfBoundsException here. Changing it
    // affects only windows built afterwards.
    setSize (SIZES [defaultSizeTag][0], SIZES [defaultSizeTag][1]);
    MenuBar menuBar = new MenuBar();
    fileMenu = new Menu ("File");
    // This runs inside the EFrame constructor, before a subclass's own fields are initialised, so
    // an override must not rely on them. Its items come first, so Exit, Help and About always end
    // the menus.
    addUserItems (fileMenu);
    exitItem = addMenuItem (fileMenu, "Exit", KeyEvent.VK_E);
    toolsMenu = new Menu ("Tools");
    addUserItems (toolsMenu);
    helpItem = addMenuItem (toolsMenu, "Help", KeyEvent.VK_H);
    aboutItem = addMenuItem (toolsMenu, "About", KeyEvent.VK_A);
    menuBar.add (fileMenu);
    menuBar.add (toolsMenu);
    setMenuBar (menuBar);
    aboutDialog = new AboutDialog (this);
    addWindowListener (new WindowAdapter() {
      public void windowClosing (WindowEvent e) {
        shutDown();
      }
    });
  }

  /**
   * Called with each menu before EFrame adds its own items to it.
   */
  public void addUserItems (Menu menu) {}

  /**
   * Adds an item with a Ctrl shortcut; its events go to actionPerformed.
   */
  public MenuItem addMenuItem (Menu menu, String label, int key) {
    return addMenuItem (menu, label, key, false);
  }

  /**
   * Adds an item with a Ctrl, or with shift set a Ctrl+Shift, shortcut; its events go to
   * actionPerformed.
   */
  public MenuItem addMenuItem (Menu menu, String label, int key, boolean shift) {
    MenuItem item = new MenuItem (label, new MenuShortcut (key, shift));
    item.addActionListener (this);
    menu.add (item);
    return item;
  }

  public void actionPerformed (ActionEvent event) {
    // Sources are compared by identity. Items a subclass adds with addMenuItem also arrive here
    // and match none of these, so an override has to handle them.
    if (event.getSource() == exitItem) {
      shutDown();
    } else if (event.getSource() == helpItem) {
      showHelp();
    } else if (event.getSource() == aboutItem) {
      aboutDialog.open();
    }
  }

  /**
   * Puts the name and one button per label at the window's right side; button i, counted from
   * 1, calls buttonPressed(i).
   */
  public void addToolbar (String name, String[] labels) {
    // One column with as many rows as needed. The name label takes the first row and is as tall as
    // each button.
    Panel toolbar = new Panel (new GridLayout (0, 1));
    toolbar.add (new Label (name, Label.CENTER));
    for (int i = 0; i < labels.length; i++) {
      // A copy per pass, because the lambda needs an effectively final value. The buttons count
      // from 1, not 0.
      int number = i + 1;
      Button button = new Button (labels [i]);
      button.addActionListener (e -> buttonPressed (number));
      toolbar.add (button);
    }
    add (toolbar, BorderLayout.EAST);
  }

  /**
   * Called when toolbar button number button is pressed.
   */
  public void buttonPressed (int button) {}

  /**
   * Names the file the Help item shows.
   */
  public void setHelpDocument (String fileName) {
    helpDocument = fileName;
  }

  /**
   * Closes the window and ends the program.
   */
  public void shutDown () {
    dispose();
    // This ends every thread of the JVM, not just this window.
    System.exit (0);
  }

  private void showHelp () {
    String text;
    try {
      // The bytes are read in the platform's default charset. An unset helpDocument makes
      // Paths.get throw a NullPointerException, which the RuntimeException branch turns into the
      // message text.
      text = new String (Files.readAllBytes (Paths.get (helpDocument)));
    } catch (IOException | RuntimeException e) {
      text = "Help document " + helpDocument + " not readable: " + e;
    }
    Dialog help = new Dialog (this, "Help", true);
    TextArea area = new TextArea (text, 20, 70, TextArea.SCROLLBARS_VERTICAL_ONLY);
    area.setEditable (false);
    showModal (help, area);
    // showModal returns only once the modal dialog is hidden, so disposing here frees it after the
    // user closed it.
    help.dispose();
  }

  /**
   * Shows the content with an OK button below it until OK or the close box is pressed.
   */
  static void showModal (Dialog dialog, Component content) {
    // The About dialog is reused, so the earlier content and OK button are removed first rather
    // than stacked.
    dialog.removeAll();
    dialog.add (content, BorderLayout.CENTER);
    Button ok = new Button ("OK");
    ok.addActionListener (e -> dialog.setVisible (false));
    Panel buttons = new Panel();
    buttons.add (ok);
    dialog.add (buttons, BorderLayout.SOUTH);
    // For a reused dialog the close handler is added only on the first opening.
    if (dialog.getWindowListeners().length == 0) {
      dialog.addWindowListener (new WindowAdapter() {
        public void windowClosing (WindowEvent e) {
          dialog.setVisible (false);
        }
      });
    }
    dialog.pack();
    dialog.setLocationRelativeTo (dialog.getOwner());
    // For a modal dialog this blocks until OK or the close box hides it.
    dialog.setVisible (true);
  }

  /**
   * The About box: one label a line of text, and an OK button.
   */
  public static class AboutDialog extends Dialog {
    /**
     * Empty until set, so the About box then shows only the OK button.
     */
    public String[] text = new String [0];

    AboutDialog (Frame owner) {
      super (owner, "About", true);
    }

    void open () {
      Panel lines = new Panel (new GridLayout (0, 1));
      for (String line : text) {
        lines.add (new Label (line, Label.CENTER));
      }
      showModal (this, lines);
    }
  }
}
