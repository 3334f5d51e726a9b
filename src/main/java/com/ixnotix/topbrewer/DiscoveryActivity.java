/*
 * Finds nearby Bluetooth devices, lists them, connects to a tapped, default or last-connected
 * device, and opens the menu screen once a connection succeeds. onStart creates the handler, binds
 * the list and registers one receiver for system and local broadcasts. onPostResume then schedules
 * a BLE search. startDiscovery checks support, permissions, the adapter and location in turn
 * before it creates a connection object and stores it in CustomApplication. The receiver updates
 * the screen as searches start, find devices and finish. When BLE finds nothing it falls back to a
 * classic search, and after a classic search the timer restarts discovery through
 * DiscoveryHandler. deviceTypeMap remembers which search found each device, so connect can pick
 * the matching connection class.
 */
package com.ixnotix.topbrewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnotix.topbrewer.adapters.CustomBaseAdapter;
import com.ixnotix.topbrewer.bluetooth.BtAdapter;
import com.ixnotix.topbrewer.bluetooth.BtEmulator;
import com.ixnotix.topbrewer.bluetooth.IDeviceConnection;
import com.ixnotix.topbrewer.bluetoothlowenergy.BLEAdapter;
import com.ixnotix.topbrewer.preferences.DevicePreferences_;
import com.ixnotix.topbrewer.services.DisconnectionService;
import com.ixnotix.topbrewer.ui.CustomTextView;
import com.ixnotix.topbrewer.utils.Logger;
import com.ixnotix.topbrewer.utils.ShareHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DiscoveryActivity extends BaseActivity {
	public static final String TAG = "DiscoveryActivity";

	/**
	 * Message code that the refresh timer sends through DiscoveryHandler; handleMessage reacts to
	 * this code alone.
	 */
	private static final int HANDLE_START_DISCOVERY = 100;

	/**
	 * Request code used when the location source settings screen is started.
	 */
	protected static final int REQUEST_LOCATION = 7891;

	/**
	 * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult handles
	 * this code and ignores all others.
	 */
	private static final int REQUEST_M_PERMISSION_BT = 185;

	/**
	 * When true, a found device whose address equals the saved default is connected at once
	 * instead of being listed. onStart clears it when no default is saved and a pairing failure
	 * clears it. Nothing in this class sets it back to true, and startTimer does nothing while it
	 * is false.
	 */
	protected boolean _autoConnect = true;

	/**
	 * When true, a found device matching the disconnection service's last connected address is
	 * connected at once; this check runs before the default-device check, and a pairing failure
	 * clears it.
	 */
	protected boolean _reConnect;

	/**
	 * Connecting dialog; connect shows a new one only when none is showing, and dismissDialog
	 * nulls it after dismissing.
	 */
	private ProgressDialog _progress;

	protected LayoutInflater _inflater;

	protected ListView deviceList;

	protected CustomBaseAdapter _listBaseAdapter;

	protected DisconnectionService _disconnectionService;

	protected DevicePreferences_ _preferences;

	/**
	 * Device whose row was long-pressed. onCreateContextMenu reads it, and onContextItemSelected
	 * saves its address and then resets it to null.
	 */
	private BluetoothDevice _longPressedDevice;

	/**
	 * Options menu kept so setRefreshView can swap the refresh item's action view; while it is
	 * null, setRefreshView returns without doing anything.
	 */
	private Menu _menu;

	protected Animation fade_in_out;

	protected ViewGroup searchingLayout;

	protected CustomTextView bluetoothText;

	protected CustomTextView permissionDisclosure;

	protected CustomTextView tbVersionText;

	protected ImageView bluetoothCircle;

	/**
	 * Together with _deviceClass, these are the major class and the full device class that a
	 * classic device must report in ACTION_FOUND to be accepted; other devices are ignored.
	 */
	private final int _majorClass = 0x0C00;

	private final int _deviceClass = 0x0C04;

	/**
	 * Created once in onStart on the main thread and reused; it runs the delayed BLE search and
	 * the timer's restart message.
	 */
	private DiscoveryHandler _handler;

	/**
	 * One-shot refresh timer; startTimer cancels any previous one first, so at most one timed
	 * restart is pending.
	 */
	private Timer _refreshTimer;

	/**
	 * Seconds before the timer restarts discovery: 20 while the battery broadcast reports plugged
	 * in, otherwise 60. It is read when startTimer schedules, so a change affects only the next
	 * timer.
	 */
	private int _timeToRefresh = 60;

	/**
	 * Gates the automatic search in onPostResume; showBluetoothDisabled sets it false and
	 * onActivityResult with RESULT_OK sets it true again.
	 */
	private boolean _didEnableBluetooth = true;

	/**
	 * Maps each found device to the search type, classic or BLE, that reported it; connect reads
	 * it to choose between reusing the global connection and creating a BLE or classic adapter.
	 */
	private Map<BluetoothDevice, CustomApplication.BluetoothType> deviceTypeMap = new HashMap<>();

	/**
	 * Title of the connecting progress dialog; the device name is its message.
	 */
	protected String dialog_connecting_device;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.drawable.window_bg);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The handler survives stop and start; onStop only empties its queue, so the same instance
		// keeps receiving posts.
		if (_handler == null) {
			_handler = new DiscoveryHandler(this);
		}

		// With no saved default there is nothing to auto-connect to, so auto-connect stays off for
		// this activity instance, even if a default is saved later from the context menu.
		if (!_preferences.defaultDevice().exists()) {
			_autoConnect = false;
		}

		tbVersionText.setText(getString(R.string.info_version, "1.3.0-beta8", String.valueOf(96)));

		deviceList.setAdapter(_listBaseAdapter);

		// The Google disclosure text replaces the default text only when the build timestamp is
		// less than seven days old and the permission list includes background location, which
		// getPermissionList adds only on Q and R.
		if (BuildConfig.CONFIG_BUILD_TIMESTAMP.getTime() + TimeUnit.DAYS.toMillis(7) > System.currentTimeMillis() &&
				getPermissionList().contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
			permissionDisclosure.setText(getString(R.string.discovery_permission_disclosure_google, String.valueOf(Build.VERSION.SDK_INT)));
		}

		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(deviceList);
		// onStop removes both registrations, so every start must be paired with a stop.
		registerReceiver();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		// Skipped after the user declined to turn Bluetooth on, so coming back to the screen
		// doesn't reopen the enable request by itself.
		if (_didEnableBluetooth) {
			if (!isBluetoothSupported()) {
				bluetoothText.setText(R.string.discovery_bluetooth_not_supported);
				permissionDisclosure.setVisibility(View.INVISIBLE);
			} else if (!isPermissionsGranted()) {
				bluetoothText.setText(R.string.discovery_permission_missing);
				permissionDisclosure.setVisibility(View.VISIBLE);
			} else if (CustomApplication.getConnection() == null
					|| CustomApplication.getConnection().getState() != 1) {
				// Postpone search
				permissionDisclosure.setVisibility(View.INVISIBLE);
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startDiscovery(CustomApplication.BluetoothType.LOWENERGY);
					}
				}, 500);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(_receiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		// This removes the delayed BLE search, the refresh timer and any queued refresh message, so
		// none runs after the activity stops. The search that onPostResume starts sets the timer anew.
		cancelTimer();
		_handler.removeCallbacksAndMessages(null);
	}

	/**
	 * The checks run in a fixed order: feature, runtime permissions, adapter enabled, location.
	 * The first one that fails shows its message or opens its dialog, and no search starts.
	 * Synchronized on the activity, like the timer methods.
	 */
	private synchronized void startDiscovery(CustomApplication.BluetoothType type) {
		if (!isBluetoothSupported()) {
			bluetoothText.setText(R.string.discovery_bluetooth_not_supported);
			permissionDisclosure.setVisibility(View.INVISIBLE);
			Toast.makeText(this, R.string.discovery_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		} else if (!isPermissionsGranted()) {
			bluetoothText.setText(R.string.discovery_permission_missing);
			permissionDisclosure.setVisibility(View.VISIBLE);
			// On Q and later, once foreground location is granted, background location is asked
			// for through its own explanation dialog; otherwise the normal request runs without
			// it.
			if (shouldAskForBackgroundPermission()) {
				openBackgroundLocationDialog();
			} else {
				openAskPermissionsDialog(false);
			}
		} else if (!isBluetoothEnabled()) {
			bluetoothText.setText(R.string.discovery_bluetooth_disabled);
			permissionDisclosure.setVisibility(View.INVISIBLE);
			openEnableBluetoothDialog();
		} else if (isLocationRequiredAndEnabled()) {

			// Use BLE if requested and supported, otherwise classic Bluetooth
			IDeviceConnection previousConnection = CustomApplication.getConnection();
			IDeviceConnection connection = null;
			Logger.debug(TAG, "startDiscovery " + type);
			// For CLASSIC, or when BLE is unsupported, connection stays null and the BtAdapter
			// branch below supplies it.
			if (type == CustomApplication.BluetoothType.LOWENERGY) {

				// Check if BLE is supported
				if (BLEAdapter.isBluetoothLeSupported()) {
					connection = new BLEAdapter(this);
				} else {
					Toast.makeText(this, "Bluetooth Low Energy not supported", Toast.LENGTH_SHORT).show();
				}
			}
			if (connection == null) {
				connection = new BtAdapter();
			}
			// Both are stored globally; the receiver's type checks and connect read them from
			// there.
			CustomApplication.setActivity(this);
			CustomApplication.setConnection(connection);
			if (previousConnection != null && previousConnection.isDiscovering()) {
				previousConnection.cancelDiscovery();
			}
			if (previousConnection != null && previousConnection.isConnected()) {
				previousConnection.disconnect();
			}

			// The list is cleared only when a search actually starts, so a search already running
			// keeps its rows.
			if (!CustomApplication.getConnection().isDiscovering()) {
				_listBaseAdapter.clear();
				Logger.debug(TAG, "startDiscovery now");
				CustomApplication.getConnection().startDiscovery();
			}
		} else {
			openLocationDialog();
		}
	}

	/**
	 * Tests only the package manager feature flag; whether the radio is on is checked separately
	 * by isBluetoothEnabled.
	 */
	private boolean isBluetoothSupported() {
		return CustomApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
	}

	/**
	 * True when every permission from getPermissionList is granted; below M that list is empty, so
	 * the result is true.
	 */
	private boolean isPermissionsGranted() {
		List<String> permissionList = getPermissionList();

		for (int i = 0; i < permissionList.size(); i++) {
			String permission = permissionList.get(i);
			if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same check as isPermissionsGranted over the list used before the classic fallback. On S and
	 * later it tests the background and fine location pair instead of Bluetooth scan and connect.
	 */
	private boolean isLegacyBluetoothClassicPermissionsGranted() {
		List<String> permissionList = getLegacyBluetoothClassicPermissionList();

		for (int i = 0; i < permissionList.size(); i++) {
			String permission = permissionList.get(i);
			if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True on Q and later when the list wants background location and fine or coarse location is
	 * already granted. On S and later the list lacks background location, so this is false.
	 */
	private boolean shouldAskForBackgroundPermission() {
		List<String> permissionList = getPermissionList();

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& permissionList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
				&& (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	private boolean isBluetoothEnabled() {
		final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null without Bluetooth hardware, which counts as disabled
		// here.
		return defaultAdapter != null && defaultAdapter.isEnabled();
	}

	private void startMenuActivity() {
		FragmentActivity_.intent(this).start();
		// Slide-in transition for the menu screen opened after a connect broadcast.
		overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
	}

	@SuppressWarnings("unused")
	private void beginDemoMode() {
		IDeviceConnection connection = CustomApplication.getConnection();
		if (connection != null && connection.getConnectionType() != null) {
			connection.cancelDiscovery();
			connection.disconnect();
		}

		connection = new BtEmulator();
		CustomApplication.setConnection(connection);
		connection.connect(null);
	}

	/**
	 * Shows the connecting dialog and records the address as last connected. It then connects with
	 * the current global connection when the device's recorded type matches the global type;
	 * otherwise it first replaces that connection with a new BLE or classic adapter for the
	 * recorded type.
	 */
	private void connect(BluetoothDevice device) {
		if (!isBluetoothEnabled()) {
			showBluetoothDisabled();
			openEnableBluetoothDialog();
		} else {
			// A dialog that is already showing is kept, so repeated taps don't stack dialogs; the
			// connect attempt below still runs.
			if (_progress == null || !_progress.isShowing()) {
				String name = device.getName();

				// A name with a vertical bar shows only the part before the first bar, so "A|B"
				// shows "A"; a missing name shows question marks.
				if (name == null) {
					name = "???";
				} else if (name.contains("|")) {
					name = name.split("\\|")[0];
				}

				_progress = ProgressDialog.show(this, dialog_connecting_device, name, true, true);
			}

			// Stored before the attempt, so a later search with _reConnect set can recognise this
			// address.
			_disconnectionService.setLastConnectedDevice(device.getAddress());
			final CustomApplication.BluetoothType connectionType = deviceTypeMap.get(device);
			// Every connection started from this screen uses the XML protocol.
			CustomApplication.setProtocolType(CustomApplication.ProtocolType.XML_PROTOCOL);
			// A device found by the current search type reuses the global connection; a device
			// found by the other type replaces the global connection before connecting.
			if (connectionType == CustomApplication.getBluetoothType()) {
				CustomApplication.getConnection().connect(device);
			} else if (connectionType == CustomApplication.BluetoothType.LOWENERGY) {
				CustomApplication.setConnection(new BLEAdapter(this));
				CustomApplication.getConnection().connect(device);
			} else if (connectionType == CustomApplication.BluetoothType.CLASSIC) {
				CustomApplication.setConnection(new BtAdapter());
				CustomApplication.getConnection().connect(device);
			}
		}
	}

	/**
	 * Reached from both the connect-failed and the pairing-failed broadcasts.
	 */
	private void connectFailed() {
		dismissDialog();
		showToast(R.string.toast_failed_to_connect);
	}

	/**
	 * Dismisses only a dialog that is showing. A dialog the user cancelled stays referenced, and
	 * connect replaces it because it is no longer showing.
	 */
	private void dismissDialog() {
		if (_progress != null && _progress.isShowing()) {
			_progress.dismiss();
			_progress = null;
		}
	}

	/**
	 * Asks the system to turn Bluetooth on; the result returns under BtAdapter.REQUEST_ENABLE_BT.
	 */
	private void openEnableBluetoothDialog() {
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, BtAdapter.REQUEST_ENABLE_BT);
	}

	/**
	 * Opens this app's system settings page in a new task, where permissions can be granted by
	 * hand.
	 */
	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * Explains background location. Accepting adds a lifecycle observer and then requests the
	 * missing permissions with background location included; declining closes the dialog without
	 * doing anything else.
	 */
	private void openBackgroundLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.discovery_background_location_dialog_title);
		builder.setMessage(getString(R.string.discovery_background_location_dialog_message, String.valueOf(Build.VERSION.SDK_INT)))
				.setPositiveButton(R.string.discovery_background_location_dialog_positive, (dialog, id) -> {
					// The observer times the gap between the pause and the next resume. If the
					// activity resumes less than 600 ms after pausing and background location is
					// still needed, the app settings page opens. For example, a pause at 10000 ms
					// and a resume at 10400 ms opens it, while a resume at 10700 ms does not.
					getLifecycle().addObserver(new DefaultLifecycleObserver() {
						long timestampOpen = 0;

						@Override
						public void onPause(LifecycleOwner owner) {
							timestampOpen = SystemClock.elapsedRealtime();
						}

						@Override
						public void onResume(LifecycleOwner owner) {
							long now = SystemClock.elapsedRealtime();
							// A resume with no pause before it leaves the observer registered;
							// after a pause, the first resume removes it.
							if (this.timestampOpen > 0) {
								getLifecycle().removeObserver(this);
								if (this.timestampOpen + 600 > now && shouldAskForBackgroundPermission()) {
									openAppSettings();
								}
							}
						}
					});
					openAskPermissionsDialog(true);
				})
				.setNegativeButton(R.string.discovery_background_location_dialog_negative, null);
		builder.show();
	}

	/**
	 * Starts a BLE search only when there is no connection, or its state is not 1 and it isn't
	 * searching.
	 */
	protected void searchingLayout() {
		if (CustomApplication.getConnection() == null
				|| (CustomApplication.getConnection().getState() != 1 && !CustomApplication.getConnection().isDiscovering())) {
			startDiscovery(CustomApplication.BluetoothType.LOWENERGY);
		}
	}

	private void openLocationDialog() {
		Toast.makeText(this, R.string.toast_enable_location, Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The result returns under REQUEST_LOCATION.
		startActivityForResult(intent, REQUEST_LOCATION);
	}

	/**
	 * Collects the permissions not yet granted, drops background location unless asked for, and
	 * requests the rest after one second; with nothing left to request it does nothing.
	 */
	private void openAskPermissionsDialog(boolean withBackgroundLocation) {
		List<String> permissionList = getPermissionList();
		final List<String> permissions = new ArrayList<>();

		for (int i = 0; i < permissionList.size(); i++) {
			String permission = permissionList.get(i);

			if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(permission);
			}
		}

		// Unless the call comes from the background dialog, background location is removed, so the
		// first request asks only for the foreground permissions.
		if (!withBackgroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			permissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}

		if (!permissions.isEmpty()) {
			// Stops the refresh timer so a timed search doesn't start while the request is
			// pending.
			cancelTimer();

			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Only the rationale for coarse location is checked. When the system says to
					// show it, an explanation dialog comes first; the request runs from its
					// button, and dismissing it restores the missing-permission text.
					if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.dialog_permission_title)
								.setMessage(R.string.dialog_permission_message)
								.setPositiveButton(R.string.dialog_permission_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										requestPermissions();
									}
								})
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										bluetoothText.setText(R.string.discovery_permission_missing);
										permissionDisclosure.setVisibility(View.VISIBLE);
									}
								}).show();
					} else {
						requestPermissions();
					}
				}

				void requestPermissions() {
					// The list is captured when the runnable is created, so it reflects the grants
					// as they were one second earlier.
					ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), REQUEST_M_PERMISSION_BT);
				}
			}, 1000);
		}
	}

	/**
	 * Permissions by SDK level: S and later get Bluetooth scan and connect; Q and R get background
	 * and fine location; N to P get coarse and fine location; M gets coarse location; below M the
	 * list is empty.
	 */
	private List<String> getPermissionList() {
		List<String> permissionList = new ArrayList<>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
			permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		return permissionList;
	}

	/**
	 * On S and later this gives background and fine location in place of the Bluetooth pair; below
	 * S it copies getPermissionList.
	 */
	private List<String> getLegacyBluetoothClassicPermissionList() {
		List<String> permissionList = new ArrayList<>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		} else {
			permissionList.addAll(getPermissionList());
		}

		return permissionList;
	}

	protected void deviceListItemClicked(Object item) {
		// A null item is ignored; anything else is cast to a device and connected.
		final BluetoothDevice device = (BluetoothDevice) item;

		if (device == null) {
			return;
		}
		connect(device);

	}

	protected void deviceListItemLongClicked(Object item) {
		// Must be stored before the menu shows, because onCreateContextMenu reads it.
		_longPressedDevice = (BluetoothDevice) item;
		deviceList.showContextMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the menu and sets the refresh item to match whether the current connection is
		// searching.
		super.onCreateOptionsMenu(menu);
		_menu = menu;
		getMenuInflater().inflate(R.menu.menu_discovery, menu);
		if (CustomApplication.getConnection() != null) {
			this.setRefreshView(CustomApplication.getConnection().isDiscovering());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		if (id == R.id.menu_refresh) {
			// A refresh always starts with BLE and falls back to classic only through the BLE
			// finished broadcast.
			startDiscovery(CustomApplication.BluetoothType.LOWENERGY);
		}

		return super.onOptionsItemSelected(item);
	}

	protected void ivFeedback() {
		ShareHelper.requestCustomerHelpEmailIntent(this);
	}

	/**
	 * While searching, the refresh item shows a progress view. Tapping that view restarts with BLE
	 * only during a classic search, so taps during a BLE search do nothing.
	 */
	private void setRefreshView(boolean isDiscoveryStarted) {
		if (_menu == null) {
			return;
		}

		final MenuItem item = _menu.findItem(R.id.menu_refresh);
		if (isDiscoveryStarted) {
			item.setActionView(R.layout.actionbar_refresh_indeterminate_progress);
			item.getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CustomApplication.getConnection().isDiscovering() && CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.CLASSIC) {
						Toast.makeText(getActivity(), R.string.discovery_searching_restarted, Toast.LENGTH_SHORT).show();
						startDiscovery(CustomApplication.BluetoothType.LOWENERGY);
					}
				}
			});
		} else {
			item.setActionView(null);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.device_list_context_menu, menu);

		// Compares the saved default address with the long-pressed device, so only one of the
		// set-default and clear-default entries is visible.
		final boolean isDefaultDevice = _preferences.defaultDevice().get().equals(_longPressedDevice.getAddress());

		menu.findItem(R.id.context_menu_device_default).setVisible(!isDefaultDevice);
		menu.findItem(R.id.context_menu_clear_default).setVisible(isDefaultDevice);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Saves or removes the default address, then redraws the list.
		switch (item.getItemId()) {
			case R.id.context_menu_clear_default:
				_preferences.edit().defaultDevice().remove().apply();
				break;

			case R.id.context_menu_device_default:
				_preferences.edit().defaultDevice().put(_longPressedDevice.getAddress()).apply();
				break;
		}

		_longPressedDevice = null;
		_listBaseAdapter.notifyDataSetChanged();

		return super.onContextItemSelected(item);
	}

	private void startFadeAnimation() {
		// Starts the pulse only when no animation is attached or the attached one hasn't started,
		// so repeated start broadcasts don't restart it.
		if (bluetoothCircle.getAnimation() == null || !bluetoothCircle.getAnimation().hasStarted()) {
			bluetoothCircle.setVisibility(View.VISIBLE);
			bluetoothCircle.startAnimation(fade_in_out);
		}
	}

	private void stopFadeAnimation() {
		// Hiding the circle and detaching its animation lets the next startFadeAnimation begin
		// again.
		bluetoothCircle.setVisibility(View.GONE);
		if (bluetoothCircle.getAnimation() != null) {
			bluetoothCircle.getAnimation().cancel();
			bluetoothCircle.setAnimation(null);
		}
	}

	/**
	 * The same receiver is registered twice: with the system for adapter, device and battery
	 * broadcasts, and with LocalBroadcastManager for the app's own connection and BLE events.
	 */
	private void registerReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// charging state at once and sets the refresh interval.
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(_receiver, filter);


		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_CONNECT_FAILED");
		intentFilter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_NOT_ENABLED");
		intentFilter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED");
		intentFilter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_PAIRING_FAILED");
		intentFilter.addAction("INTENT_EXTRA_BLUETOOTH_LE_DEVICE_FOUND");
		intentFilter.addAction("ACTION_BLE_DISCOVERY_FINISHED");
		intentFilter.addAction("ACTION_BLE_DISCOVERY_STARTED");
		intentFilter.addAction("DEVICE_API_VERSION_OUTDATED");

		LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, intentFilter);
	}

	private final BroadcastReceiver _receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The switch below matches raw action strings, so each case must equal the text added
			// to the filters.
			final String action = intent.getAction();

			if (action == null) {
				return;
			}

			switch (action) {
				case "com.ixnotix.topbrewer.intent.action.BLUETOOTH_CONNECT_FAILED":
					dismissDialog();
					connectFailed();
					break;
				case "com.ixnotix.topbrewer.intent.action.BLUETOOTH_NOT_ENABLED":
					openEnableBluetoothDialog();
					break;
				case "android.bluetooth.device.action.FOUND":
					final BluetoothDevice bluetoothDeviceFound =
							intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					// System ACTION_FOUND results are used only while the global type is CLASSIC;
					// BLE results arrive as a local broadcast instead.
					if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.CLASSIC) {
						BluetoothClass btClass = null;
						try {
							btClass = bluetoothDeviceFound.getBluetoothClass();
						} catch (NullPointerException e) {
							// device class unavailable, the device is skipped
						}
						// Only devices reporting both class values pass; a match hides the
						// searching view and stops the pulse.
						if (btClass != null && btClass.getMajorDeviceClass() == _majorClass && btClass.getDeviceClass() == _deviceClass) {
							stopFadeAnimation();
							searchingLayout.setVisibility(View.GONE);

							deviceTypeMap.put(bluetoothDeviceFound, CustomApplication.BluetoothType.CLASSIC);

							// Checks run in order: the last connected device when reconnecting,
							// then the default device when auto-connecting; any other device is
							// added to the list.
							if (_reConnect && _disconnectionService.isLastConnectedDevice(bluetoothDeviceFound.getAddress())) {
								connect(bluetoothDeviceFound);
							} else if (_autoConnect && _preferences.defaultDevice().get().equals(bluetoothDeviceFound.getAddress())) {
								connect(bluetoothDeviceFound);
							} else {
								_listBaseAdapter.add(bluetoothDeviceFound);
								_listBaseAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case "INTENT_EXTRA_BLUETOOTH_LE_DEVICE_FOUND": {
					final BluetoothDevice bluetoothLEDeviceFound =
							intent.getParcelableExtra("INTENT_EXTRA_BLUETOOTH_LE_DEVICE");
					if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
						// found a BLE device
						stopFadeAnimation();
						searchingLayout.setVisibility(View.GONE);

						deviceTypeMap.put(bluetoothLEDeviceFound, CustomApplication.BluetoothType.LOWENERGY);
						if (_reConnect && _disconnectionService.isLastConnectedDevice(bluetoothLEDeviceFound.getAddress())) {
							// reconnect to the last connected device
							connect(bluetoothLEDeviceFound);
						} else {
							// Setting the global type to LOWENERGY first makes connect find a
							// matching type and reuse the current BLE connection.
							if (_autoConnect && _preferences.defaultDevice().get().equals(bluetoothLEDeviceFound.getAddress())) {
								// the default device was found, connect to it
								CustomApplication.setBluetoothType(CustomApplication.BluetoothType.LOWENERGY);
								connect(bluetoothLEDeviceFound);
							} else {
								_listBaseAdapter.add(bluetoothLEDeviceFound);
								_listBaseAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case "com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED":
					// Once a device connects, the timed search stops, the dialog closes and the
					// menu screen opens.
					cancelTimer();
					dismissDialog();
					startMenuActivity();

					break;
				case "android.bluetooth.adapter.action.DISCOVERY_STARTED":
					Logger.debug(TAG, "ACTION_DISCOVERY_STARTED");
					setRefreshView(true);
					searchingLayout.setVisibility(View.VISIBLE);
					bluetoothText.setText(R.string.discovery_searching_for_topbrewers);
					permissionDisclosure.setVisibility(View.INVISIBLE);
					startFadeAnimation();
					break;
				case "ACTION_BLE_DISCOVERY_STARTED":
					Logger.debug(TAG, "ACTION_BLE_DISCOVERY_STARTED");
					setRefreshView(true);
					searchingLayout.setVisibility(View.VISIBLE);
					bluetoothText.setText(R.string.discovery_searching_for_topbrewers_le);
					permissionDisclosure.setVisibility(View.INVISIBLE);
					startFadeAnimation();
					break;
				case "android.bluetooth.adapter.action.DISCOVERY_FINISHED":
					Logger.debug(TAG, "ACTION_DISCOVERY_FINISHED " + _listBaseAdapter.getCount());
					// With no results the text changes and the pulse stops. The timer is armed in
					// every case, but it does nothing unless auto-connect is on.
					if (_listBaseAdapter.getCount() == 0) {
						bluetoothText.setText(R.string.discovery_no_topbrewers_try_again);
						stopFadeAnimation();
					}
					setRefreshView(false);
					startTimer();
					break;

				case "ACTION_BLE_DISCOVERY_FINISHED":
					Logger.debug(TAG, "ACTION_BLE_DISCOVERY_FINISHED " + _listBaseAdapter.getCount());
					// An empty BLE search falls back to classic when the legacy permissions are
					// granted; any result, or a global type other than LOWENERGY, ends without a
					// fallback. No timer is started here, so timed refresh follows only classic
					// searches.
					if (_listBaseAdapter.getCount() == 0) {
						stopFadeAnimation();
						if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
							if (isLegacyBluetoothClassicPermissionsGranted()) {
								startDiscovery(CustomApplication.BluetoothType.CLASSIC);
							} else {
								bluetoothText.setText(R.string.discovery_no_topbrewers_try_again);
							}
						}
					}
					setRefreshView(false);
					break;
				case "DEVICE_API_VERSION_OUTDATED":
					// Stops the timer, closes the connecting dialog and offers the store listing;
					// both buttons disconnect, and the positive one also opens the store and
					// finishes this activity.
					cancelTimer();
					dismissDialog();

					AlertDialog.Builder builder = new AlertDialog.Builder(DiscoveryActivity.this);
					builder.setTitle(R.string.discovery_bluetooth_apiversion_outdated_prompt_headline);
					builder.setMessage(R.string.discovery_bluetooth_apiversion_outdated_prompt_text)
							.setPositiveButton(R.string.discovery_bluetooth_apiversion_outdated_prompt_positive, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									CustomApplication.getConnection().disconnect();
									startActivity(getGooglePlayIntent(CustomApplication.getContext(), CustomApplication.getContext().getPackageName()));
									finish();
								}
							})
							.setNegativeButton(R.string.discovery_bluetooth_apiversion_outdated_prompt_negative, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									CustomApplication.getConnection().disconnect();
								}
							});
					builder.show();

					break;
				case "com.ixnotix.topbrewer.intent.action.BLUETOOTH_PAIRING_FAILED":
					// Pairing failure turns off both automatic connect paths for the rest of this
					// activity, so the device is listed rather than connected on its next find.
					_autoConnect = false;
					_reConnect = false;
					dismissDialog();
					connectFailed();
					break;

				case "android.bluetooth.adapter.action.STATE_CHANGED": { // see if we got turned off

					// Only a turn-off is handled; the missing extra maps to ERROR, which is
					// ignored.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					if (state == BluetoothAdapter.STATE_OFF) {
						showBluetoothDisabled();
					}

				}
				break;
				case "android.intent.action.BATTERY_CHANGED": { // see if we are charging or not

					// EXTRA_PLUGGED is 0 on battery and positive when plugged in, so plugged in
					// gives a 20 second timer and battery gives 60.
					int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					if (plugged > 0) {
						// we are plugged in, quick search for top brewer
						_timeToRefresh = 20;
					} else {
						_timeToRefresh = 60;
					}
				}
				break;
			}
		}
	};

	/**
	 * Builds a store link with the market scheme; if no activity resolves it, the same intent gets
	 * the web address instead.
	 */
	private static Intent getGooglePlayIntent(Context context, String packageName) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
		if (otherApps.size() <= 0) {
			intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
		}
		return intent;

	}

	/**
	 * RESULT_OK lets onPostResume search again; any other result shows the disabled state.
	 */
	protected void onActivityResult(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			_didEnableBluetooth = true;
		} else {
			showBluetoothDisabled();
		}
	}

	/**
	 * Turns the refresh item back to normal, blocks the automatic search until Bluetooth is
	 * enabled again, and empties the list.
	 */
	private void showBluetoothDisabled() {
		setRefreshView(false);
		_didEnableBluetooth = false;
		searchingLayout.setVisibility(View.VISIBLE);
		bluetoothText.setText(R.string.discovery_bluetooth_disabled);
		_listBaseAdapter.clear();
	}

	protected void onLocationActivityResult(int resultCode) {
		// The result code is ignored and the location setting is read again.
		if (!isLocationRequiredAndEnabled()) {
			setRefreshView(false);
			bluetoothText.setText(R.string.discovery_location_disabled);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean isLocationRequiredAndEnabled() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			int mode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				Logger.debug(TAG, "isLocationRequiredAndEnabled error", e);
			}

			return mode != Settings.Secure.LOCATION_MODE_OFF;
		} else {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			return lm != null && lm.isLocationEnabled();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case REQUEST_M_PERMISSION_BT:
				boolean permissionGranted = true;

				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						Logger.debug(TAG, "Permission Granted: " + permissions[i]);
					} else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						Logger.debug(TAG, "Permission Denied: " + permissions[i]);
						permissionGranted = false;
						break;
					}
				}

				if (!permissionGranted) {
					cancelTimer();
					bluetoothText.setText(R.string.discovery_permission_missing);
					permissionDisclosure.setVisibility(View.VISIBLE);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
						&& permissions.length > 0
						&& !permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
						&& shouldAskForBackgroundPermission()) {
					openBackgroundLocationDialog();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Schedules one restart after _timeToRefresh seconds, so 60 becomes 60000 ms. The task runs on
	 * the timer thread, so it only posts a message to the main-thread handler.
	 */
	private synchronized void startTimer() {
		if (!_autoConnect) {
			return; // periodic refresh only in auto-connect mode
		}

		cancelTimer();
		_refreshTimer = new Timer();
		_refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				_handler.sendMessage(Message.obtain(_handler, HANDLE_START_DISCOVERY));
			}
		}, _timeToRefresh * 1000);
	}

	private synchronized void cancelTimer() {
		// Cancelling discards the pending task; nulling lets startTimer and later calls see that
		// no timer exists.
		if (_refreshTimer != null) {
			_refreshTimer.cancel();
			_refreshTimer = null;
		}
	}

	/**
	 * Holds the activity through a weak reference so queued messages don't keep it alive after it
	 * is gone.
	 */
	private static class DiscoveryHandler extends Handler {
		final WeakReference<DiscoveryActivity> reference;

		public DiscoveryHandler(DiscoveryActivity discoveryActivity) {
			reference = new WeakReference<DiscoveryActivity>(discoveryActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLE_START_DISCOVERY:
					IDeviceConnection connection = CustomApplication.getConnection();
					DiscoveryActivity activity = reference.get();
					// The timed restart is skipped when the activity is gone, there is no
					// connection, or the connection is connected, searching or in state 1.
					if (activity != null && connection != null && !connection.isConnected()
							&& !connection.isDiscovering() && connection.getState() != 1) {
						activity.startDiscovery(CustomApplication.BluetoothType.LOWENERGY);
					}

					break;
			}
		}
	}
}
