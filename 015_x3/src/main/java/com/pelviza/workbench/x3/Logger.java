package com.pelviza.workbench.x3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Simple class to log messages into a file or the system console.
 */
public final class Logger {
	
	/*
	 * Debug options.
	 */
	// Log level.
	public static final String TRACE_DEBUG_LOG_LEVEL = "com.pelviza.workbench.x3/debug/logLevel";
	// Log file name.
	public static final String TRACE_DEBUG_LOG_FILE = "com.pelviza.workbench.x3/debug/logFile";
	// Enable or disable logging to console.
	public static final String TRACE_DEBUG_CONSOLE = "com.pelviza.workbench.x3/debug/console";

	/* 
	 * Log levels. By default if a log level is included (any value != 0) then INFO level is entered.
	 */
	/** No logging. */
	public static final int NONE = 0;
	/** Information level. */
	public static final int INFO = 1;
	
	private static PrintStream logStream = System.out; // Default log to system console
	private static int logLevel = NONE;                // Default log is not enabled
	
	// This initializes logging on class creation.
	static {
		// Runs when the class is first loaded, so X3Plugin.getDefault() must already return the
		// plug-in, because initilize calls isDebugging() on it without a null check.
		initilize();
	}
	
	/**
	 * Initializes the logger. Basically check debug options to see 
	 * if either logging to the system console or a file is requested.
	 */
	public static void initilize() {
		// If not in debug, then don't initialize logging.
		if (!X3Plugin.getDefault().isDebugging())
			return;
		String logFile = null;

		// A missing option gives null, and Integer.parseInt throws NumberFormatException for null
		// or non-numeric text, so the level stays at NONE.
		final String levelString = Platform.getDebugOption(Logger.TRACE_DEBUG_LOG_LEVEL);
		try {
			logLevel = Integer.parseInt(levelString);
		} catch (NumberFormatException e) {
			// will leave at default value NONE
		}
		// A negative level passes this check, but isLogEnabled still reports false because it
		// requires a level above NONE.
		if (logLevel == NONE)
			return;
		// Check whether console output is requested.
		final String consoleOutput = Platform.getDebugOption(Logger.TRACE_DEBUG_CONSOLE);
		boolean useConsole = true;
		try {
			// Boolean.parseBoolean never throws. It yields false for null or for any text other
			// than "true" in any case, so an absent console option selects file logging.
			useConsole = Boolean.parseBoolean(consoleOutput);
		} catch (Exception e) {
			// will stay as true
		}
		if (useConsole) {
			logStream = System.out;
			return;
		}
		logFile = Platform.getDebugOption(Logger.TRACE_DEBUG_LOG_FILE);
		// If no log file is given, then get default log file (user.dir/com.pelviza.workbench.x3.log)
		if (logFile == null || logFile.length() == 0)
			logFile = System.getProperty("user.dir") + File.separator + "com.pelviza.workbench.x3" + ".log"; //$NON-NLS-1$ //$NON-NLS-2$
		// Open the requested stream, which defaults to System.err if file stream couldn't be opened.
		try {
			// True for append.
			logStream = new PrintStream(new FileOutputStream(logFile, true));
		} catch (final Exception ex) {
			// Falls back to stderr so the session header and later messages still go somewhere
			// when the file cannot be opened.
			logStream = System.err;
			logStream.println("Exception when opening log file -- logging to stderr!");
			ex.printStackTrace(logStream);
		}
		// Log session start in the file.
		if (isLogEnabled()) {
			logStream.println("!SESSION " + getDate(new Date()) + " -----------------------------------------------");
			logStream.println();
		}
	}

	/**
	 * Reports whether logging is enabled. Requires both that plug-in debugging
	 * is enabled and that our tracing is enabled.
	 * 
	 * @return True if logging enabled, false otherwise.
	 */
	public final static boolean isLogEnabled() {
		if (X3Plugin.getDefault().isDebugging() && logLevel > NONE && logStream != null)
			return true;
		else
			return false;
	}
	
