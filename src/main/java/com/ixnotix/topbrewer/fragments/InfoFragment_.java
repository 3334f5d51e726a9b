/*
 * Sets up the info screen on top of InfoFragment. onCreate registers this fragment as view
 * listener with its own notifier. onCreateView inflates fragment_info unless the base returns a
 * view, and onViewCreated triggers onViewChanged, which binds the two text views and sends clicks
 * on reset, clean and feedback to btnReset, btnClean and ivFeedback. Instances come from
 * builder(), which creates this subclass; an instance created another way gets none of this
 * wiring.
 */
package com.ixnotix.topbrewer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.ui.CustomTextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoFragment_ extends InfoFragment
	implements HasViews, OnViewChangedListener
{
	/**
	 * Holds only this fragment as listener, so notifyViewChanged reaches nothing else.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Set from onCreateView until onDestroyView; outside that span internalFindViewById returns
	 * null.
	 */
	private View contentView_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init_ registers onViewChanged with this instance's notifier, then the previous one is
		// put back once super.onCreate returns.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		if (contentView_ == null) {
			return null;
		}
		return ((T) contentView_.findViewById(id));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view from the base takes precedence; fragment_info is inflated only when the base
		// returns null.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			contentView_ = inflater.inflate(R.layout.fragment_info, container, false);
		}
		return contentView_;
	}

	/**
	 * The views are dropped with the content view; the next onViewCreated binds them again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		contentView_ = null;
		tbVersionText = null;
		tbStatus = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The base runs first, so in its onViewCreated tbVersionText and tbStatus are still
		// unbound, or null after an earlier onDestroyView.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static InfoFragment_.FragmentBuilder_ builder() {
		// Arguments set on the builder reach the fragment through setArguments in build.
		return new InfoFragment_.FragmentBuilder_();
	}

	/**
	 * Each null check skips a listener when the layout lacks that id.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		// Both ids are cast to CustomTextView; an id missing from the layout leaves its field
		// null.
		tbVersionText = ((CustomTextView) hasViews.internalFindViewById(R.id.tbVersionText));
		tbStatus = ((CustomTextView) hasViews.internalFindViewById(R.id.tbStatus));
		View view_info_reset = hasViews.internalFindViewById(R.id.info_reset);
		View view_info_clean = hasViews.internalFindViewById(R.id.info_clean);
		View view_info_feedback = hasViews.internalFindViewById(R.id.info_feedback);
		if (view_info_reset!= null) {
			view_info_reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InfoFragment_.this.btnReset();
				}
			});
		}
		if (view_info_clean!= null) {
			view_info_clean.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InfoFragment_.this.btnClean();
				}
			});
		}
		if (view_info_feedback!= null) {
			view_info_feedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InfoFragment_.this.ivFeedback();
				}
			});
		}
	}

	public static class FragmentBuilder_
		extends FragmentBuilder<InfoFragment_.FragmentBuilder_, InfoFragment>
	{

		@Override
		public InfoFragment build() {
			InfoFragment_ fragment_ = new InfoFragment_();
			// The wired subclass is returned, typed as InfoFragment.
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
