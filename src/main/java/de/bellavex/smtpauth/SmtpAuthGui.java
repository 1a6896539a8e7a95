/*
 * Hosts the SMTP authentication engine in an AWT frame whose console pane receives all engine log
 * output. The constructor builds the toolbar, about text and console, then calls startUp, which
 * creates a SmtpAuth engine writing to the console's PrintWriter and runs it on its own thread.
 * Toolbar buttons and menu items all funnel into buttonPressed, where Restart stops that thread
 * and starts a fresh engine and Settings opens the ini file in an external editor. Exit and
 * Restart both go through shutDownEngine so the engine thread has ended before anything else
 * happens.
 */
package de.bellavex.smtpauth;

import de.bellavex.awtutil.ConsolePane;
import de.bellavex.epocutil.EFrame;
import de.bellavex.epocutil.EpocUtil;

import java.awt.BorderLayout;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class SmtpAuthGui extends EFrame {

  public PrintWriter  out;
  public ConsolePane  console;
  public SmtpAuth     engine;
  public Thread       thread;
  public String[]     args;

  public MenuItem   resetItem;
  public MenuItem   saveItem;
  public MenuItem   settingsItem;

  public MenuItem   toolBar4;
  public MenuItem   toolBar5;
  public MenuItem   toolBar6;


  public SmtpAuthGui( String[] args ) {
    super( SmtpAuth.TITLE );

    // The order matches the numbers handled in buttonPressed: Exit 1, Restart 2, Settings 3, then
    // the debug-only 4 to 6.
    String[] buttons = EpocUtil.isDebug() ? new String[]{ "Exit", "Restart", "Settings", "4", "5", "6" }
                                          : new String[]{ "Exit", "Restart", "Settings" };
    addToolbar( SmtpAuth.NAME, buttons );

    aboutDialog.text = new String[]{
      "--" + SmtpAuth.TITLE + "--",
      "Allows your mail client to use SMTP",
      "servers which require authentication",
      "with user id and password.",
      SmtpAuth.VERSION,
      SmtpAuth.AUTHOR
    };
    aboutDialog.setTitle("About " + SmtpAuth.NAME );

    setHelpDocument( "readme.txt" );

    console = new ConsolePane(100);
    add( console, BorderLayout.CENTER );
    // The console writer must exist before startUp, because the engine is built with it and logs
    // its banner while being constructed.
    out = console.getPrintWriter();

    setVisible(true);
    show();
    // Set before startUp, which passes args on to the engine as its ini file name.
    this.args  = args;

    startUp();
  }


  public void addUserItems( Menu menu ) {
    if( menu == fileMenu ) {
      resetItem = addMenuItem( menu, "Reset", KeyEvent.VK_R );
      saveItem  = addMenuItem( menu, "Save Screen", KeyEvent.VK_S, true );
      menu.addSeparator();
    } else if( menu == toolsMenu ) {
      settingsItem  = addMenuItem( menu, "Settings", KeyEvent.VK_S );

      if( EpocUtil.isDebug() ) {
        toolBar4 = addMenuItem( menu, "4", KeyEvent.VK_4 );
        toolBar5 = addMenuItem( menu, "5", KeyEvent.VK_5 );
        toolBar6 = addMenuItem( menu, "6", KeyEvent.VK_6 );
      }
      menu.addSeparator();
    }
  }


  /**
   * Menu items reuse the toolbar numbers, so Reset behaves exactly like Restart (2) and Settings
   * like button 3.
   */
  public void actionPerformed( ActionEvent event ) {
    if( event.getSource() == resetItem )
      buttonPressed( 2 );
    else if( event.getSource() == settingsItem )
      buttonPressed( 3 );
    else if( event.getSource() == saveItem )
      saveConsole();
    else if( event.getSource() == toolBar4 )
      buttonPressed( 4 );
    else if( event.getSource() == toolBar5 )
      buttonPressed( 5 );
    else if( event.getSource() == toolBar6 )
      buttonPressed( 6 );
    else
      super.actionPerformed( event );
  }


  public void buttonPressed( int button ) {
    super.buttonPressed( button );
    switch( button ) {
      case 1: shutDown();
              break;
      // The old engine thread is joined before a new engine is made; its run has interrupted and
      // joined its workers by then, and the new engine rereads the ini file from scratch.
      case 2: shutDownEngine();
              startUp();
              break;
      case 3: settings();
              break;
      case 4: try {
              int threadId = EpocUtil.startApp( "Word", null, null, 0 );
              out.println( "ThreadId: " + threadId );
            } catch( Exception e ) {
              out.println( e );
              e.printStackTrace();
            }
            break;
      case 5: try {
              int threadId = EpocUtil.startApp( "OPL", null, "RC:\\System\\Opl\\TaskList.opo", 0 );
              out.println( "ThreadId: " + threadId );
            } catch( Exception e ) {
              out.println( e );
              e.printStackTrace();
            }
            break;
      case 6: int eventHandle = EpocUtil.windowGroupByName( 0, "Jotter\0*" );
              int err = EpocUtil.foregroundWindowGroup( eventHandle );
              out.println( "foreground( \"Jotter\\0*\" ): err = " + err );
              if( err != 0 )
                out.println( "reason = " + EpocUtil.reason );
              break;
      default: break;
    }
  }


  public void startUp() {
    engine = new SmtpAuth( out, args );
    thread = new Thread( engine );
    thread.start();
  }


  /**
   * If the engine never reached its wait loop, for example with no valid server section, shutDown
   * does nothing and the already finished thread lets join return at once; any exception is
   * ignored.
   */
  public void shutDownEngine() {
    try {
      engine.shutDown();
      thread.join();
    } catch( Exception e ) {
    }
  }


  public void shutDown() {
    shutDownEngine();
    super.shutDown();
  }


  public void saveConsole() {
    try {
      // Always the same file in the user's home directory, so each dump overwrites the previous
      // one.
      File file = new File( System.getProperty("user.home"), SmtpAuth.NAME + "Console.txt" );
      PrintWriter pw = new PrintWriter( new FileWriter( file ) );

      String[] contents = console.getContents();
      for( int i = 0; i < contents.length; i++ ) {
        pw.println( contents[ i ] );
      }
      pw.close();

      out.println( "Console dumped to " + file.getCanonicalPath() );
    } catch (Exception e  ) {
      out.println( e );
    }
  }
  

  public void settings() {
    // Runs on its own thread because waitThread blocks until the editor ends, which would
    // otherwise freeze the AWT event thread. Edits take effect only after Restart, since the
    // engine reads the ini file when its run starts.
    new Thread() {
      public void run() {
        try {
          out.println( "starting Editor " + engine.iniName );
          int threadId = EpocUtil.startApp( "Editor", engine.iniName );
          if( EpocUtil.isDebug() ) out.println( "waiting for thread " + threadId );
          long start = System.currentTimeMillis();
          int  err   = EpocUtil.waitThread( threadId );
          long stop  = System.currentTimeMillis();

          if( 0 == err ) {
           if( EpocUtil.isDebug() ) out.println( "switching " + SmtpAuth.NAME + " to foreground after " + (stop-start) + " ms" );
           err = EpocUtil.foreground();
          }
          if( 0 != err )
            out.println( "error " + err );
        } catch( IOException e ) {
          out.println( e );
        }
        EpocUtil.cleanup();
      }
    }.start();
  }


  public static void main( String[] args ) throws Exception {
    // When the lookup finds an existing window group (handle other than -1), that group is brought
    // to the foreground and this process exits instead of opening a second frame.
    if( EpocUtil.isEpoc() ) {
      int eventHandle = EpocUtil.windowGroup( EpocUtil.windowGroup() );
      if( eventHandle != -1 ) {
        EpocUtil.foregroundWindowGroup( eventHandle );
        EpocUtil.cleanup();
        System.exit( 0 );
      }
    }
    EFrame.defaultSizeTag = 1;
    new SmtpAuthGui( args );
  }

}
