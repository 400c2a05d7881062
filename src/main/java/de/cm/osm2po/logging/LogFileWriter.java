/*
 * Writes log messages at or above its own level to a UTF-8 file in the work directory, each line
 * starting with the level's tag and continuation lines indented to match. Without a configuration
 * no file is opened and every message is dropped.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the log to &lt;workDir&gt;/&lt;prefix&gt;_2po.log, a new file per run.
 */
public class LogFileWriter implements LogWriter {

	private int logLevel = Log.PROGRESS;
	private PrintWriter printWriter;

	@Override
	public LogWriter open(Config config, int id) {
		if (config != null) {
			// Read from log.<id>.level, default progress; an unknown name yields -1 and keeps the
			// current level.
			int logLevel = Log.translateLogLevel(config.getProperty("log." + id + ".level", "progress"));
			if (logLevel >= 0)
				setLogLevel(logLevel);
			File file = new File(config.getWorkDir(), config.getPrefix() + "_2po.log");
			try {
				// Opened without append, so an earlier log is overwritten; autoflush writes each
				// println at once.
				printWriter = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(file), StandardCharsets.UTF_8), true);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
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

	@Override
	public void log(String message, int logLevel) {
		if (logLevel < this.logLevel || null == printWriter)
			return;
		// The level indexes LEVEL_PREFIX_ARR, so it must be 0..10. "a\nb" at WARN gives "[WARN]
		// a" and then "b" after the blank prefix.
		printWriter.println((Log.LEVEL_PREFIX_ARR[logLevel] + message).replace("\n", "\n" + Log.LEVEL_PREFIX_ARR[0]));
	}

	@Override
	public void close() {
		// The maximum level makes later log calls return early.
		logLevel = Integer.MAX_VALUE;
		if (printWriter != null) {
			printWriter.close();
			printWriter = null;
		}
	}

}
