/*
 * Writes log messages to standard output, standard error or nowhere, and drops any message below
 * the current level. open() reads the target and the level from config keys built from the
 * writer's id. log() keeps a progress line that each new progress message overwrites in place
 * until a normal message ends it. close() silences the writer by raising the level.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;

import java.io.PrintStream;

/**
 * Simple console logger
 */
public class LogConsoleWriter implements LogWriter {

	/**
	 * Selectors for setPrintTo(); any value other than OUT or ERR, NULL included, leaves no
	 * stream, so log() prints nothing.
	 */
	public static final int NULL = 0;
	public static final int OUT = 1;
	public static final int ERR = 2;

	private int logLevel = Log.MESSAGE;
	private PrintStream printStream;

	/**
	 * True while a progress line is on screen without a newline; lastProgressMsgLen is that line's
	 * length, used to blank out leftover characters.
	 */
	private boolean isLastLogProgress;
	private int lastProgressMsgLen;

	/**
	 * 
	 * Connects to System.out by default.
	 * 
	 */
	public LogConsoleWriter() {
		setPrintTo(OUT);
	}

	@Override
	public LogWriter open(Config config, int id) {

		// The progress level is the default whenever open() is called, replacing the constructor's
		// message level.
		logLevel = Log.PROGRESS;

		if (config != null) {

			// Once this key exists, any value other than "out" or "err" (after trimming and
			// lowercasing) silences output.
			String strLogTo = config.getProperty("log." + id + ".to");
			if (strLogTo != null) {
				strLogTo = strLogTo.trim().toLowerCase();
				setPrintTo(NULL);
				if ("out".equals(strLogTo))
					setPrintTo(OUT);
				if ("err".equals(strLogTo))
					setPrintTo(ERR);
			}

			// A negative result from translateLogLevel counts as unknown and keeps the progress
			// default.
			int logLevel = Log.translateLogLevel(config.getProperty("log." + id + ".level", "progress"));
			if (logLevel >= 0)
				setLogLevel(logLevel);

		}

		return this;
	}

	@Override
	public LogWriter setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	public LogConsoleWriter setPrintTo(int printTo) {
		switch (printTo) {
			case OUT:
				printStream = System.out;
				break;
			case ERR:
				printStream = System.err;
				break;
			default:
				printStream = null;
				break;
		}
		return this;
	}

	@Override
	public void log(String message, int logLevel) {
		if (logLevel < this.logLevel)
			return;
		
		// Continuation lines of a multi-line message get the prefix at index 0, not the prefix of
		// the message's own level.
		String msg = (Log.LEVEL_PREFIX_ARR[logLevel] + message).replace("\n", "\n" + Log.LEVEL_PREFIX_ARR[0]);

		if (printStream != null) {
			// level 4 is progress output, which overwrites the current line
			if (Log.PROGRESS == logLevel) {
				// When the previous progress text was longer, for example 60 characters against a
				// new 45, the loop below prints 15 spaces to erase the old tail.
				msg = Utils.stringCropMid(msg, 80);
				isLastLogProgress = true;
				printStream.print("\r" + msg);
				
				int msgLen = msg.length();
				for (int i=msgLen; i < lastProgressMsgLen; i++) printStream.print(" ");
				lastProgressMsgLen = msgLen;
				
			} else {

				// A normal message first overwrites the pending progress line and pads it the same
				// way, then ends it with a newline so later output starts on a fresh line.
				if (isLastLogProgress) {
					isLastLogProgress = false;
					printStream.print("\r" + msg);
					int msgLen = msg.length();
					for (int i=msgLen; i < lastProgressMsgLen; i++) printStream.print(" ");
					lastProgressMsgLen = 0;
					printStream.println();
				} else {
					printStream.println(msg);
				}
			}
		}
	}

	@Override
	public void close() {
		// Every level below Integer.MAX_VALUE now fails the check in log(), so all later messages
		// are dropped.
		logLevel = Integer.MAX_VALUE;
	}

}
