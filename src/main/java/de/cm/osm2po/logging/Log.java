package de.cm.osm2po.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * The log. It filters by its own level, then hands each message to all of its writers, which
 * filter by theirs. In stash mode messages are kept until stashFlush hands them to the writers
 * present then. Warnings, errors and fatals are counted.
 */
public class Log {

	public static final int DATA = 1;
	public static final int DEBUG = 3;
	public static final int PROGRESS = 4;
	public static final int NOTE = 5;
	public static final int INFO = 6;
	public static final int MESSAGE = 7;
	public static final int WARN = 8;
	public static final int ERROR = 9;
	public static final int FATAL = 10;

	/**
	 * Indexed by level; level 2 has a name but no constant.
	 */
	private static final String[] LEVEL_NAMES = {
			null, "data", "trace", "debug", "progress", "note", "info", "message", "warn", "error", "fatal"};

	/**
	 * Prefix per level; index 0 is the blank prefix of continuation lines.
	 */
	public static final String[] LEVEL_PREFIX_ARR = {
			"           ", "[DATA]     ", "[TRACE]    ", "[DEBUG]    ", "[PROGRESS] ", "[NOTE]     ",
			"[INFO]     ", "[MESSAGE]  ", "[WARN]     ", "[ERROR]    ", "[FATAL]    "};

	private final List<LogWriter> writers = new ArrayList<LogWriter>();
	private final List<Object[]> stash = new ArrayList<Object[]>();
	/**
	 * 0 lets every level through.
	 */
	private int logLevel = 0;
	private boolean logThread;
	private boolean stashMode;
	private int nWarns;
	private int nErrors;
	private int nFatals;

	/**
	 * A log without writers.
	 */
	public Log() {
	}

	public static Log empty() {
		return new Log();
	}

	public static Log stderr() {
		return stderr(MESSAGE);
	}

	public static Log stderr(int level) {
		Log log = new Log();
		// Without a level the console writer shows MESSAGE and above.
		log.addLogWriter(new LogConsoleWriter().setPrintTo(LogConsoleWriter.ERR).setLogLevel(level));
		return log;
	}

	/**
	 * @param name a level name (data .. fatal, any case) or a number 0 to 10
	 * @return the level or -1 if unknown
	 */
	public static int translateLogLevel(String name) {
		if (null == name) return -1;
		String s = name.trim().toLowerCase();
		// Starts at 1 to skip the null name.
		for (int i = 1; i < LEVEL_NAMES.length; i++) {
			if (LEVEL_NAMES[i].equals(s)) return i;
		}
		try {
			int level = Integer.parseInt(s);
			// 0 is reachable only as a number.
			return level >= 0 && level <= FATAL ? level : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return the throwable's text followed by at most maxDepth stack frames
	 */
	public static String translateError(Throwable t, int maxDepth) {
		StringBuilder sb = new StringBuilder(String.valueOf(t));
		StackTraceElement[] trace = t.getStackTrace();
		for (int i = 0; i < trace.length && i < maxDepth; i++) {
			sb.append("\n  at ").append(trace[i]);
		}
		return sb.toString();
	}

	public synchronized Log addLogWriter(LogWriter logWriter) {
		writers.add(logWriter);
		return this;
	}

	/**
	 * Closes every writer and removes it.
	 */
	public synchronized void closeAllWriters() {
		for (LogWriter writer : writers) {
			writer.close();
		}
		writers.clear();
	}

	public synchronized Log setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	public synchronized int getLogLevel() {
		return logLevel;
	}

	public synchronized void setLogThread(boolean logThread) {
		this.logThread = logThread;
	}

	public synchronized boolean isEnabled(int level) {
		// A level passes when it is not below logLevel.
		return level >= logLevel;
	}

	/**
	 * While on, messages are kept instead of written, unfiltered.
	 */
	public synchronized Log stashMode(boolean on) {
		stashMode = on;
		return this;
	}

	/**
	 * Hands the stashed messages to the current writers, filtered by the current level.
	 */
	public synchronized Log stashFlush() {
		for (Object[] entry : stash) {
			String msg = (String) entry[0];
			int level = (Integer) entry[1];
			// Uses the level at flush time, not at logging time; stash mode stays on.
			if (isEnabled(level)) write(msg, level);
		}
		stash.clear();
		return this;
	}

	public synchronized void log(String msg, int level, Throwable t) {
		// Counted before filtering and stashing, so hidden messages still count; any level above
		// FATAL counts as fatal.
		if (level >= WARN) {
			if (level == WARN) nWarns++;
			else if (level == ERROR) nErrors++;
			else nFatals++;
		}
		// The whole stack trace is written.
		if (t != null) msg = null == msg ? translateError(t, Integer.MAX_VALUE) : msg + "\n" + translateError(t, Integer.MAX_VALUE);
		// The name is of the thread that logs, also when the message is stashed and flushed later.
		if (logThread) msg = "[" + Thread.currentThread().getName() + "] " + msg;
		if (stashMode) {
			stash.add(new Object[]{msg, level});
		} else if (isEnabled(level)) {
			write(msg, level);
		}
	}

	/**
	 * Called only with the lock held.
	 */
	private void write(String msg, int level) {
		for (LogWriter writer : writers) {
			writer.log(msg, level);
		}
	}

	public void data(String msg) {
		log(msg, DATA, null);
	}

	public void debug(String msg) {
		log(msg, DEBUG, null);
	}

	public void progress(String msg) {
		log(msg, PROGRESS, null);
	}

	public void note(String msg) {
		log(msg, NOTE, null);
	}

	public void info(String msg) {
		log(msg, INFO, null);
	}

	public void message(String msg) {
		log(msg, MESSAGE, null);
	}

	public void warn(String msg) {
		log(msg, WARN, null);
	}

	public void error(String msg) {
		log(msg, ERROR, null);
	}

	public void error(Throwable t) {
		log(null, ERROR, t);
	}

	public void fatal(String msg) {
		log(msg, FATAL, null);
	}

	public void fatal(Throwable t) {
		log(null, FATAL, t);
	}

	public synchronized void logWarnCounters() {
		// Written at MESSAGE level, so it is not counted itself and is hidden above level 7.
		message(nWarns + " warnings, " + nErrors + " errors, " + nFatals + " fatals");
	}

	public synchronized void resetCounters() {
		nWarns = 0;
		nErrors = 0;
		nFatals = 0;
	}

}
