package com.velsavia.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Writes information to a log file.
 */
public class Log
{
	private static final boolean DEBUG = false;

	private static final String LOG_EXTENSION = ".log"; // the extension for all log files

	/**
	 * Message prepended to the message in a stack trace.
	 */
	private static final String EXCEPTION_MESSAGE = "Exception: ";

	/**
	 * These fields are static and shared by every Log. The folder is fixed by the first Log
	 * created, and defaults to user.dir or ".".
	 */
	private static File loggingDir = null; // (default) log directory, use user.dir if not set
	private static boolean alwaysFlush    = false;    // don't necessarily flush each write to the log file. Setting this to false increases speed.

	private RandomAccessFile out;             // the output stream
	private String           logFilename;     // the full path name to the logfile
	private boolean          logging;         // true if logging has been enabled
	private boolean          enabled;   // can be set false to disable event logging for efficiency
	private Log              alsoLogTo  = null;

	/**
	 * Creates a new Log object with a given file name. Note this does not create the file itself: the file is created when logging is started. If the given filename does not have the correct extension, it is appended.
	 * @param filename the name of the log file to be created. Filenames are path-separator delimited.
	 */
	public Log(String filename)
	{
		if (loggingDir == null)
			Log.loggingDir = new File(System.getProperty("user.dir", "."));

		// check that the file name has an appropriate extension
		if (!filename.endsWith(Log.LOG_EXTENSION))
			filename += Log.LOG_EXTENSION;

		File logFile = new File(Log.loggingDir, filename); // resolve full path for the file
		try
		{
			this.logFilename = logFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			this.logFilename = logFile.getPath();
		}

		// Logging happens only if the log file already exists. Otherwise every write is dropped
		// until startLogging() is called.
		if (this.logFileExists())
			this.enabled = true;
		else
			// no log file exists, so disable logging
			this.disableLogging();
	}

	/**
	 * Forces the log to be flushed to disc for each write.
	 * Note that setting this to false improves performance but risks data loss if the program crashes.
	 */
	public static void setAlwaysFlush(final boolean flush)
	{
		Log.alwaysFlush = flush;
	}

	/**
	 * Gets the always flush flag.
	 * @see #setAlwaysFlush
	 */
	public static boolean getAlwaysFlush()
	{
		return Log.alwaysFlush;
	}

	/**
	 * Finishes logging.
	 */
	public void end()
	{
		this.stopLogging();
	}

	/**
	 * Writes a message to the log file
	 * @param str the message to be written.
	 */
	public synchronized void write(String str)
	{
		this.writeMessage(str);
	}

	/**
	 * Records information about a thrown exception in the log.
	 * @param t the Exception to be logged.
	 * @see #write(Throwable t)
	 */
	public synchronized void write(Exception t)
	{
		this.logThrowable(t);
	}

	/**
	 * Records information about a thrown Throwable in the log.
	 * @param t the Throwable to be logged.
	 * @see #write(Exception t)
	 */
	public synchronized void write(Throwable t)
	{
		this.logThrowable(t);
	}

	/**
	 * Writes a preceding message and then records information about a thrown Throwable in the log.
	 * @param t   the Throwable to be logged.
	 * @param str the message to be written.
	 * @see #write(Exception t)
	 */
	public synchronized void write(Throwable t, String str)
	{
		this.write(str);
		this.logThrowable(t);
	}

	/**
	 * Gets whether this Log is actually logging to its own file.
	 */
	public boolean getLogging()
	{
		return this.logging;
	}

	/**
	 * Gets the Log that this Log is also writing, if any.
	 * @return null if no such Log, else the Log.
	 */
	public Log getAlsoLogTo()
	{
		return this.alsoLogTo;
	}

	/**
	 * Sets another log that this Log is also writing.
	 */
	public void setAlsoLogTo(Log log)
	{
		this.alsoLogTo = log;
	}

	/**
	 * Starts logging.
	 */
	public void startLogging()
	{
		this.enableLogging();
	}

	/**
	 * Stops logging.
	 */
	public void stopLogging()
	{
		this.disableLogging();
	}

	/**
	 * Flushes the log.
	 */
	public void flush()
	{
		this.forceWrite();
	}

	/**
	 * Checks for the existence of the log file on disc.
	 * @return true if the file exists, else false.
	 */
	public boolean logFileExists()
	{
		File logFile = new File(this.logFilename);
		return logFile.exists();
	}

	/**
	 * Indicates whether the log file exists and has any data in it.
	 * @return true if the log file exists and is not empty, else false.
	 */
	public boolean logFileHasContent()
	{
		boolean result = false;
		// A file holding a single byte counts as empty.
		if (this.logFileExists())
			result = new File(this.logFilename).length() > 1;

		return result;
	}

