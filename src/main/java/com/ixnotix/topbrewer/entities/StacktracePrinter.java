/*
 * Turns a stored Throwable into the text printStackTrace would print, by writing that text into an
 * in-memory stream and decoding the bytes, and appends it to toString. DebuggerException is a
 * plain unchecked exception whose constructors only pass their arguments on to RuntimeException.
 */
package com.ixnotix.topbrewer.entities;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class StacktracePrinter {

	private final Throwable throwable;

	public StacktracePrinter(Throwable exception) {
		throwable = exception;
	}

	public String getStacktrace() {
		return print(throwable);
	}

	private String print(Throwable throwable) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream printer = new PrintStream(out);
		throwable.printStackTrace(printer);
		// The bytes are decoded with the platform default charset, which is the same one the
		// PrintStream used to encode them.
		return new String(out.toByteArray());
	}

	public static class DebuggerException extends RuntimeException {

		public DebuggerException() {
			super();
		}

		public DebuggerException(String detailMessage) {
			super(detailMessage);
		}

		public DebuggerException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public DebuggerException(Throwable throwable) {
			super(throwable);
		}

		public DebuggerException(String detailMessage, Throwable throwable, boolean enableSuppression,
				boolean writableStackTrace) {
			super(detailMessage, throwable, enableSuppression, writableStackTrace);
		}

	}

	@Override
	public String toString() {
		// super.toString gives Object's class name and hash, and the full stack trace follows on a
		// new line.
		return super.toString() + "\n" + getStacktrace();
	}
}
