/*
 * Extends FragmentActivity with the wiring it needs at run time. Before the base onCreate runs,
 * init_ obtains the disconnection service and the database connection. setContentView then
 * triggers onViewChanged, which finds the tab layout and the custom ViewPager and calls
 * initializeActionbar and then init. onActivityResult runs the base handling and then routes
 * request codes 100 and 1338 to their own overloads. IntentBuilder_ starts the screen without
 * extras.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.ixnotix.topbrewer.database.DatabaseConnection_;
import com.ixnotix.topbrewer.services.DisconnectionService_;
import com.ixnotix.topbrewer.ui.ViewPager;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentActivity_ extends FragmentActivity
    implements HasViews, OnViewChangedListener
{
	/**
	 * This activity owns the notifier, and its setContentView overloads notify it, which calls
	 * onViewChanged here.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public final <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init_ registers onViewChanged with this instance's notifier, then the previous one is
		// put back once super.onCreate returns.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Puts _disconnectionService and _db in place before super.onCreate, so the base onCreate
		// can use them.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Goes after super.onCreate, which creates the pager adapter that init() attaches.
		setContentView(R.layout.activity_fragment);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		_disconnectionService = DisconnectionService_.getInstance_(this);
		_db = DatabaseConnection_.getInstance_(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		// A later setContentView runs onViewChanged again, so initializeActionbar and init() run
		// again on the new views.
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

	public static FragmentActivity_.IntentBuilder_ intent(Context context) {
		return new FragmentActivity_.IntentBuilder_(context);
	}

	public static FragmentActivity_.IntentBuilder_ intent(Fragment supportFragment) {
		return new FragmentActivity_.IntentBuilder_(supportFragment);
	}

	/**
	 * The action bar is set up before init(), which wires the tabs only when an action bar exists.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		// tabLayout and viewPager stay null if activity_fragment lacks the id, and nothing here
		// checks them before init().
		tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayout));
		viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.viewPager));
		initializeActionbar();
		init();
	}

	/**
	 * Request 100 is the customize screen and 1338 the brew screen; other request codes are left
	 * to the base class only.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base handling runs first for every request code, and codes not listed below get
		// nothing more.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 100:
				// This calls a two-argument overload in the base class, not this method again, and
				// it receives the returned data.
				FragmentActivity_.this.onActivityResult(resultCode, data);
				break;
			case 1338:
				FragmentActivity_.this.onBrewResult(resultCode, data);
				break;
		}
	}

	public static class IntentBuilder_
		extends ActivityIntentBuilder<FragmentActivity_.IntentBuilder_>
	{

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			// This builder adds no extras of its own, and the activity reads none.
			super(context, FragmentActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), FragmentActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// The fragment comes first, then an Activity context that keeps lastOptions, else a
			// plain start that can return no result.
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

	}

}
