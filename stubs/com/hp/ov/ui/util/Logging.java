/*
 * Stand-in for the maker's logging library, which no package registry serves:
 * a small working logger written for this project from its callers.
 * Each entry starts a line as "<level name> <source> <thread> <yyyy.MM.dd.HH:mm:ss:SSS> <message>",
 * the form modules/logtracereport/LogTraceReport reads back. The trace file gets every entry at an
 * active level, the log file the levels 0 and 1 as well. Before init, entries go to stdout.
 */
package com.hp.ov.ui.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {
	/** Level names; none is a prefix of another. */
	private static final String[] LEVEL_NAMES = {"ALWAYS", "ERROR", "WARNING", "INFO", "DEBUG", "DETAIL"};

	private static int traceLevel = 1;
	private static String traceLevelString = LEVEL_NAMES[1];
	private static long maxFileSize = 0;
	private static boolean initialized = false;
	private static boolean echo = true;
	private static String logFilePath = null;
	private static String traceFilePath = null;
	private static ILoggingLevel loggingLevel = null;

	public static synchronized void init(int level, String logFile, String traceFile, boolean echoToStdout, ILoggingLevel levelCheck) {
		init(level, logFile, traceFile, echoToStdout);
		loggingLevel = levelCheck;
	}

	public static synchronized void init(int level, String logFile, String traceFile, boolean echoToStdout) {
		try {
			new FileOutputStream(logFile, true).close();
			new FileOutputStream(traceFile, true).close();
		} catch (IOException e) {
			System.out.println("Logging: cannot open " + logFile + " or " + traceFile + ": " + e);
			return;
		}
		traceLevel = level;
		traceLevelString = traceLevelToString(level);
		logFilePath = logFile;
		traceFilePath = traceFile;
		echo = echoToStdout;
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static String getLogFilePath() {
		return logFilePath;
	}

	public static String getTraceFilePath() {
		return traceFilePath;
	}

	public static int getTraceLevel() {
		return traceLevel;
	}

	/** Changes the live level only; the level string stays, see getTraceLevelString. */
	public static void setTraceLevel(int level) {
		traceLevel = level;
	}

	public static String getTraceLevelString() {
		return traceLevelString;
	}

	public static void setTraceLevelString(String s) {
		traceLevelString = s;
	}

	public static void setMaxFileSize(long size) {
		maxFileSize = size;
	}

	public static long getMaxFileSize() {
		return maxFileSize;
	}

	public static String traceLevelToString(int level) {
		if (level >= 0 && level < LEVEL_NAMES.length)
			return LEVEL_NAMES[level];
		return Integer.toString(level);
	}

	/** Reads a level name or its number; throws NumberFormatException for anything else. */
	public static int stringToTraceLevel(String s) throws NumberFormatException {
		if (s == null)
			throw new NumberFormatException("null trace level");
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			if (LEVEL_NAMES[i].equalsIgnoreCase(s.trim()))
				return i;
		}
		return Integer.parseInt(s.trim());
	}

	public static boolean atLevel(int level) {
		if (loggingLevel != null)
			return loggingLevel.atLevel(level);
		return traceLevel >= level;
	}

	public static void assertCondition(boolean condition) {
		if (!condition)
			printStack(1, "Logging", "assertion failed", new IllegalStateException("assertion failed"));
	}

	public static void printStack(int level, String source, String msg, Throwable t) {
		if (!atLevel(level))
			return;
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		println(level, source, msg + "\n" + sw);
	}

	public static void println(int level, String source, String msg) {
		if (!atLevel(level))
			return;
		String entry = traceLevelToString(level) + " " + source + " "
			+ Thread.currentThread().getName().replace(' ', '_') + " "
			+ new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss:SSS").format(new Date()) + " " + msg;
		synchronized (Logging.class) {
			if (!initialized || echo)
				System.out.println(entry);
			if (!initialized)
				return;
			write(traceFilePath, entry);
			if (level <= 1)
				write(logFilePath, entry);
		}
	}

	/** Appends an entry; a file past the maximum size is first moved to <file>.old. */
	private static void write(String path, String entry) {
		File file = new File(path);
		if (maxFileSize > 0 && file.length() > maxFileSize) {
			File old = new File(path + ".old");
			old.delete();
			file.renameTo(old);
		}
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			w.write(entry);
			w.write('\n');
			w.close();
		} catch (IOException e) {
			System.out.println(entry);
		}
	}
}
