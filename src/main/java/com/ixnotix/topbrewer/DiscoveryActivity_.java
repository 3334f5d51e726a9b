/*
 * Extends DiscoveryActivity with the wiring it needs at run time. Before the base onCreate runs,
 * init_ loads the connecting-dialog string and the fade animation, gets the layout inflater,
 * creates DevicePreferences_, obtains the list adapter and disconnection service, and reads the
 * auto-connect and reconnect flags from the intent. setContentView then drives onViewChanged,
 * which binds the device list and status views and connects taps, item clicks and long presses to
 * the base handlers. onActivityResult fans results out by request code. IntentBuilder_ launches
 * the screen with the two flags.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ixnotix.topbrewer.adapters.CustomBaseAdapter_;
import com.ixnotix.topbrewer.preferences.DevicePreferences_;
import com.ixnotix.topbrewer.services.DisconnectionService_;
import com.ixnotix.topbrewer.ui.CustomTextView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DiscoveryActivity_ extends DiscoveryActivity
    implements HasViews, OnViewChangedListener
{
	/**
	 * IntentBuilder_'s _autoConnect and _reConnect write the boolean flags under these keys, and
	 * injectExtras_ reads them.
	 */
	public static final String AUTO_CONNECT_EXTRA = "_autoConnect";
	public static final String RE_CONNECT_EXTRA = "_reConnect";
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public final <T extends View> T internalFindViewById(int id) {
		// Gives null for an id that is not in the current layout, which the null checks in
		// onViewChanged rely on.
		return findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init_ registers onViewChanged with this instance's notifier, then the previous one is
		// put back once super.onCreate returns.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Assigns the string, animation, inflater, preferences, beans and flags before
		// super.onCreate, so the base onCreate already sees them.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Triggers onViewChanged, which binds the views and their listeners.
		setContentView(R.layout.activity_discovery);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		Resources resources_ = this.getResources();
		dialog_connecting_device = resources_.getString(R.string.dialog_connecting_device);
		fade_in_out = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
		// The inflater comes from this activity, so the views it inflates use the activity's
		// theme.
		_inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// A new DevicePreferences_ is made for each activity instance.
		_preferences = new DevicePreferences_(this);
		_listBaseAdapter = CustomBaseAdapter_.getInstance_(this);
		_disconnectionService = DisconnectionService_.getInstance_(this);
		injectExtras_();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Notifying after every layout change binds the fields again and attaches all listeners to
		// the new views.
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	/**
	 * Example: intent(context)._autoConnect(true)._reConnect(false) puts true and false under the
	 * two keys, and injectExtras_ copies them into the fields.
	 */
	public static DiscoveryActivity_.IntentBuilder_ intent(Context context) {
		return new DiscoveryActivity_.IntentBuilder_(context);
	}

	public static DiscoveryActivity_.IntentBuilder_ intent(Fragment supportFragment) {
		return new DiscoveryActivity_.IntentBuilder_(supportFragment);
	}

	/**
	 * Each null check skips a listener when the layout lacks that id. The item listeners hand the
	 * adapter's item at the clicked position to the base methods.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		deviceList = ((ListView) hasViews.internalFindViewById(R.id.deviceList));
		searchingLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.searchingLayout));
		bluetoothText = ((CustomTextView) hasViews.internalFindViewById(R.id.bluetoothText));
		permissionDisclosure = ((CustomTextView) hasViews.internalFindViewById(R.id.permissionDisclosure));
		tbVersionText = ((CustomTextView) hasViews.internalFindViewById(R.id.tbVersionText));
		bluetoothCircle = ((ImageView) hasViews.internalFindViewById(R.id.bluetoothCircle));
		// ivFeedback is not kept in a field; its view is used only to attach the click.
		View view_ivFeedback = hasViews.internalFindViewById(R.id.ivFeedback);
		if (view_ivFeedback!= null) {
			view_ivFeedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DiscoveryActivity_.this.ivFeedback();
				}
			});
		}
		if (searchingLayout!= null) {
			searchingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DiscoveryActivity_.this.searchingLayout();
				}
			});
		}
		if (deviceList!= null) {
			deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The item comes from the parent's adapter rather than _listBaseAdapter, so
					// the position and the item follow the numbering the list itself uses.
					DiscoveryActivity_.this.deviceListItemClicked(parent.getAdapter().getItem(position));
				}
			});
			deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					DiscoveryActivity_.this.deviceListItemLongClicked(parent.getAdapter().getItem(position));
					// Returning true consumes the long press, so it is not also reported as a
					// plain click.
					return true;
				}
			});
		}
	}

	/**
	 * Only keys present in the intent overwrite fields, so a missing key keeps the field's
	 * current value.
	 */
	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		// With no extras bundle, both flags keep their field values.
		if (extras_!= null) {
			if (extras_.containsKey(AUTO_CONNECT_EXTRA)) {
				// Bundle.getBoolean gives false if the key holds a value that is not a boolean.
				_autoConnect = extras_.getBoolean(AUTO_CONNECT_EXTRA);
			}
			if (extras_.containsKey(RE_CONNECT_EXTRA)) {
				_reConnect = extras_.getBoolean(RE_CONNECT_EXTRA);
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		// Refreshes only the two flags; the bound views and listeners stay as they are.
		super.setIntent(newIntent);
		injectExtras_();
	}

	/**
	 * Request 100 is the Bluetooth enable prompt and 7891 the location settings screen; other
	 * request codes are left to the base class only.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class sees every result first, and the switch then adds the handling for
		// specific codes.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 100:
				// This calls the one-argument overload of onActivityResult in the base class, not
				// this method again.
				DiscoveryActivity_.this.onActivityResult(resultCode);
				break;
			case 7891:
				// onLocationActivityResult receives only resultCode, and the data intent is not
				// passed on.
				DiscoveryActivity_.this.onLocationActivityResult(resultCode);
				break;
		}
	}

	public static class IntentBuilder_
		extends ActivityIntentBuilder<DiscoveryActivity_.IntentBuilder_>
	{

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, DiscoveryActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// The fragment's activity becomes the builder's context, and the fragment is kept for
			// startForResult.
			super(fragment.getActivity(), DiscoveryActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Uses the same order as the other builders: the fragment first, then an Activity
			// context with lastOptions, then a plain start without a result.
			if (fragmentSupport_!= null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
				} else {
					context.startActivity(intent);
				}
			}
			return new PostActivityStarter(context);
		}

		public DiscoveryActivity_.IntentBuilder_ _autoConnect(boolean autoConnect) {
			return super.extra(AUTO_CONNECT_EXTRA, autoConnect);
		}

		public DiscoveryActivity_.IntentBuilder_ _reConnect(boolean reConnect) {
			return super.extra(RE_CONNECT_EXTRA, reConnect);
		}

	}

}
