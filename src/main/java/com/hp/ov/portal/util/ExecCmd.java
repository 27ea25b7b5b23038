package com.hp.ov.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ExecCmd {
	static final String MOD = "ExecCmd";

// for test/debug
	public static void main (String [] args) {
		new ExecCmd();
		
		try {
			executeCmd(new String[] { "/tmp/exitwith/exitwith", "2" }, null);
		}
		catch (IOException e) {
			System.out.println("executeCmd exception: " + e);
		}
	}
	
	/**
	 * executeCmd -- execute a system level command using java.lang.Process.
	 *
	 * cmdStringArray is a String array of the command to be run.
	 * outStringBuffer is a StringBuffer supplied by the caller or null if no StringBuffer is desired.
	 * executeCmd() always waits for the command to exit. If outStringBuffer != null then up to 256
	 * characters of the command's stdout (or stderr if stdout is empty), without the last character read,
	 * will be written to outStringBuffer. The command's exit value is returned, or -1 if it could not be obtained.
	 */
	 
	public static int executeCmd(String [] cmdStringArray, StringBuffer outStringBuffer) throws IOException {
		String tmpString = "Command = ";
		
		for (int i=0; i<cmdStringArray.length; i++) {
			tmpString = tmpString + cmdStringArray[i] + " ";
		}
		Logging.println(3, MOD, tmpString);
		
		if (null != outStringBuffer) {
			// Cleared first so the buffer holds only this command's output, even when nothing is
			// read.
			outStringBuffer.delete(0, outStringBuffer.length());
		}
		Runtime runTime = (Runtime.getRuntime());
		Process process = null;
		
		process = runTime.exec(cmdStringArray);
		InputStream inStream = null;
		InputStreamReader inStreamReader = null;
		
		// Interrupts are ignored and the wait retried, so this method always blocks until the
		// command exits.
		while (true) {
			try {
				Logging.println(3, MOD, "Waiting for command to return.");
				process.waitFor();
				break;
			}
			catch (InterruptedException e) {
			}
		}
		
		int exitValue = 0;
		
		try {
			exitValue = process.exitValue();
		}
		catch (IllegalThreadStateException e) {
			Logging.println(1, MOD, "Command exitValue = " + exitValue + " Exception: " + e);
			// Returns -1 only when the exit value cannot be read after the wait.
			return -1;
		}
		
		Logging.println(3, MOD, "Command exitValue = " + exitValue);
		
		if (null == outStringBuffer) {
			return exitValue;
		}
		inStream = process.getInputStream();
		inStreamReader = new InputStreamReader(inStream);
		int charsRead = -1;
		char[] charBuff = new char[256];
		
		Logging.println(3, MOD, "Reading command's stdout.");
		// A single read of at most 256 characters; any further output is left unread.
		charsRead = inStreamReader.read(charBuff, 0, charBuff.length);
		
		// Stderr is read only when stdout yields nothing.
		if (charsRead <= 0) {
			Logging.println(3, MOD, "Reading command's stderr.");
			inStream = process.getErrorStream();
			inStreamReader = new InputStreamReader(inStream);
			charsRead = inStreamReader.read(charBuff, 0, charBuff.length);
		}
		
		if (charsRead > 0) {
			// The last character read is dropped, e.g. "ok\n" gives "ok".
			outStringBuffer.append(charBuff, 0, charsRead - 1);
			Logging.println(3, MOD, "outStringBuffer = \"" + outStringBuffer.toString() + "\"");
		}
		return exitValue;
	}
}
