/*
 * Extends BrewActivity with the wiring it needs at run time. Before the base onCreate runs, init_
 * loads the continuous rotation animation, obtains the ResourceUtils_ helper and copies the order
 * id, drink name, image name and custom name from the launching intent into fields. setContentView
 * then notifies this activity's OnViewChangedNotifier, on which init_ registered the activity.
 * That call reaches onViewChanged, which looks up the views, hooks the stop button and calls the
 * base init. IntentBuilder_ launches the screen and writes its extras under the keys that
 * injectExtras_ reads.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ixnotix.topbrewer.ui.CustomTextView;
import com.ixnotix.topbrewer.utils.ResourceUtils_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BrewActivity_ extends BrewActivity
    implements HasViews, OnViewChangedListener
{
	/**
	 * IntentBuilder_'s setters and injectExtras_ share these intent keys, so a key renamed on one
	 * side only is silently never read.
	 */
	public static final String ORDER_ID_EXTRA = "_orderId";
	public static final String DRINK_NAME_EXTRA = "_drinkName";
	public static final String IMAGE_NAME_EXTRA = "_imageName";
	public static final String CUSTOM_NAME_EXTRA = "_customName";
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public final <T extends View> T internalFindViewById(int id) {
		// onViewChanged looks views up through this method; findViewById gives null for an id
		// absent from the current layout, and the generic type is only checked at the caller's
		// cast.
		return findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init_ registers onViewChanged with this instance's notifier, then the previous one is
		// put back once super.onCreate returns.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Called before super.onCreate, so the animation, the helper and the extras are already
		// assigned while the base onCreate runs.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Triggers onViewChanged, which binds the views and then calls init().
		setContentView(R.layout.activity_brew);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		continuous_rotation = AnimationUtils.loadAnimation(this, R.anim.continuous_rotation);
		_resourceUtils = ResourceUtils_.getInstance_(this);
		injectExtras_();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Each overload notifies only after the layout is set, so any later setContentView call
		// binds the fields to the new views and runs init() again.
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
	 * Example: intent(this)._orderId(12)._drinkName(name).startForResult(1338) stores 12 and the
	 * name under ORDER_ID_EXTRA and DRINK_NAME_EXTRA; FragmentActivity_ routes code 1338 to
	 * onBrewResult.
	 */
	public static BrewActivity_.IntentBuilder_ intent(Context context) {
		return new BrewActivity_.IntentBuilder_(context);
	}

	/**
	 * A start for result made through this builder reports back to that fragment's
	 * onActivityResult.
	 */
	public static BrewActivity_.IntentBuilder_ intent(Fragment supportFragment) {
		return new BrewActivity_.IntentBuilder_(supportFragment);
	}

	/**
	 * initializeActionbar returns at once for this screen; init runs after all fields are
	 * assigned.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		// The casts assume these view types in activity_brew, and an id missing from the layout
		// leaves its field null.
		tbStatus = ((CustomTextView) hasViews.internalFindViewById(R.id.tbStatus));
		tbName = ((CustomTextView) hasViews.internalFindViewById(R.id.tbName));
		tbCustomName = ((CustomTextView) hasViews.internalFindViewById(R.id.tbCustomName));
		menuIcon = ((ImageView) hasViews.internalFindViewById(R.id.menuIcon));
		spinner = ((ImageView) hasViews.internalFindViewById(R.id.spinner));
		fadedBackgroundColor = hasViews.internalFindViewById(R.id.fadedBackgroundColor);
		fadedBackgroundImage = hasViews.internalFindViewById(R.id.fadedBackgroundImage);
		View view_tbStopButton = hasViews.internalFindViewById(R.id.tbStopButton);
		// When the layout has no stop button, no listener is set and tbStopButton is never called
		// from here.
		if (view_tbStopButton!= null) {
			view_tbStopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BrewActivity_.this.tbStopButton();
				}
			});
		}
		initializeActionbar();
		init();
	}

	/**
	 * Only keys present in the intent overwrite fields, so a missing key keeps the field's
	 * current value.
	 */
	private void injectExtras_() {
		// getExtras is null for an intent without extras, which leaves all four fields as they
		// were.
		Bundle extras_ = getIntent().getExtras();
		if (extras_!= null) {
			if (extras_.containsKey(ORDER_ID_EXTRA)) {
				// If the key holds a value that is not an int, Bundle.getInt logs a warning and
				// yields 0.
				_orderId = extras_.getInt(ORDER_ID_EXTRA);
			}
			if (extras_.containsKey(DRINK_NAME_EXTRA)) {
				_drinkName = extras_.getString(DRINK_NAME_EXTRA);
			}
			if (extras_.containsKey(IMAGE_NAME_EXTRA)) {
				_imageName = extras_.getString(IMAGE_NAME_EXTRA);
			}
			if (extras_.containsKey(CUSTOM_NAME_EXTRA)) {
				_customName = extras_.getString(CUSTOM_NAME_EXTRA);
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		// Keeps the fields in step with a later setIntent, such as one made from onNewIntent; the
		// views are not rebound and init() does not run again.
		super.setIntent(newIntent);
		injectExtras_();
	}

	public static class IntentBuilder_
		extends ActivityIntentBuilder<BrewActivity_.IntentBuilder_>
	{

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, BrewActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), BrewActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// The fragment comes first when present. Otherwise an Activity context starts for a
			// result with lastOptions, and any other context starts plainly, with no result and no
			// options.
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

		/**
		 * These setters write under the same keys that injectExtras_ reads.
		 */
		public BrewActivity_.IntentBuilder_ _orderId(int orderId) {
			return super.extra(ORDER_ID_EXTRA, orderId);
		}

		public BrewActivity_.IntentBuilder_ _drinkName(String drinkName) {
			return super.extra(DRINK_NAME_EXTRA, drinkName);
		}

		public BrewActivity_.IntentBuilder_ _imageName(String imageName) {
			return super.extra(IMAGE_NAME_EXTRA, imageName);
		}

		public BrewActivity_.IntentBuilder_ _customName(String customName) {
			return super.extra(CUSTOM_NAME_EXTRA, customName);
		}

	}

}
