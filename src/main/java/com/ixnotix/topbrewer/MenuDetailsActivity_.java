/*
 * Subclass of MenuDetailsActivity that wires the screen up around its layout. onCreate first runs
 * init_, which fetches system services, shared helpers, intent extras and any saved order, then
 * runs the parent onCreate, then inflates menu_details. Every setContentView variant fires the
 * notifier, so onViewChanged can look up the views, attach click handlers and finally call
 * initializeActionbar and init. The nested IntentBuilder_ launches this screen and writes values
 * under the same extra keys that injectExtras_ later reads back, and getBean/putBean keep a
 * per-instance map keyed by class.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ixnotix.topbrewer.database.DatabaseConnection_;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.preferences.PreferenceHelper_;
import com.ixnotix.topbrewer.services.DisconnectionService_;
import com.ixnotix.topbrewer.ui.CustomTextView;
import com.ixnotix.topbrewer.utils.ResourceUtils_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MenuDetailsActivity_ extends MenuDetailsActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{
	/**
	 * These keys are shared by IntentBuilder_, which writes them, and injectExtras_, which reads
	 * them; if one side changes its key, the field is simply never set, because a missing key is
	 * skipped.
	 */
	public static final String UNIQUE_IDENTIFIER_EXTRA = "_uniqueIdentifier";
	public static final String MENU_ID_EXTRA = "_menuId";
	public static final String FAVORITE_ID_EXTRA = "_favoriteId";
	public static final String PRICE_EXTRA = "_price";
	/**
	 * Owned by this instance: it collects the listeners registered during init_ and is fired from
	 * each setContentView override.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?> , Object> beans_ = new HashMap<>();

	@Override
	public final <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This notifier is installed as the current one while init_ and the parent onCreate run,
		// so registrations made then land here; the previous notifier is put back afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// This goes through the override below, so inflating the layout is what triggers
		// onViewChanged; the view fields stay null until this call.
		setContentView(R.layout.menu_details);
	}

	private void init_(Bundle savedInstanceState) {
		// Registers with the notifier installed in onCreate; it has to happen before
		// setContentView or onViewChanged would never run.
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		_inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		_inputManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		_resourceUtils = ResourceUtils_.getInstance_(this);
		_disconnectionService = DisconnectionService_.getInstance_(this);
		_db = DatabaseConnection_.getInstance_(this);
		_preferenceHelper = PreferenceHelper_.getInstance_(this);
		// Extras are read before the parent onCreate, so fields such as _menuId already hold their
		// values when it runs.
		injectExtras_();
		// On a fresh start the bundle is null and _lastOrder keeps its default; after recreation
		// it comes back from onSaveInstanceState.
		restoreSavedInstanceState_(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Fired only after the hierarchy exists, so the lookups in onViewChanged find the inflated
		// views.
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

	public static MenuDetailsActivity_.IntentBuilder_ intent(Context context) {
		return new MenuDetailsActivity_.IntentBuilder_(context);
	}

	public static MenuDetailsActivity_.IntentBuilder_ intent(Fragment supportFragment) {
		return new MenuDetailsActivity_.IntentBuilder_(supportFragment);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getBean(Class<T> beanClass) {
		// Returns null for a class that was never put.
		return ((T) beans_.get(beanClass));
	}

	@Override
	public <T> void putBean(Class<T> beanClass, T bean) {
		beans_.put(beanClass, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A lookup returns null when the layout lacks that id; the field is assigned anyway, and
		// only the views that get a click handler are null-checked below.
		scrollContent = ((LinearLayout) hasViews.internalFindViewById(R.id.scrollContent));
		buttonLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.buttonLayout));
		menuIcon = ((ImageView) hasViews.internalFindViewById(R.id.menuIcon));
		tbName = ((CustomTextView) hasViews.internalFindViewById(R.id.tbName));
		tbCustomName = ((CustomTextView) hasViews.internalFindViewById(R.id.tbCustomName));
		progress = hasViews.internalFindViewById(R.id.progress);
		tbAddFavorite = ((CustomTextView) hasViews.internalFindViewById(R.id.tbAddFavorite));
		tbDeleteFavorite = ((CustomTextView) hasViews.internalFindViewById(R.id.tbDeleteFavorite));
		tbUpdateFavorite = ((CustomTextView) hasViews.internalFindViewById(R.id.tbUpdateFavorite));
		// tbCancel and tbStart are kept only as locals because they are needed just to attach
		// listeners.
		View view_cancel = hasViews.internalFindViewById(R.id.tbCancel);
		View view_tbStart = hasViews.internalFindViewById(R.id.tbStart);
		if (view_cancel!= null) {
			view_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MenuDetailsActivity_.this.cancel();
				}
			});
		}
		if (tbCustomName!= null) {
			tbCustomName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MenuDetailsActivity_.this.tbCustomName();
				}
			});
		}
		if (view_tbStart!= null) {
			view_tbStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MenuDetailsActivity_.this.tbStart();
				}
			});
		}
		if (tbAddFavorite!= null) {
			tbAddFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MenuDetailsActivity_.this.tbAddFavorite();
				}
			});
		}
		if (tbDeleteFavorite!= null) {
			tbDeleteFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MenuDetailsActivity_.this.tbDeleteFavorite();
				}
			});
		}
		if (tbUpdateFavorite!= null) {
			tbUpdateFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MenuDetailsActivity_.this.tbUpdateFavorite();
				}
			});
		}
		// Action bar setup and init run last, after every view field and click handler is in
		// place.
		initializeActionbar();
		init( );
	}

	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		if (extras_!= null) {
			// Each extra is applied only when present, so a launch without _price, for example,
			// leaves that field at its current value instead of zeroing it.
			if (extras_.containsKey(UNIQUE_IDENTIFIER_EXTRA)) {
				_uniqueIdentifier = extras_.getString(UNIQUE_IDENTIFIER_EXTRA);
			}
			if (extras_.containsKey(MENU_ID_EXTRA)) {
				_menuId = extras_.getInt(MENU_ID_EXTRA);
			}
			if (extras_.containsKey(FAVORITE_ID_EXTRA)) {
				_favoriteId = extras_.getInt(FAVORITE_ID_EXTRA);
			}
			if (extras_.containsKey(PRICE_EXTRA)) {
				_price = extras_.getDouble(PRICE_EXTRA);
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		// Re-reads the extras whenever the intent is replaced, so the fields follow the new
		// intent; saved-state restoration is not repeated here.
		injectExtras_();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only _lastOrder survives recreation; the extra-based fields are rebuilt from the intent
		// instead.
		savedInstanceState.putParcelable("_lastOrder", _lastOrder);
	}

	private void restoreSavedInstanceState_(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return ;
		}
		_lastOrder = ((Order) savedInstanceState.getParcelable("_lastOrder"));
	}

	public static class IntentBuilder_
		extends ActivityIntentBuilder<MenuDetailsActivity_.IntentBuilder_>
	{

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, MenuDetailsActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// The fragment's hosting activity is used as the context, so the fragment has to be
			// attached when the builder is created.
			super(fragment.getActivity(), MenuDetailsActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Launching through the fragment routes the result to the fragment's onActivityResult
			// rather than the activity's.
			if (fragmentSupport_!= null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
				} else {
					// A context that is not an activity cannot receive a result, so the intent is
					// started plainly and requestCode goes unused.
					context.startActivity(intent);
				}
			}
			return new PostActivityStarter(context);
		}

		/**
		 * Each setter stores its value under the key injectExtras_ reads and returns the builder,
		 * e.g. intent(ctx)._menuId(3)._price(2.5).start().
		 */
		public MenuDetailsActivity_.IntentBuilder_ _uniqueIdentifier(String uniqueIdentifier) {
			return super.extra(UNIQUE_IDENTIFIER_EXTRA, uniqueIdentifier);
		}

		public MenuDetailsActivity_.IntentBuilder_ _menuId(int menuId) {
			return super.extra(MENU_ID_EXTRA, menuId);
		}

		public MenuDetailsActivity_.IntentBuilder_ _favoriteId(int favoriteId) {
			return super.extra(FAVORITE_ID_EXTRA, favoriteId);
		}

		public MenuDetailsActivity_.IntentBuilder_ _price(double price) {
			return super.extra(PRICE_EXTRA, price);
		}

	}

}
