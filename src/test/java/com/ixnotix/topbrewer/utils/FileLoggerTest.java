/*
 * Writes forty 38-character lines through FileLogger with a 1000-byte limit. It then checks that
 * the log is kept in two files, run.1.log (older) before run.log, each at most half the limit plus
 * one line, and that their joined text ends with the last line written.
 */
package com.ixnotix.topbrewer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** The rule Logger relies on: the file log stays within its limit and is handed back whole. */
public class FileLoggerTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filesStayWithinTheLimitAndComeBackOldestFirst() throws Exception {
		FileLogger.initialize(null, folder.getRoot(), "run", 1000, true);
		for (int i = 10; i < 50; i++) {
			FileLogger.log("12:00:00", "D/", "line " + i + " of the running log");
		}

		File[] files = FileLogger.processPendingLogsStopAndGetLogFilesSync();
		assertArrayEquals(new File[]{new File(folder.getRoot(), "run.1.log"), new File(folder.getRoot(), "run.log")}, files);
		StringBuilder text = new StringBuilder();
		for (File file : files) {
			// 500 is half the 1000-byte limit; 40 leaves room for one 38-byte line that crosses
			// it.
			assertTrue(file + " " + file.length(), file.length() <= 500 + 40);
			text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		assertTrue(text.toString(), text.toString().endsWith("12:00:00 D/line 49 of the running log\n"));
	}
}