	/**
	 * Resets the log file. The log file is deleted. Note that logging will be switched off while this method is executing.
	 */
	public void reset()
	{
		if (this.logFileHasContent())
		{
			// The enabled state is remembered so that logging can be restarted. Reopening the file
			// creates it again as an empty file.
			boolean wasEnabled = this.enabled;
			this.disableLogging();

			// erase the file
			File oldFile = new File(this.logFilename);
			oldFile.delete();

			if (wasEnabled)
				this.enableLogging();
		}
	}

	/**
	 * Writes a message to the log, adding the current date and time at the beginning of each log entry.
	 * @param message the message to be written.
	 */
	private void writeMessage(String message)
	{
		if (this.enabled)
		{
			// The file is opened lazily, on the first write.
			if (!this.logging)
				this.enableLogging();

			// A message still goes to alsoLogTo when this Log's own file could not be opened.
			if (this.logging || (this.alsoLogTo != null))
				this.writeData(message);

			if (Log.alwaysFlush)
				this.forceWrite();
		}
	}

	/**
	 * Writes a message and the current date and time to the log.
	 * @param message the message to be written.
	 */
	private void writeData(String message)
	{

		// get the formattedTime
		TimeZone timeZone = TimeZone.getTimeZone("GMT");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		formatter.setTimeZone(timeZone);
		Date date = new Date();
		StringBuffer text = new StringBuffer(formatter.format(date));
		text.append(": ");
		text.append(message);
		text.append(System.getProperty("line.separator"));
		if (this.logging)
			this.output(text.toString());

		// The chained Log receives the text with its timestamp already added, and then adds its
		// own timestamp in front.
		if (this.alsoLogTo != null)
			this.alsoLogTo.write(text.toString());
	}

	/**
	 * Forces a write operation to the log file on disc.
	 * This is achieved by closing and re-opening the file.
	 */
	private void forceWrite()
	{
		// Closing the file pushes its data to disc. Reopening it seeks to the end, so later writes
		// keep appending.
		if (this.enabled && this.logging)
		{
			try
			{
				this.out.close();
				this.openLog(); // re-open log
			}
			catch (Exception ex)
			{
				System.err.println(Log.EXCEPTION_MESSAGE + ex);
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Turns on logging for this object (if the underlying log file cannot be accessed, the error is reported and logging stays off).
	 */
	private void enableLogging()
	{
		if (!this.logging)
		{
			try
			{
				this.openLog();
				// These flags are set only after openLog() succeeds. The blank line separates this
				// session from earlier ones in the same file.
				this.logging = true;
				this.enabled = true;
				this.output(System.getProperty("line.separator"));
			}
			catch (IOException ex)
			{
				System.err.println(Log.EXCEPTION_MESSAGE + ex);
				ex.printStackTrace();
			}

			// check for failure
			if (!this.logging)
			{
				// close the out stream just in case
				try
				{
					this.out.close();
				}
				catch (Exception ex)
				{
				}

			}
		}
	}

	/**
	 * Stops logging for this object.
	 */
	private void disableLogging()
	{
		if (this.logging)
		{
			// This is written while logging is still true, so it reaches the file before the file
			// is closed.
			writeMessage("Ended logging");
			try
			{
				this.out.close();
			}
			catch (IOException ex)
			{
				System.err.println(Log.EXCEPTION_MESSAGE + ex);
				ex.printStackTrace();
			}

			this.logging = false;
		}

		// Enabled is cleared even when the file was never opened, so writes are ignored until
		// startLogging().
		this.enabled = false;
	}

	/**
	 * Opens the log file, ready for writing.
	 */
	private void openLog()
			throws FileNotFoundException,
			IOException
	{
		File logFile = new File(this.logFilename);
		// if the file doesn't exist, it is still created.
		this.out = new RandomAccessFile(logFile, "rw");
		// Seeking to the end means existing content is kept and new data is appended.
		this.out.seek(this.out.length()); // move to end of file - append data
	}

	/**
	 * Writes a <code>String</code> to the log file.
	 * @param str the <code>String</code> to be written
	 */
	private void output(String str)
	{
		try
		{
			// getBytes() uses the platform's default charset.
			this.out.write(str.getBytes());
		}
		catch (IOException ex)
		{
			System.err.println(Log.EXCEPTION_MESSAGE + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Records information about a thrown Throwable in the log.
	 * @param t the Throwable to be logged.
	 */
	private void logThrowable(Throwable t)
	{
		// A null Throwable is ignored.
		if (t != null)
		{
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			t.printStackTrace(writer);
			// Each stack-trace line becomes its own timestamped entry. Blank lines are dropped
			// because StringTokenizer skips empty tokens.
			StringTokenizer tokenizer = new StringTokenizer(stringWriter.toString(), "\r\n");
			while (tokenizer.hasMoreTokens())
				this.write(tokenizer.nextToken());

			writer.close();
		}
	}
} // End of Log class
