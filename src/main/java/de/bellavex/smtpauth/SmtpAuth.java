package de.bellavex.smtpauth;

import de.bellavex.util.IniFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
* A standalone application providing SMTP authentication for those mail
* clients who support no POP authentication upon SMTP (and don't have
* to know about POP at all...)
* <p>
* Setup is done with the SmtpAuth.ini file which is created if no file
* exists.
*
*/
public class SmtpAuth implements Runnable {

	/**
	 * Name of this application
	 */
	public static final String NAME = "SmtpAuth";

	/**
	 * Title of this application
	 */
	public static final String TITLE = "SMTP Authenticating Proxy";

	/**
	 * Version of this application
	 */
	public static final String VERSION = "Version 0.5, 4 June 2003";

	/**
	 * Author of this application
	 */
	public static final String AUTHOR  = "Jon Example <jon@mail.example>";

	// -------------------------------------------- Service
	/**
	 * Standard SMTP port
	 */
	public static final int SMTP_PORT = 25;
	/**
	 * Standard POP port
	 */
	public static final int POP_PORT  = 110;

	/**
	 * To where to write the log output.
	 */
	public PrintWriter out;
	/**
	 * Cleared by run() on a missing ini file, no active servers or a shutdown request; while true
	 * the wait loop below keeps the workers alive.
	 */
	private boolean running;
	/**
	 * The thread executing run(), interrupted by shutDown() to cut its ten-second sleep short.
	 */
	private Thread  myThread;

	public String iniName;

	/**
	 * Constructs SmtpAuth but does not start the service. Debug output goes to System.out.
	 *
	 * @param args command line args: ini filename
	 */
	public SmtpAuth(String[] args) {
		this(null, args);
	}

	/**
	 * Constructs SmtpAuth but does not start the service.
	 *
	 * @param out debug output
	 * @param args command line args: ini filename
	 */
	public SmtpAuth(PrintWriter out, String[] args) {

		// With no writer given, log output goes to System.out; log() flushes after every line, so
		// nothing stays buffered.
		if( out == null ) out = new PrintWriter( new OutputStreamWriter(System.out) );
		this.out = out;

		log( NAME + " - " + TITLE );
		log( VERSION );
		log( AUTHOR );
		log( "This is free software, use or modify it at your own risk." );
		log( "Commercial USE is allowed but don't make a commercial PRODUCT from the sources!" );
		log( "" );

		// *** Get Ini file name and create if not existing **************************
		iniName = args.length > 0 ? args[0] : NAME + ".ini";
		// Without a first argument the file is SmtpAuth.ini in the working directory.
		File iniFile = new File( iniName );
		try {
			// An unreadable or missing ini file is replaced by the contents of example.ini; parent
			// directories are created first so the save can succeed.
			if( !iniFile.canRead() ) {
				File path = iniFile.getAbsoluteFile().getParentFile();
				if( path != null ) path.mkdirs();
				IniFile example = new IniFile( "example.ini" );
				example.save( iniName );
			}
			// Stored as a canonical path so later reads and the settings editor use the same
			// absolute file; on IOException the name stays as given.
			iniName  = iniFile.getCanonicalPath();
		}
		catch( IOException e ) {
			log(e);
			e.printStackTrace();
		}
	}


	/**
	 * Starts one worker thread per active server section and waits until shut down.
	 */
	public void run() {

		log("Starting...");
		running  = true;
		myThread = Thread.currentThread();

		Worker[] worker = null;
    IniFile  ini;
		
		try {
			// *** try to read ini file **************************************************
			ini = new IniFile( iniName );
		}
		catch (IOException e) {
			log(e);
			log("Stopped!");
			log("");
			running = false;
			return;
		}

		// *** parse ini file *************************************************************
		Enumeration en = ini.keys();
		// Sized to the number of ini sections, an upper bound on the workers that can be started.
		Vector vec = new Vector(ini.size());
		// gather all thread data
		int numThreads = 0;
		// One listening interface for all servers, defaulting to localhost.
		String lip = ini.get("Global", "interface", "localhost");
		while(en.hasMoreElements()) {
			String key = (String)en.nextElement();

			// Only sections named "Server <id>" describe a worker; the id is the text after the
			// 7-character prefix, e.g. "Server mail" gives "mail".
			if( !key.startsWith("Server ") ) continue;

			if( !ini.getBoolean(key, "active", true) ) continue;

			String id   = key.substring(7);
			int    lp   = ini.getInt(key, "listen-port", SMTP_PORT );
			String sh   = ini.get(key, "server");
			// A section without a server entry starts no worker, even when active.
			if( sh==null ) continue;
			int    sp   = ini.getInt(key, "port", SMTP_PORT);
			String ph   = ini.get(key, "pop-server");
			int    pp   = ini.getInt(key, "pop-port", POP_PORT );
			String user = ini.get(key, "user");
			String pasw = ini.get(key, "password");
			// The password is written back with the extra flag set, and the file is saved once all
			// workers have started.
			ini.put(key, "password", pasw, true);
			Worker t = new Worker(id, lip, lp,
																		sh, sp, ph, pp, user, pasw, out);
			t.start();
			vec.addElement(t);
			numThreads++;
			// Workers start 300 ms apart, so ten servers add three seconds to startup.
			try{ Thread.sleep(300);} catch( Exception e ) {}
		}

		// With no worker started there is nothing to wait for, so run() ends and running is false
		// again.
		if( numThreads == 0 ) { // no threads?
			log("\nNo valid setup found!");
			log("\nChange settings and restart!");
			log( "" );
			running = false;
			return;
		}

		// *** good to go ********************************************************************
		worker = new Worker[vec.size()];
		vec.copyInto(worker);
		vec = null;
		
		// *** now store the updated ini file
		try{ ini.save(); } catch( IOException e ) {}

		// *** wait ***************************************************************************
		while ( running ) {
			try {
				// The loop wakes every ten seconds or on interrupt to check running.
				Thread.sleep(10000);
			}
			catch (InterruptedException e) {}
		}

		// *** shutting down *****************************************************************
		log("Stopping all worker threads...");

		// *** request stops *****************************************************************
		for (int i = 0; i < worker.length; i++)
			worker[i].interrupt();

		// *** wait for worker threads to die *************************************************
		for (int i = 0; i < worker.length; i++)
			try{ worker[i].join(); } catch (InterruptedException e) {}

		log("Engine Stopped!");
		log("");
	}

	public void shutDown() {
		// Ignored unless run() is in its running state, so repeated calls log only once.
		if( running) {
			log( "Shutting down..." );
			running = false;
			myThread.interrupt();
		}
	}


	protected void log(Object msg) {
		out.println(msg);
		out.flush();
	}

	// *** Main ***************************************************************************
	/**
	 * Stand alone execution
	 *
	 * @param args command line arguments
	 */
	public static void main(String[] args) throws Exception {
		SmtpAuth      s = new SmtpAuth( args );
		Thread me = new Thread(s);
		me.start();
		System.out.println( "\nPress any key to exit!\n" );
		System.in.read();
		// Setting the flag before the interrupt makes the woken wait loop exit instead of sleeping
		// again.
		s.running = false;
		me.interrupt();
	}

}
