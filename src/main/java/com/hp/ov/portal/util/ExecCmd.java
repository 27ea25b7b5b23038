package com.hp.ov.portal.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
		String commandMsg = "Command = ";
		
		for (int i=0; i<cmdStringArray.length; i++) {
			commandMsg = commandMsg + cmdStringArray[i] + " ";
		}
		Logging.println(3, MOD, commandMsg);
		
		if (null != outStringBuffer) {
			// Cleared first so the buffer holds only this command's output, even when nothing is
			// read.
			outStringBuffer.delete(0, outStringBuffer.length());
		}
		Process process = Runtime.getRuntime().exec(cmdStringArray);
		// The command gets no input.
		process.getOutputStream().close();
		InputStream inStream = null;
		InputStreamReader inStreamReader = null;
		// Both pipes are read while the command runs, so a command that writes more than a pipe
		// holds does not block.
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		Thread outReader = drain(process.getInputStream(), outBytes);
		Thread errReader = drain(process.getErrorStream(), errBytes);
		
		// Interrupts are ignored and the wait retried, so this method always blocks until the
		// command exits and its output has been read.
		while (true) {
			try {
				Logging.println(3, MOD, "Waiting for command to return.");
				process.waitFor();
				outReader.join();
				errReader.join();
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
		inStream = new ByteArrayInputStream(outBytes.toByteArray());
		inStreamReader = new InputStreamReader(inStream);
		int charsRead = -1;
		char[] charBuff = new char[256];
		
		Logging.println(3, MOD, "Reading command's stdout.");
		// A single read of at most 256 characters; any further output is left unread.
		charsRead = inStreamReader.read(charBuff, 0, charBuff.length);
		
		// Stderr is read only when stdout yields nothing.
		if (charsRead <= 0) {
			Logging.println(3, MOD, "Reading command's stderr.");
			inStream = new ByteArrayInputStream(errBytes.toByteArray());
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

	/**
	 * Starts a thread that copies a stream into a buffer until the stream ends, then closes it.
	 */
	private static Thread drain(final InputStream in, final ByteArrayOutputStream out) {
		Thread thread = new Thread() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
					in.close();
				}
				catch (IOException e) {
				}
			}
		};
		thread.start();
		return thread;
	}
}
