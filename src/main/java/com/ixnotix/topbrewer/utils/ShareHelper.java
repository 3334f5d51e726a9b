/*
 * Builds and launches email and share intents for feedback and debug logs, and writes those logs
 * into the app cache so they can be attached. requestCustomerHelpEmailIntent gathers app and
 * device details, internal logger output and logcat output. It packs them, with any persisted log
 * files, into a zip under the cache's customerlogs folder, exposes the zip through a FileProvider
 * URI, and passes an HTML body plus that URI to sendEmailWithCustomDialog. That method picks an
 * email app or asks the user, then calls sendEmailUsingSelectedEmailApp.
 * requestDeveloperLogShareIntent writes the same text as a plain .log file and opens a generic
 * share chooser; both log writers empty customerlogs first.
 */
package com.ixnotix.topbrewer.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.ixnotix.topbrewer.AppSettings;
import com.ixnotix.topbrewer.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ShareHelper {
	private final static String TAG = "ShareHelper";
	
	/**
	 * Tries to pick an email app itself: apps answering mailto: are queried first, and if there
	 * are none, apps accepting message/rfc822 multi-sends are queried. A single candidate, or one
	 * flagged isDefault, is used directly; otherwise a list dialog of app icons and labels lets
	 * the user pick. With no candidates the intent goes out with no package set, so the chooser
	 * lists every handler. Any exception is logged and swallowed.
	 */
	public static void sendEmailWithCustomDialog(final Context context, final CharSequence chooserTitle, final String[] receivers, final String subject, final String emailBody, final ArrayList<Uri> attachmentsUris) {
		try {
			final PackageManager pm = context.getPackageManager();
			List<ResolveInfo> queriedActivities = pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0);
	
			if(queriedActivities == null || queriedActivities.size() == 0) {
				//Let Android use the standard dialog and let user choose
				final Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
				i.setType("message/rfc822");
				queriedActivities = pm.queryIntentActivities(i, 0);
			}
			final List<ResolveInfo> emailActivitiesForDialog = queriedActivities;
			
			if(emailActivitiesForDialog != null && !emailActivitiesForDialog.isEmpty()) {
				ResolveInfo intentHandlerSelected = null;
				if(emailActivitiesForDialog.size() == 1) {
					intentHandlerSelected = emailActivitiesForDialog.get(0);
				}
				else {
					// The loop does not break, so when several entries are flagged default the
					// last one in the list wins.
					for(final ResolveInfo ri : emailActivitiesForDialog) {
						if(ri.isDefault) {
							intentHandlerSelected = ri;
						}
					}
				}
				if(intentHandlerSelected != null) {
					sendEmailUsingSelectedEmailApp(context, chooserTitle, receivers, subject, emailBody, attachmentsUris, intentHandlerSelected);
				}
				else {
					//More than 1 possible app to send the email - User choice
					final int iconSizeInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
					final CharSequence[] items = new CharSequence[emailActivitiesForDialog.size()];
					for(int i = 0; i < emailActivitiesForDialog.size(); i++) {
						final Drawable appIcon = emailActivitiesForDialog.get(i).activityInfo.applicationInfo.loadIcon(pm);
						
						appIcon.setBounds(0, 0, iconSizeInPx, iconSizeInPx);
						final ImageSpan appIconIS = new ImageSpan(appIcon);
						
						final SpannableStringBuilder sb = new SpannableStringBuilder();
						// The leading spaces give the ImageSpan a character to replace: the span
						// covers only index 0, so the icon takes the first space's place and the
						// other two pad it from the label.
						sb.append("   ").append(emailActivitiesForDialog.get(i).activityInfo.applicationInfo.loadLabel(pm)).setSpan(appIconIS, 0, 1,  Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						items[i] = sb.subSequence(0, sb.length());
					}
					
					// The click callback holds the context only weakly, so an open dialog does not
					// keep it reachable; if it has been collected, a click does nothing.
					final WeakReference<Context> ctxRef = new WeakReference<Context>(context);
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.feedback_email_intent_title);
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(final DialogInterface dialog, final int which) {
					    	final Context cxt = ctxRef.get();
					    	if(cxt != null) {
					    		// which is the tapped row index, and rows were built in the same
					    		// order as emailActivitiesForDialog.
					    		sendEmailUsingSelectedEmailApp(cxt, chooserTitle, receivers, subject, emailBody, attachmentsUris, emailActivitiesForDialog.get(which));
					    	}
					    }
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			else {
				sendEmailUsingSelectedEmailApp(context, chooserTitle, receivers, subject, emailBody, attachmentsUris, null);
			}
		}
		catch(final Exception e) {
			Logger.error(TAG, "Can't send email", e);
		}
	}

	/**
	 * Uses ACTION_SEND for zero or one attachment and ACTION_SEND_MULTIPLE for more, e.g. two URIs
	 * go as a parcelable list under EXTRA_STREAM. A given resInfo limits the intent to that app's
	 * package, so the chooser can jump straight to it. A null subject or body becomes an empty
	 * string, and the body is parsed from HTML into styled text. Receivers get read permission on
	 * the attachment URIs; failures are logged and swallowed.
	 */
	protected static void sendEmailUsingSelectedEmailApp(final Context context, final CharSequence chooserTitle,
			final String[] receivers, final String subject, final String emailBody,
			final ArrayList<Uri> attachmentsUris, final ResolveInfo resInfo) {
		try {
			int attachSize = 0;
			if(attachmentsUris != null) {
				attachSize = attachmentsUris.size();
			}
			final Intent i = new Intent(attachSize > 1? Intent.ACTION_SEND_MULTIPLE: Intent.ACTION_SEND);
			if(resInfo != null) {
				i.setPackage(resInfo.activityInfo.packageName);
			}
			i.putExtra(Intent.EXTRA_EMAIL, receivers);
			i.setType("text/html");
			i.putExtra(Intent.EXTRA_SUBJECT, subject != null? subject: "");
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody != null? emailBody: ""));
			if(attachSize == 1) {
				i.putExtra(Intent.EXTRA_STREAM, attachmentsUris.get(0));
			}
			else if(attachSize > 1) {
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentsUris);
			}
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			} else {//noinspection deprecation
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
			
			context.startActivity(Intent.createChooser(i, chooserTitle));
		}
		catch(final Exception e) {
			Logger.error(TAG, "Error sending email", e);
		}
	}
	
	/**
	 * Offers one labeled, component-targeted send intent per app answering mailto:, each carrying
	 * the same recipients, subject, plain-text body and single attachment. The default-app lookup
	 * only feeds a debug log line. When building the chooser throws, for instance because fewer
	 * than two apps were found for the removal below, the catch falls back to a ShareCompat
	 * chooser, which is started only if something resolves it.
	 */
	@SuppressLint("InlinedApi")
	public static void sendMailWithAttachment (final Activity activity, final CharSequence chooserTitle, final Uri attachUri, final String[] receiverEmails, final String mailSubject , final String mailBody) {
		
		final PackageManager pm = activity.getPackageManager();
		
		final Intent getEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		final ResolveInfo defaultAppInfo = pm.resolveActivity(getEmailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// A result ending in ResolverActivity means no single default handler is set, so nothing
		// is logged then.
		if(defaultAppInfo != null && !defaultAppInfo.activityInfo.name.endsWith("ResolverActivity")) {
			Log.d(TAG, "defaultAppInfo=" + defaultAppInfo);
		}
		
		final List<ResolveInfo> emailActivitiesForTargetList = pm.queryIntentActivities(getEmailIntent, PackageManager.GET_SIGNATURES);
		
		final List<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();
		for (final ResolveInfo currentInfo : emailActivitiesForTargetList) {
		    final String packageName = currentInfo.activityInfo.packageName;
		    final Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
		    targetedShareIntent.setPackage(packageName);
		    targetedShareIntent.setComponent(new ComponentName(packageName, currentInfo.activityInfo.name));
		    targetedShareIntent.setType("message/rfc822");

		    targetedShareIntent.putExtra(Intent.EXTRA_EMAIL, receiverEmails);
		    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
		    targetedShareIntent.putExtra(Intent.EXTRA_STREAM, attachUri);

		    targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    
		    // The label and icon come from the resolved activity, so each chooser row shows that
		    // app.
		    targetedShareIntents.add(new LabeledIntent(targetedShareIntent, packageName, currentInfo.loadLabel(pm), currentInfo.icon));
		}

		try {
			// With three apps, index 1 becomes the main intent, and indexes 0 and 2 go in as
			// initial intents.
			Intent chooser = Intent.createChooser(
					// Take the second to last item out as the chooser's main intent
					targetedShareIntents.remove(targetedShareIntents.size() - 2),
					chooserTitle);
			
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, // Add the other selectable apps
			           targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]));
			chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			chooser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			
			activity.startActivity(chooser);
		}
		catch(final Exception e) {
			final Intent intent = ShareCompat.IntentBuilder.from(activity)
					.setEmailTo(receiverEmails)
					.setSubject(mailSubject)
					.setType("message/rfc822")
				    .setText(mailBody)
				    .setStream(attachUri)
				    .setChooserTitle(chooserTitle)
				    .createChooserIntent()
			       .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
			       .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			if (intent.resolveActivity(pm) != null) {
			    activity.startActivity(intent);
			}
		}
	}

	/**
	 * Sends one email-typed intent through a plain system chooser, which is started only when
	 * something can resolve it.
	 */
	private static void testIntents(Activity activity, CharSequence chooserTitle, Uri attachUri, String[] receiverEmails, String mailSubject, String mailBody) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("vnd.android.cursor.dir/email");			
		intent.putExtra(Intent.EXTRA_EMAIL, receiverEmails);
		intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		intent.putExtra(Intent.EXTRA_TEXT, mailBody);
		intent.putExtra(Intent.EXTRA_STREAM, attachUri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		final Intent chooser = Intent.createChooser(intent, chooserTitle);
		chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		chooser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if (chooser.resolveActivity(activity.getPackageManager()) != null) {
		    activity.startActivity(chooser);
		}
	}
	
	/**
	 * Returns null while debugging, which makes the zip writers skip encryption; otherwise it
	 * builds a fresh array on each call by decrementing every element.
	 */
	private static char[] getPassword() {
		if(AppSettings.DEBUGGING) {
			return null;
		}
		final char[] arr = new char[]{'Q', 'M', 'B', 'D', 'F', 'I', 'P', 'M', 'E', 'F', 'S'}; //Stored shifted by one, each char is decremented below
		for(int i = 0; i < arr.length; i++) {
			arr[i]--;
		}
		return arr;
	}
	
	/**
	 * Appends an app block (a fixed package and version string plus the current time as
	 * yyyyMMdd-HH:mm:ss with the GMT offset) and a device block, then returns the same builder for
	 * chaining.
	 */
	public static StringBuilder addAppDetails(final StringBuilder sb, final String newLine) {
		final String version = " com.ixnotix.topbrewer (96)";
		final DateFormat df = new SimpleDateFormat("yyyyMMdd-HH:mm:ss 'GMT'Z", Locale.ENGLISH);
		
		final String appInfo = "----App:" + newLine + version + newLine + " Date: " + df.format(new Date());
		String str = "----Device-infos:";
		str += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")"; // OS version
		str += "\n OS API Level: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")"; // API Level
		str += "\n Device: " + Build.MANUFACTURER + " " + Build.DEVICE; // Device
		str += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")"; // Model (and Product) 
		
		sb.append(appInfo);
		sb.append(newLine);
		sb.append(newLine);
		// The device block is built with \n, and every \n is swapped for newLine here, so passing
		// "<br/>" yields HTML line breaks.
		sb.append(str.replaceAll("\\n", newLine));
		
		return sb;
	}
	
	/**
	 * Writes app details, internal logs and logcat output to a .log file in the cache and offers
	 * it through a share chooser whose subject carries a timestamp. The chooser is started only if
	 * some activity resolves it.
	 */
	public static void requestDeveloperLogShareIntent(final Activity activity) {
		final String newLine = "\n";
		// 50000 is only the initial capacity; the builder still grows if the logs are longer.
		final StringBuilder sb = new StringBuilder(50000);
		addAppDetails(sb, newLine).append(newLine).append(newLine).append("----Internal logger logs:");
		sb.append("\n").append(Logger.getLog());
		sb.append(newLine).append(newLine).append("----LogCat logs:");
		sb.append("\n").append(LogCatUtil.fetchLogcatOutput(false));
		
		// getBytes uses the platform default charset.
		final Uri logUri = getLogContentAsUri(activity, sb.toString().getBytes(), true);
		
		final DateFormat df = new SimpleDateFormat("'Topbrewer debug,' yyyyMMdd-HH:mm:ss 'GMT'Z", Locale.ENGLISH);
		final Intent intent = ShareCompat.IntentBuilder.from(activity)
				.setSubject(df.format(new Date()))
				.setType("vnd.android.cursor.dir/email")
			    .setText("Log attached as plain text")
				.setStream(logUri)
			    .setChooserTitle("Share debug logs with")
			    .createChooserIntent()
			       .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
			       .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (intent.resolveActivity(activity.getPackageManager()) != null) {
		    activity.startActivity(intent);
		}
	}
	
	/**
	 * Builds the same log text as requestDeveloperLogShareIntent and zips it with the persisted
	 * log files, encrypted unless getPassword returns null. It then reuses the builder for an HTML
	 * body made of intro text, a small-font app and device block, and a closing note. Recipients,
	 * subject and chooser title come from resources.
	 */
	public static void requestCustomerHelpEmailIntent(final Activity activity) {
		final String newLine = "\n";
		final StringBuilder sb = new StringBuilder(50000);
		addAppDetails(sb, newLine).append(newLine).append(newLine).append("----Internal logger logs:");
		sb.append("\n").append(Logger.getLog());
		sb.append(newLine).append(newLine).append("----LogCat logs:");
		sb.append("\n").append(LogCatUtil.fetchLogcatOutput(false));
		
		final ArrayList<Uri> logAttach = new ArrayList<Uri>(1);
		logAttach.add(getLogZipAsUri(activity, sb.toString().getBytes(), getPassword(), true));
		
		// The log text is already zipped, so the buffer can be emptied and reused for the email
		// body.
		sb.setLength(0);
		final Resources res = activity.getResources();
		sb.append("<p>").append(res.getString(R.string.feedback_email_pre_content)).append("</p>");
		sb.append("<p><small>");
		addAppDetails(sb, "<br/>");
		sb.append("</small></p>");
		sb.append("<p>______________________<br/>").append(res.getString(R.string.feedback_email_content)).append("<br/></p>");
		final String body = sb.toString();

		sendEmailWithCustomDialog(activity, res.getString(R.string.feedback_email_intent_title), res.getStringArray(R.array.feedback_email_receivers),
				res.getString(R.string.feedback_email_subject), body, logAttach);
	}
	
	/**
	 * Recreates cache/customerlogs and adds the log bytes as a streamed entry named
	 * log_<millis>.log. The entry is deflated at normal level and, with a non-null password, uses
	 * standard zip encryption. Persisted log files follow, and the archive is exposed under the
	 * app's FileProvider authority. Any exception is printed and null is returned.
	 */
	private static Uri getLogZipAsUri(final Context context, final byte [] logTextBytes, final char[] zipPassword,
									  final boolean deleteExisting) {
		Uri ret = null;
		try {
			final File cachedDir = new File(context.getCacheDir(), "customerlogs/");

			if(deleteExisting) {
				delete(cachedDir);
			}

			// mkdir recreates the folder after the delete; if the folder survived it just returns
			// false.
			cachedDir.mkdir();
			
			final File zipLogFile= File.createTempFile("topbrewer_log", ".zip", cachedDir);
			// The temp file only reserves a unique name; deleting it lets zip4j create the archive
			// itself at that path.
			zipLogFile.delete();
			final ZipFile zipFile = new ZipFile(zipLogFile);
			
			final ZipParameters zipParams = new ZipParameters();
            //set compression method to deflate compression
            zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            
            // Set the compression level
            zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            if(zipPassword != null) {
	            // Set the encryption flag to true
	            zipParams.setEncryptFiles(true);
	
	            // Set the encryption method to standard Zip Encryption
	            zipParams.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
	            
	            //Set password
				zipParams.setPassword(zipPassword);
            }

            zipParams.setFileNameInZip("log_" + System.currentTimeMillis() + ".log");

            zipParams.setSourceExternalStream(true);

            //Add contents from memory as a stream.
            final InputStream bais = new ByteArrayInputStream(logTextBytes);
            zipFile.addStream(bais, zipParams);

			addPersistentLogs(zipPassword, zipFile);
			
            ret = FileProvider.getUriForFile(context,
					"com.ixnotix.topbrewer.fileprovider",
					zipFile.getFile());

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Adds each persisted log file under its own name, with the same compression and encryption as
	 * the main entry. A file that fails to add is printed and skipped, and the loop goes on.
	 * Fetching the files stops file logging, so reinitFileLogging runs after the loop to restart
	 * it.
	 */
	private static void addPersistentLogs(final char[] zipPassword, final ZipFile zipFile) {
		final File[] persistedLogs = Logger.getPersistedLogsAndStopFileLogging();

		for(final File f: persistedLogs) {
			final ZipParameters zipParams = new ZipParameters();
			zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

			if(zipPassword != null) {
				zipParams.setEncryptFiles(true);
				zipParams.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
				zipParams.setPassword(zipPassword);
			}

			zipParams.setFileNameInZip(f.getName());
			zipParams.setSourceExternalStream(true);
			try {
				zipFile.addFile(f, zipParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Logger.reinitFileLogging();
	}

	/**
	 * Handles the folder the same way as getLogZipAsUri, but writes the raw bytes to a
	 * log_<millis>…log temp file and returns its FileProvider URI. Only IOException is caught, and
	 * in that case null is returned.
	 */
	private static Uri getLogContentAsUri(final Context context, final byte [] logTextBytes, final boolean deleteExisting) {
		Uri ret = null;
		try {
			final File cachedDir = new File(context.getCacheDir(), "customerlogs/");

			if(deleteExisting) {
				delete(cachedDir);
			}

			cachedDir.mkdir();

			final File file = File.createTempFile("log_" + System.currentTimeMillis(), ".log", cachedDir);
			final FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(logTextBytes);
			} finally {
				// Closing in finally releases the file handle even when the write fails.
				fos.close();
			}

			ret = FileProvider.getUriForFile(context,
					"com.ixnotix.topbrewer.fileprovider",
					file);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Deletes a file or folder tree depth first. It returns true only if f itself was removed; a
	 * child that fails to delete stops the walk and leaves the folder in place. A null or missing
	 * path returns false.
	 */
	private static boolean delete(final File f) {
		boolean ret = false;
		if(f != null) {
			if(f.isFile()){
				ret = f.delete();
			}
			else if(f.isDirectory()) {
				final File[] files = f.listFiles();
				if(files != null && files.length > 0) {
					boolean ok = true;
					for(final File subFile: files) {
						if(!delete(subFile)) {
							ok = false;
							break;
						}
					}
					if(ok) {
						ret = f.delete();
					}
				}
				else {
					ret = f.delete();
				}
			}
		}
		return ret;
	}
}