	/**
	 * log the specified message
	 */
	public final static void log(final String message) {
		if (isLogEnabled()) {	
			// Get the information of the calling method:
			// the line that called the log method,
			// the class, and the method.
			final StackTraceElement callingMethodInfo = new Throwable().getStackTrace()[1];
			// Frame 0 of the new Throwable is log itself, so frame 1 is its caller. Calling log
			// through another helper would report that helper instead.
			final int iline = callingMethodInfo.getLineNumber();
			String className  = callingMethodInfo.getClassName();
			final String methodName = callingMethodInfo.getMethodName();
			// Keeps only the simple class name, so "com.pelviza.workbench.x3.core.X3CmdParser"
			// becomes "X3CmdParser". A name without dots gives lastIndexOf -1 and is kept whole.
			className = className.substring(className.lastIndexOf('.') + 1);
			
			logStream.println(className + '.' + methodName + ':' + iline + ": " + message);
			logStream.flush(); //make sure we always see it
		}
	}
	
	/**
	 * Logs an exception to the log file, and optionally to the default log.
	 * 
	 * @param ex Throwable exception
	 */
	public final static void logException(final Throwable ex) {
		logException(ex, false);
	}

	/**
	 * Logs an exception to the log file, and optionally to the default log.
	 * 
	 * @param ex Throwable exception.
	 * @param alsoDefaultLog True to also log into the default log.
	 */
	public final static void logException(final Throwable ex, boolean alsoDefaultLog) {
		// Do additional work
		if (alsoDefaultLog) {
			if (X3Plugin.getDefault() != null)
				// note status 4 is ERROR
				X3Plugin.getDefault().getLog()
					.log(new Status(4, "com.pelviza.workbench.x3", 0, ex.getMessage(), ex));
			else
				ex.printStackTrace();		
		}

		if (isLogEnabled()) {
			// Get the information of the calling method:
			// the line that called the log method,
			// the class, and the method.
			final StackTraceElement[] trace = new Throwable().getStackTrace();
			int frame = 1;
			while (frame < trace.length - 1 && trace[frame].getClassName().equals(Logger.class.getName()))
				frame++;
			final StackTraceElement callingMethodInfo = trace[frame];
			// Frames inside Logger, such as the one-argument overload, are skipped so the
			// reported frame is the code that called the logger.
			final int iline = callingMethodInfo.getLineNumber();
			String className  = callingMethodInfo.getClassName();
			final String methodName = callingMethodInfo.getMethodName();
			className = className.substring(className.lastIndexOf('.') + 1);
			PrintStream tmpStream = System.err;   //default to stderr
			if (logStream != null)
				tmpStream = logStream;
			
			tmpStream.println();
			tmpStream.println("!EXCEPTION " + getDate(new Date()));
			tmpStream.println(className + '.' + methodName + ':' + iline + ' ' + ex);
			ex.printStackTrace(tmpStream);
			tmpStream.println();
		}
	}
	
	/**
	 * Simple date formatter
	 * 
	 * @param date
	 * @return String
	 */
	private static String getDate(Date date) {
		final java.util.Calendar c = Calendar.getInstance();
		c.setTime(date);
		final StringBuffer sb = new StringBuffer();
		appendPaddedInt(c.get(Calendar.YEAR), 4, sb).append('-');
		// Calendar months count from zero, so January is 0 and needs the +1.
		appendPaddedInt(c.get(Calendar.MONTH) + 1, 2, sb).append('-');
		appendPaddedInt(c.get(Calendar.DATE), 2, sb).append(' ');
		appendPaddedInt(c.get(Calendar.HOUR_OF_DAY), 2, sb).append(':');
		appendPaddedInt(c.get(Calendar.MINUTE), 2, sb).append(':');
		appendPaddedInt(c.get(Calendar.SECOND), 2, sb).append('.');
		appendPaddedInt(c.get(Calendar.MILLISECOND), 3, sb);
		return sb.toString();
    }

	/**
	 * Appends value left-padded with zeros to pad digits. A value already that wide is appended
	 * unchanged. With pad 3, 7 gives "007", 45 gives "045" and 1234 gives "1234".
	 */
	private static StringBuffer appendPaddedInt(int value, int pad, StringBuffer buffer) {
		pad--;
		if (pad == 0)
			return buffer.append(Integer.toString(value));
		int pow = (int) Math.pow(10, pad);
		if (value >= pow) {
			return buffer.append(Integer.toString(value));
		}
		while (pow > value) {
			// Stopping at pow 1 keeps zero from getting an extra digit, so value 0 with pad 2
			// gives "00" and not "000".
			if (pow > 1)
				buffer.append('0');
			else
				break;
			pow /= 10;
		}
		buffer.append(value);
		return buffer;
	}	
	
}
