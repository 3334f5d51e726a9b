/*
 * Stand-in for the part of Android's system that Robolectric leaves to its caller: it launches the
 * activities the app starts (with their intents), runs the services the app starts (create,
 * onStartCommand), hands activity results back, answers permission requests as a user tapping
 * "allow" would (or "deny", when told), and idles the main looper while background threads work.
 * Used by the start and the tests; it plays the system's part and no more.
 */
package com.ixnotix.topbrewer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class AndroidHost {

	public static final String[] RUNTIME_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT};

	private static final long STEP_MS = 20;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final List<Service> services = new ArrayList<>();
	private final List<Intent> outsideIntents = new ArrayList<>();
	private ShadowActivity.IntentForResult away;
	private int startId;
	private ShadowActivity.PermissionsRequest answeredRequest;
	private boolean allowPermissions = true;
	private Consumer<Activity> onScreen;

	/** A phone as a user has it: Bluetooth (classic and LE) and location on, runtime permissions allowed. */
	public AndroidHost() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(RUNTIME_PERMISSIONS);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
		chooser.addCategory(Intent.CATEGORY_DEFAULT);
		install("com.android.intentresolver", "Chooser", chooser); // the system's share sheet
	}

	/** Called with each activity that comes to the front. */
	public AndroidHost onScreen(Consumer<Activity> listener) {
		onScreen = listener;
		return this;
	}

	/** Whether a permission request is answered "allow" (else "deny"). */
	public void allowPermissions(boolean allow) {
		allowPermissions = allow;
		if (!allow) {
			shadowOf(app).denyPermissions(RUNTIME_PERMISSIONS);
		}
	}

	/** Puts an app on the phone whose one activity answers the filter (an e-mail app, the system's chooser, ...). */
	public void install(String packageName, String label, IntentFilter filter) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.installPackage(info);
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(activity);
		packages.addIntentFilterForActivity(activity, filter);
	}

	/** Starts the manifest's launcher activity, as tapping the app's icon does. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
		main.setClassName(app, name);
		open(main, -1);
		run(200);
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Intents the app started that lead out of it (e-mail, settings, ...). */
	public List<Intent> outsideIntents() {
		return outsideIntents;
	}

	public List<Service> services() {
		return services;
	}

	/** Plays the system for the given time of the app's clock. */
	public void run(long millis) {
		for (long t = 0; t < millis; t += STEP_MS) {
			step();
		}
	}

	/** Plays the system until the condition holds; false if it still fails after the time given. */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		for (long t = 0; t < millis; t += STEP_MS) {
			if (condition.getAsBoolean()) {
				return true;
			}
			step();
		}
		return condition.getAsBoolean();
	}

	public void pressBack() {
		current().onBackPressed();
		run(200);
	}

	/** The user leaves the app (home button) and comes back. */
	public void toBackground() {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.pause().stop();
		run(200);
	}

	/**
	 * The user leaves the app at the end of a run and the system ends its screens. The app keeps
	 * screen counts in statics that outlive a test, so each run ends with no screen started.
	 */
	public void leave() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).pause().stop().destroy();
		}
		stack.clear();
		requestCodes.clear();
		run(400);
	}

	public void toForeground() {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.restart().resume().topActivityResumed(true);
		run(200);
	}

	private void step() {
		try {
			// Each 20 ms of app clock takes only 5 ms of real time here, so background threads get
			// less wall time per app second than on Android.
			Thread.sleep(STEP_MS / 4);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		startServices();
		startActivities();
		answerPermissions();
		closeFinished();
	}

	/** A started service keeps running, and takes later starts, until it stops itself. */
	private void startServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Service service = running(intent.getComponent().getClassName());
			if (service == null) {
				service = Robolectric.buildService(serviceClass(intent), intent).create().get();
				services.add(service);
			}
			// A service that stopped itself is never destroyed in this stub and stays in
			// services(), and the next start builds a fresh instance; Android would call onDestroy
			// on it.
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	private Service running(String className) {
		for (Service service : services) {
			if (service.getClass().getName().equals(className) && !shadowOf(service).isStoppedBySelf()) {
				return service;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void startActivities() {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			Intent intent = started.intent;
			// Unlike Android, where the user may refuse and the app gets RESULT_CANCELED, this
			// request succeeds even after allowPermissions(false).
			if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
				// the system's "turn Bluetooth on?" dialog, answered "allow"
				shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
				deliverResult(intent, started.requestCode, Activity.RESULT_OK, null);
			} else if (intent.getComponent() != null
					&& intent.getComponent().getPackageName().equals(app.getPackageName())) {
				clearTop(intent);
				open(intent, started.requestCode);
			} else {
				// An intent for another app is only recorded; this stub never resolves it or shows
				// another app's screen.
				outsideIntents.add(intent);
				if (started.requestCode >= 0 && !stack.isEmpty()) {
					// the user is in another app's screen that answers the app when left
					away = started;
					stack.get(stack.size() - 1).pause().stop();
				}
			}
		}
	}

	/** The user comes back (back button) from the outside screen the app opened for a result. */
	public void comeBack() {
		comeBack(Activity.RESULT_CANCELED, null);
	}

	/** The outside screen the app opened for a result closes with this answer. */
	public void comeBack(int resultCode, Intent data) {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.restart();
		deliverTo(top.get(), away.intent, resultCode, data);
		top.resume().topActivityResumed(true);
		away = null;
		run(200);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP: an earlier activity of the started class and all above it finish
	 * (a standard activity is made anew with the intent).
	 */
	private void clearTop(Intent intent) {
		// Launch modes and FLAG_ACTIVITY_SINGLE_TOP are ignored here, so the matched activity is
		// always finished and built anew. Android would keep a singleTop instance and call its
		// onNewIntent.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
			return;
		}
		for (int i = 0; i < stack.size(); i++) {
			if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
				for (int j = i; j < stack.size(); j++) {
					stack.get(j).get().finish();
				}
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(activityClassName(intent.getComponent()));
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.add(controller);
		requestCodes.add(requestCode);
		controller.setup();
		if (stack.size() > 1) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 2);
			if (!below.get().isFinishing()) {
				below.stop();
			}
		}
		if (onScreen != null) {
			onScreen.accept(controller.get());
		}
	}

	/** The activity class a component names: an activity-alias's target, else the component's own class. */
	private String activityClassName(ComponentName component) throws PackageManager.NameNotFoundException {
		ActivityInfo info = app.getPackageManager().getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
		return info.targetActivity != null ? info.targetActivity : component.getClassName();
	}

	private void answerPermissions() {
		Activity top = current();
		if (top == null) {
			return;
		}
		ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
		if (request == null || request == answeredRequest) {
			return;
		}
		answeredRequest = request;
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			// Every permission in a request gets the same answer, while Android's user can allow
			// some and deny others.
			results[i] = allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (allowPermissions) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
		}
		top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	private void closeFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			boolean top = i == stack.size() - 1;
			int requestCode = requestCodes.get(i);
			stack.remove(i);
			requestCodes.remove(i);
			if (top) {
				controller.pause();
			}
			if (i > 0 && requestCode >= 0) {
				ShadowActivity shadow = shadowOf(activity);
				// The result reaches the activity below before it restarts; Android calls
				// onActivityResult after onStart, just before onResume.
				deliverTo(stack.get(i - 1).get(), activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
			}
			if (top && !stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.restart().resume().topActivityResumed(true);
				if (onScreen != null) {
					onScreen.accept(below.get());
				}
			}
			controller.stop().destroy();
		}
	}

	private void deliverResult(Intent intent, int requestCode, int resultCode, Intent data) {
		if (requestCode >= 0 && current() != null) {
			deliverTo(current(), intent, resultCode, data);
		}
	}

	private void deliverTo(Activity caller, Intent request, int resultCode, Intent data) {
		shadowOf(caller).receiveResult(request, resultCode, data);
	}

	/** Taps the shown view (in a showing dialog first, then the front activity) whose text is given. */
	public void tap(String text) {
		View view = find(text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on screen: " + texts());
		}
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		run(200);
	}

	/** Taps the row of a list (in a showing dialog first, then the front activity) whose text is given. */
	public void tapRow(String text) {
		View row = row(text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		run(200);
	}

	/** Presses and holds the shown view (or list row) whose text is given. */
	public void longPress(String text) {
		View view = find(text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on screen: " + texts());
		}
		while (!view.isLongClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		if (view.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
		} else {
			view.performLongClick();
		}
		run(200);
	}

	/** Picks the item with the given title from the front activity's options menu. */
	public void menu(String title) {
		Activity activity = current();
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				run(200);
				return;
			}
			titles.add(String.valueOf(item.getTitle()));
		}
		throw new AssertionError("no menu item \"" + title + "\": " + titles);
	}

	private View row(String text) {
		View view = find(text);
		while (view != null && !(view.getParent() instanceof AdapterView)) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		if (view == null) {
			throw new AssertionError("no row \"" + text + "\" on screen: " + texts());
		}
		return view;
	}

	/** The shown view whose text is given, or null. */
	public View find(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View found = null;
		if (dialog != null && dialog.isShowing()) {
			found = find(dialog.getWindow().getDecorView(), text);
		}
		if (found == null && current() != null) {
			found = find(current().getWindow().getDecorView(), text);
		}
		return found;
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts the screen shows: the front activity's views, then its showing dialog's. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		if (current() != null) {
			collect(current().getWindow().getDecorView(), texts);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the front window (and a showing dialog over it) into a PNG file. */
	public File screenshot(File file) throws IOException {
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// A showing dialog is always drawn centred over a half-black dim, whatever gravity or
			// dim amount its window would set on Android.
			canvas.drawARGB(0x80, 0, 0, 0);
			canvas.save();
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f,
					(decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
