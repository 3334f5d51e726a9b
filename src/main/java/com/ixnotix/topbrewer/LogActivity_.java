/*
 * Extends LogActivity with the wiring it needs at run time. init_ only registers this activity on
 * the notifier, and no beans, resources or extras are read. setContentView triggers onViewChanged,
 * which binds the log TextView and its NestedScrollView, attaches the tap and long-press handlers
 * to the log and then calls initializeActionbar. No init() step follows.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LogActivity_ extends LogActivity
    implements HasViews, OnViewChangedListener
{
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public final <T extends View> T internalFindViewById(int id) {
		// onViewChanged looks views up through this method, which gives null when the id is not in
		// activity_log.
		return findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init_ registers onViewChanged with this instance's notifier, then the previous one is
		// put back once super.onCreate returns.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Triggers onViewChanged, which binds the views and sets up the action bar.
		setContentView(R.layout.activity_log);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Notifying here binds tbLog and scrollView again and sets up the action bar again on
		// every setContentView.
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

	public static LogActivity_.IntentBuilder_ intent(Context context) {
		return new LogActivity_.IntentBuilder_(context);
	}

	/**
	 * When a fragment is given, a start for result reports back to that fragment.
	 */
	public static LogActivity_.IntentBuilder_ intent(Fragment supportFragment) {
		return new LogActivity_.IntentBuilder_(supportFragment);
	}

	/**
	 * A tap on the log shows a hint and a long press shares it; the long press is always reported
	 * as handled.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		tbLog = ((TextView) hasViews.internalFindViewById(R.id.tbLog));
		scrollView = ((NestedScrollView) hasViews.internalFindViewById(R.id.scrollView));
		// Both listeners depend on tbLog, so without it neither a tap nor a long press is handled.
		if (tbLog!= null) {
			tbLog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LogActivity_.this.tbLog();
				}
			});
			tbLog.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					LogActivity_.this.tbLogLongClick();
					return true;
				}
			});
		}
		// Runs even when tbLog is missing, after any listeners are attached.
		initializeActionbar();
	}

	public static class IntentBuilder_
		extends ActivityIntentBuilder<LogActivity_.IntentBuilder_>
	{

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, LogActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// The fragment's activity serves as the context that builds the intent.
			super(fragment.getActivity(), LogActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// The fragment comes first, then an Activity context with lastOptions; any other
			// context starts without a result.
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
