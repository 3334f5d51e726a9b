/*
 * Checks Logger's in-app log, which each call extends with a level letter, a slash, the message
 * and a newline. It also covers the copy sent to logcat, trimming past a size limit, many threads
 * logging at once, and the file log. Logger state is static and shared by all tests, so the log is
 * emptied before and after each test and the DEBUGGING flag is always set back.
 */
package com.ixnotix.topbrewer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.ixnotix.topbrewer.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Logger: the in-app log the log screen shows and shares, logcat while debugging, the file log. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Before
	@After
	public void emptyLog() {
		// the buffer is made by the first message
		Logger.debug("start");
		Logger.clearLog();
	}

	@Test
	public void eachMessageGoesToTheInAppLogWithItsLevelAndAnyStackTrace() {
		// The tag is not written to the in-app log, only the level and the message.
		Logger.debug("tag", "brewing");
		// An exception adds its toString() line and then its stack frames, the first of which is
		// this test method.
		Logger.error("no answer", new IOException("socket closed"));

		String[] lines = Logger.getLog().split("\n");
		assertEquals("D/brewing", lines[0]);
		assertEquals("E/no answer", lines[1]);
		assertEquals("java.io.IOException: socket closed", lines[2]);
		assertTrue(lines[3], lines[3].contains("at com.ixnotix.topbrewer.utils.LoggerTest"));
	}

	@Test
	public void logcatGetsMessagesOnlyWhileDebugging() {
		// Logged while DEBUGGING is off, so it is kept in the in-app log but not sent to logcat.
		Logger.debug("LoggerTest", "quiet");
		AppSettings.DEBUGGING = true;
		try {
			Logger.error("LoggerTest", "loud");
		} finally {
			AppSettings.DEBUGGING = false;
		}

		List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("LoggerTest");
		assertEquals(1, logcat.size());
		assertEquals(Log.ERROR, logcat.get(0).type);
		assertEquals("loud", logcat.get(0).msg);
		assertEquals("D/quiet\nE/loud\n", Logger.getLog());
	}

	@Test
	public void logPastItsLimitDropsTheOldestQuarterBeforeTheNextMessage() {
		StringBuilder big = new StringBuilder();
		// 4099998 digits plus the 'D/' prefix and the newline make a log of 4100001 characters,
		// which is kept whole even though it is past the limit.
		for (int i = 0; i < 4099998; i++) {
			big.append(i % 10);
		}
		Logger.debug(big.toString());
		assertEquals(4100001, Logger.getLog().length());

		Logger.debug("next");
		// The oldest 4100001 / 4 = 1025000 characters are dropped, leaving 3075001, and then the 7
		// characters of 'D/next\n' are added.
		assertEquals(4100001 - 4100001 / 4 + "D/next\n".length(), Logger.getLog().length());
		assertTrue(Logger.getLog().endsWith("\nD/next\n"));
	}

	@Test
	public void messagesFromSeveralThreadsAtOnceAreAllKept() throws InterruptedException {
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					Logger.debug("worker message");
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}

		// Exactly 80000 whole messages, none lost and none mixed with another.
		assertEquals("D/worker message\n".repeat(4 * 20000), Logger.getLog());
	}

	@Test
	public void fileGetsMessagesUntilStoppedAndAgainAfterReinit() throws IOException {
		// a test before may have left the file log running in its own cache folder
		Logger.getPersistedLogsAndStopFileLogging();
		Logger.initFileLogging(RuntimeEnvironment.getApplication());

		Logger.debug("before the share");
		// Stopping hands back the files written so far.
		assertTrue(text(Logger.getPersistedLogsAndStopFileLogging()).contains("D/before the share\n"));
		Logger.debug("while stopped");
		Logger.reinitFileLogging();
		Logger.debug("after the share");

		String text = text(Logger.getPersistedLogsAndStopFileLogging());
		assertTrue(text, text.contains("D/before the share\n") && text.contains("D/after the share\n"));
		// A message logged while stopped never reaches the file, while lines written before the
		// stop are still there after reinit.
		assertFalse(text, text.contains("while stopped"));
	}

	private static String text(File[] files) throws IOException {
		StringBuilder text = new StringBuilder();
		for (File file : files) {
			text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		return text.toString();
	}
}
