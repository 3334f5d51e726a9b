/*
 * These tests cover the help mail with an encrypted log zip and the log screen's share action. The
 * host registers fake mail apps through mailto filters and records the intents the app sends
 * outside itself. The test then reads each attachment back through the content resolver, the way
 * the receiving app would. Each test builds its own host, which leave closes.
 */
package com.ixnotix.topbrewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.ClassicMachine;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;
import com.ixnotix.topbrewer.utils.Logger;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class})
public class ShareJobsTest {

	private AndroidHost host;


	@After
	public void leave() {
		host.leave();
	}

	@Test
	public void helpSendsEncryptedLogZipToTheOneEmailApp() throws Exception {
		host = new AndroidHost();
		// A single mail app whose filter has the default category gets the mail directly, wrapped
		// in a chooser intent.
		host.install("com.mail.one", "Mail One", mailto(true));
		host.launch();

		host.tap("Help");

		// Exactly one intent leaves the app: the chooser, with the mail inside EXTRA_INTENT.
		assertEquals(1, host.outsideIntents().size());
		Intent chooser = host.outsideIntents().get(0);
		assertEquals("Send feedback with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.mail.one", mail.getPackage());
		assertArrayEquals(new String[] {"help@topbrewer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("TopBrewer feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.startsWith("Please describe the problem here:"));
		assertTrue(body, body.contains("com.ixnotix.topbrewer (96)"));
		assertTrue(body, body.contains("The attached log helps us find the problem. Thank you!"));
		// Without the read grant, the receiving app could not open the attachment's content URI.
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		Uri zipUri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.ixnotix.topbrewer.fileprovider", zipUri.getAuthority());
		// The zip is copied to a file because ZipFile opens a path, not a stream.
		ZipFile zip = new ZipFile(read(zipUri, ".zip"));
		assertTrue(zip.isEncrypted());
		List<String> names = new ArrayList<>();
		for (Object header : zip.getFileHeaders()) {
			assertTrue(((FileHeader) header).isEncrypted());
			names.add(((FileHeader) header).getFileName());
		}
		// The first entry must be a log named with digits. The rest must be exactly
		// "runningLogs.log", so any extra entry fails.
		assertTrue(names.toString(), names.get(0).matches("log_\\d+\\.log"));
		assertEquals(Arrays.asList("runningLogs.log"), names.subList(1, names.size()));
	}

	@Test
	public void helpWithSeveralEmailAppsLetsTheUserPickOne() {
		host = new AndroidHost();
		// With two mail apps whose filters lack the default category, the app shows its own
		// picker. No intent leaves until a row is tapped.
		host.install("com.mail.one", "Mail One", mailto(false));
		host.install("com.mail.two", "Mail Two", mailto(false));
		host.launch();

		host.tap("Help");
		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Send feedback with", "Mail One", "Mail Two")));
		assertTrue(host.outsideIntents().isEmpty());

		// Tapping a row sends the mail to that app's package.
		host.tapRow("Mail Two");
		assertEquals(1, host.outsideIntents().size());
		Intent mail = host.outsideIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.mail.two", mail.getPackage());
	}

	@Test
	public void logScreenSharesTheLogOnLongClickAndHintsOnTap() throws Exception {
		// Only the machine's presence matters here, so the returned object is not kept.
		ClassicMachine.inRange("TopBrewer 1|A1B2");
		host = new AndroidHost();
		host.launch();
		host.runUntil(() -> host.find("TopBrewer 1") != null, 15000);
		host.tapRow("TopBrewer 1");
		host.runUntil(() -> host.current() instanceof FragmentActivity_, 15000);
		host.menu("Log");
		host.runUntil(() -> host.current() instanceof LogActivity_, 15000);
		View log = host.current().findViewById(R.id.tbLog);

		// A short click only toasts a hint and sends nothing out.
		log.performClick();
		host.run(200);
		assertEquals("Long click to share text", ShadowToast.getTextOfLatestToast());
		assertTrue(host.outsideIntents().isEmpty());

		// The log is captured before the long click so the shared file can be checked to contain
		// it word for word.
		String logged = Logger.getLog();
		log.performLongClick();
		host.run(200);

		assertEquals(1, host.outsideIntents().size());
		assertEquals("Share debug logs with", host.outsideIntents().get(0).getStringExtra(Intent.EXTRA_TITLE));
		Intent share = host.outsideIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("vnd.android.cursor.dir/email", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Topbrewer debug, "));
		assertEquals("Log attached as plain text", share.getStringExtra(Intent.EXTRA_TEXT));
		String text = new String(Files.readAllBytes(read(share.getParcelableExtra(Intent.EXTRA_STREAM), ".log").toPath()), StandardCharsets.UTF_8);
		// The shared text is a sequence of sections, each opened by a "----" header and separated
		// by blank lines.
		assertTrue(text, text.startsWith("----App:\n com.ixnotix.topbrewer (96)\n Date: "));
		assertTrue(text, text.contains("\n\n----Device-infos:\n OS Version: "));
		assertTrue(text, text.contains("\n\n----Internal logger logs:\n" + logged));
		// the host has no logcat: its section stays empty
		assertTrue(text, text.endsWith("\n\n----LogCat logs:\n"));
	}

	/** An e-mail app's compose screen: takes mailto: (as the app's default handler or not). */
	private static IntentFilter mailto(boolean isDefault) {
		// A mail app's compose screen is found by SENDTO with the mailto scheme. The default
		// category is added only when asked for.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addDataScheme("mailto");
		if (isDefault) {
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		}
		return filter;
	}

	/** What a receiving app reads through the URI it was given. */
	private static File read(Uri uri, String suffix) throws Exception {
		// The suffix keeps the file recognisable as a zip or log. REPLACE_EXISTING is needed
		// because createTempFile has already created the file.
		File file = File.createTempFile("shared", suffix);
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
