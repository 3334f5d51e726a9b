/*
 * Shows the drink menu as a grid whose first item is a header with machine status and temperature
 * rows. The menu is asked for by starting the queue runner service, and a retry timer repeats the
 * request while the adapter is still empty. Menu updates arrive through the menu service callback
 * and go into the adapter. A tap either opens the customization screen or places a quick order
 * through the host activity's listener. A long press stores the item in longPressedObject, and the
 * context menu later reads it to brew or delete a favorite. init must run before the first
 * onResume, because the retry and its condition are set up there.
 */
package com.ixnotix.topbrewer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnotix.topbrewer.MenuDetailsActivity_;
import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.adapters.MenuItemAdapter;
import com.ixnotix.topbrewer.adapters.RecyclerViewAdapterBase;
import com.ixnotix.topbrewer.bluetooth.QueueRunnerService_;
import com.ixnotix.topbrewer.database.DatabaseConnection;
import com.ixnotix.topbrewer.entities.Ingredient;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.entities.OrderIngredient;
import com.ixnotix.topbrewer.entities.RetryTimer;
import com.ixnotix.topbrewer.entities.Temperatures;
import com.ixnotix.topbrewer.entities.Variant;
import com.ixnotix.topbrewer.preferences.DevicePreferences_;
import com.ixnotix.topbrewer.preferences.PreferenceHelper;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;
import com.ixnotix.topbrewer.responses.TemperaturesDeviceResponse;
import com.ixnotix.topbrewer.services.MenuService;
import com.ixnotix.topbrewer.services.MenuService_;
import com.ixnotix.topbrewer.services.observer.Callback;
import com.ixnotix.topbrewer.ui.CustomTextView;
import com.ixnotix.topbrewer.ui.SpacesItemDecoration2;

import java.util.List;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public class MenuFragment extends Fragment {

	public static final String TAG = "MenuFragment";

	
	/**
	 * Repeats the menu request. init gives it the request as its action and "adapter still has no
	 * data" as its condition; onResume starts it, while onPause and setMenuItems stop it.
	 */
	private RetryTimer getMenuRetry = new RetryTimer();

	
	
	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

		
		/**
		 * Calling setHasOptionsMenu will make this Fragment add items to the
		 * Activity's menu as part of the action bar, and the fragment will
		 * receive the usual callbacks.
		 */
		setHasOptionsMenu(true);
		return null;

	}

	/**
	 * Builds the adapter and header before the retry, because the retry condition and the menu
	 * callback both use the adapter.
	 */
	public void init() {
		initListViewWithAdapter();
		initListViewHeader();

		getMenuRetry.init(new Handler(), () -> {
			startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU");
		}, () -> {
			return _adapter.getDataSize() == 0;
		});

		// Empty lists are skipped, so an empty update neither clears the shown menu nor stops the
		// retry; only setMenuItems stops it.
		_menuService.registerMenuCallback(getActivity(), new Callback<List<Object>>() {
			@Override
			public void onUpdate(List<Object> items) {
				if (!items.isEmpty()) {
					setMenuItems(items);
				}
			}
		}, true);
	}
	

	private void initListViewWithAdapter() {

		_adapter.setOnItemClickListener(new RecyclerViewAdapterBase.OnItemClickListener<Object>() {
			
			@Override
			public void onItemClick(View view, Object item, int position, long id) {
				menuListItemClicked(item);
			}
		});
		
		_adapter.setOnItemLongClickListener(new RecyclerViewAdapterBase.OnItemLongClickListener<Object>(){

			@Override
			public boolean onItemLongClick(View view, Object item, int position,
					long id) {
				menuListItemLongClicked(item);
				return true;
			}
		});
		
		// Column count is the usable width divided by the minimum card width, rounded down and
		// never below 2. For example, 1080 px minus a 32 px margin over 300 px gives 3.49, so 3
		// spans; a 500 px screen gives 1, which becomes 2.
		float columns_min_dimeniston = getResources().getDimension(R.dimen.cards_columns_min_width);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float horizontal_margin = getResources().getDimension(R.dimen.horizontal_margin);
		
		float screenWidth  = (metrics.widthPixels - horizontal_margin);
		float columns_count = screenWidth / columns_min_dimeniston;
		
		final int spans = Math.max(2, (int)Math.floor(columns_count));

		
		GridLayoutManager layoutManager = new GridLayoutManager(menuList.getContext(), spans);
		// Prefetches about five rows' worth of cards.
		layoutManager.setInitialPrefetchItemCount(spans * 5);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// Items the adapter marks as full width, such as the header, take every column;
				// all others take one.
				if (_adapter.shouldViewSpanWidth(position)) {
					return spans;
				}
				return 1;
			}
		});
		
		menuList.setLayoutManager(layoutManager);
		menuList.setItemAnimator(new DefaultItemAnimator());
		
		// The decoration is given the span count so it can space the cards in each column.
		SpacesItemDecoration2 spacesItemDecoration = new SpacesItemDecoration2((int)getResources().getDimension(R.dimen.card_margin), spans);
		menuList.addItemDecoration(spacesItemDecoration);

		menuList.setAdapter(_adapter);

		menuList.scheduleLayoutAnimation();
		
		ViewCompat.setNestedScrollingEnabled(menuList, true);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering the list lets menuList.showContextMenu in menuListItemLongClicked reach
		// onCreateContextMenu.
		this.registerForContextMenu(this.menuList);
	}

	protected RecyclerView menuList;
	protected LayoutInflater _inflater;
	protected MenuItemAdapter _adapter;
	protected DevicePreferences_ _preferences;
	protected PreferenceHelper _preferenceHelper;
	protected MenuService _menuService;
	protected DatabaseConnection _db;

	protected Animation fade_in_out;

	/**
	 * True until the first onResume; it separates the first menu request from later resumes.
	 */
	private boolean firstTime = true;

	private View progress;
	private FragmentActivityListener _callback;
	private ImageView statusIcon;
	private ImageView statusIconFade;
	private CustomTextView tbStatus;

	@Override
	public void onResume() {
		super.onResume();

		_preferenceHelper.isCustomizationEnabled(getActivity());
		
		// The menu is requested and the retry armed on the first resume of this instance; a later
		// resume re-arms the retry while the menu is still empty.
		if (firstTime) {
			//fill menu
			startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU");
			getMenuRetry.start( 2000); //2 sec

			firstTime = false;
		} else if (_adapter.getDataSize() == 0) {
			// Resumed before the menu arrived: the retry stopped in onPause starts again.
			getMenuRetry.start( 2000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping here keeps the retry from starting the service while the fragment is paused;
		// onResume restarts it if the menu is still empty.
		getMenuRetry.stop();
	}

	/**
	 * Holds one inflated row per temperature and is filled by setTemperatures; the header button
	 * expands or collapses it.
	 */
	private LinearLayout layoutWithTemperatures;

	/**
	 * Reuses the adapter's header if one exists and only looks up its views again. A newly
	 * inflated header also gets its click listeners and is inserted at adapter position 0.
	 */
	private void initListViewHeader() {

		View header;
		
		if(_adapter.hasHeaderView()) {
			header = _adapter.getHeaderView();
		} else {
			header = _inflater.inflate(R.layout.listview_header_temperatures, menuList, false);
		}
		
		progress = header.findViewById(R.id.progress);

		tbStatus = header.findViewById(R.id.tbStatus);
		statusIcon = header.findViewById(R.id.statusIcon);
		statusIconFade = header.findViewById(R.id.statusIconFade);

		layoutWithTemperatures = header.findViewById(R.id.temperatureLayout);

		if(!_adapter.hasHeaderView()) {
			LinearLayout shwHideTemperatureButtonLayout = header.findViewById(R.id.temperatureButtonLayout);
			shwHideTemperatureButtonLayout.setVisibility(LinearLayout.GONE);
		
			shwHideTemperatureButtonLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Toggles on the current visibility: a GONE panel is expanded, any other state
					// is collapsed.
					if (layoutWithTemperatures.getVisibility() == LinearLayout.GONE) {
						expand(layoutWithTemperatures);
					} else {
						collapse(layoutWithTemperatures);
					}
				}
			});

			RelativeLayout statusLayout = header.findViewById(R.id.statusLayout);
			statusLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Tapping the status area asks the host to switch to tab 1.
					_callback.changeActionBarTab(1);
				}
			});

			_adapter.addHeaderView(header);
			_adapter.notifyItemInserted(0);
		}
	}

	/**
	 * The first call, while the panel is empty, builds one row per reported temperature. Later
	 * calls only update rows whose shown name equals a reported name. Unmatched rows keep their
	 * old values, and temperatures not shown on the first call are not added.
	 */
	public void setTemperatures(TemperaturesDeviceResponse temperaturesResponse) {

		if (layoutWithTemperatures.getChildCount() == 0) {
			for (Temperatures temperature : temperaturesResponse.getTemperatures()) {

				View temperatureLayout = _inflater.inflate(R.layout.item_temperature, null);
				temperatureLayout.setEnabled(false);
				temperatureLayout.setClickable(false); //do not require onclick listener

				ImageView icon = temperatureLayout.findViewById(R.id.temperatureIcon);
				ImageView iconFade = temperatureLayout.findViewById(R.id.temperatureIconFade);
				CustomTextView tbName = temperatureLayout.findViewById(R.id.tbName);
				CustomTextView tbTemperature = temperatureLayout.findViewById(R.id.tbTemperature);

				// Ready means green and not ready means red. A steady "off" image sits under a
				// bright copy that fades in and out, which makes the light blink.
				icon.setImageResource((temperature.isReady()) ? R.drawable.temperature_light_green_off : R.drawable.temperature_light_red_off);
				iconFade.setImageResource((temperature.isReady()) ? R.drawable.temperature_light_green : R.drawable.temperature_light_red);

				tbName.setText(temperature.getName());

				String text = getString(R.string.menu_temperatures_value,
						String.valueOf(temperature.getTemperature()));
				tbTemperature.setText(text);

				// Starts the blink only if it is not already running, so repeated updates don't
				// restart it.
				if (iconFade.getAnimation() == null || !iconFade.getAnimation().hasStarted()) {
					iconFade.startAnimation(fade_in_out);
				}

				layoutWithTemperatures.addView(temperatureLayout);
			}
		} else {
			for (int i = 0; i < layoutWithTemperatures.getChildCount(); i++) {
				View temperatureLayout = layoutWithTemperatures.getChildAt(i);

				ImageView icon = temperatureLayout.findViewById(R.id.temperatureIcon);
				ImageView iconFade = temperatureLayout.findViewById(R.id.temperatureIconFade);
				CustomTextView tbName = temperatureLayout.findViewById(R.id.tbName);
				CustomTextView tbTemperature = temperatureLayout.findViewById(R.id.tbTemperature);

				for (Temperatures temperature : temperaturesResponse.getTemperatures()) {
					if (temperature.getName().equals(tbName.getText())) {
						icon.setImageResource((temperature.isReady()) ? R.drawable.temperature_light_green_off : R.drawable.temperature_light_red_off);
						iconFade.setImageResource((temperature.isReady()) ? R.drawable.temperature_light_green : R.drawable.temperature_light_red);

						String text = getString(R.string.menu_temperatures_value,
								String.valueOf(temperature.getTemperature()));
						tbTemperature.setText(text);

						if (iconFade.getAnimation() == null || !iconFade.getAnimation().hasStarted()) {
							iconFade.startAnimation(fade_in_out);
						}

						break;
					}
				}
			}
		}
	}


	private void startQueueRunnerService(String action) {
		startQueueRunnerService(action, null);
	}

	/**
	 * Sends the given action to the queue runner service and adds the order as the "ORDER" extra
	 * only when one is given.
	 */
	private void startQueueRunnerService(String action, Order order) {
		ServiceIntentBuilder<QueueRunnerService_.IntentBuilder_> serviceIntentBuilder = QueueRunnerService_.intent(getActivity())
				.action(action);
		if (order != null) {
			serviceIntentBuilder.extra("ORDER", order);
		}
		serviceIntentBuilder.start();
	}

	/**
	 * Any delivered menu stops the retry. Both branches replace the items and refresh all views; a
	 * change in item count also replays the layout animation.
	 */
	public void setMenuItems(List<Object> menuItems) {
		getMenuRetry.stop();

		int previousMenuSize = _adapter.getDataSize();
		if (menuItems.size() == previousMenuSize) {
			_adapter.setItems(menuItems);
			_adapter.notifyDataSetChanged();
		} else {

			_adapter.setItems(menuItems);

			if (menuList != null) {
				menuList.scheduleLayoutAnimation();
			}

			if(_adapter.hasHeaderView()) {

			} 
			_adapter.notifyDataSetChanged();
		}
	}
	
    /**
     * Asks the host whether an order can be made now, and shows a short toast when it can't.
     */
    private boolean checkMachineAvailability() {

        boolean isMachineAvailable = _callback.canOrderDrink();
        if ( !isMachineAvailable) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.toast_status_machine_not_ready),
                    Toast.LENGTH_SHORT).show();
        }

        return isMachineAvailable;
    }

    /**
     * Error id 0 with the machine unavailable shows the yellow "unavailable" state. Otherwise text
     * comes from the string named "system_status_" plus the code, e.g. 3 gives "system_status_3";
     * if no such string exists the text is left unchanged. Codes above 0 show red, others green.
     */
    public void setStatusMessage(boolean isMachineAvailable, int errorId) {

		// The spinner is hidden as soon as any status arrives.
		progress.setVisibility(View.GONE);

		if (!isMachineAvailable && errorId == 0) {
			tbStatus.setText(R.string.machine_unavailable);

			statusIcon.setImageResource(R.drawable.status_yellow_light_off);
			statusIconFade.setImageResource(R.drawable.status_yellow_light);
		} else {
			String resourceName = "system_status_" + errorId;

			int id = getResources().getIdentifier(resourceName, "string", getActivity().getPackageName());
			if (id > 0) {
				tbStatus.setText(getString(id));
			}

			if (errorId > 0) {
				statusIcon.setImageResource(R.drawable.status_red_light_off);
				statusIconFade.setImageResource(R.drawable.status_red_light);
			} else {
				statusIcon.setImageResource(R.drawable.status_green_light_off);
				statusIconFade.setImageResource(R.drawable.status_green_light);
			}
		}

		// Starts the blink only if it isn't already running, matching the temperature lights.
		if (statusIconFade.getAnimation() == null || !statusIconFade.getAnimation().hasStarted()) {
			statusIconFade.startAnimation(fade_in_out);
		}

		// postInvalidate can be called off the UI thread, so the redraw is queued rather than done
		// here.
		menuList.postInvalidate();
	}

	/**
	 * A code of 0 or more shows the string named "brew_status_" plus the code; for example, 2
	 * looks up "brew_status_2", and a missing string leaves the text unchanged. Negative codes
	 * show the waiting text.
	 */
	public void setBrewStatus(int brewStatus) {

		String resourceName = "";
		if (brewStatus >= 0) {
			resourceName = "brew_status_" + brewStatus;
			int id = getResources().getIdentifier(resourceName, "string", getActivity().getPackageName());
			if (id > 0) {
				tbStatus.setText(getString(id));
			}
		} else {
			tbStatus.setText(getString(R.string.brew_status_waiting));
		}

		menuList.postInvalidate();
	}

	/**
	 * Checks run in order: item type, then machine availability, then the host's drink
	 * availability. Each one returns early with no order placed.
	 */
	protected void menuListItemClicked(Object menuItem) {
		if (!(menuItem instanceof MenuItem) && !(menuItem instanceof MenuDetailsDeviceResponse)) {
			return;
		}

        if( !checkMachineAvailability())
        {
            return;
        }

		
		MenuItem mi;
		if(menuItem instanceof MenuDetailsDeviceResponse) {
			mi = ((MenuDetailsDeviceResponse)menuItem).getMenuItem();
		} else {
			mi = (MenuItem)menuItem;
		}

		if (!checkItemAvailability(mi)) {
		    return;
		}

		// With customization on, the details screen gets the price and menu id, and for a favorite
		// also its database id. Otherwise fastBrew runs, which checks the machine again.
		if (_preferenceHelper.isCustomizationEnabled(getActivity())) {
			MenuDetailsActivity_.IntentBuilder_ intentBuilder = MenuDetailsActivity_.intent(getActivity())
					._price(mi.getPrice());

			if (menuItem instanceof MenuItem) {
				intentBuilder = intentBuilder._menuId(((MenuItem) menuItem).getId());
			} else if (menuItem instanceof MenuDetailsDeviceResponse) {
				MenuDetailsDeviceResponse mdResponse = (MenuDetailsDeviceResponse) menuItem;
				intentBuilder = intentBuilder._menuId(mdResponse.getMenuItem().getId())
						._favoriteId(mdResponse.getDatabaseId());
			}

			Intent menuDetailsIntent = intentBuilder.get();
			_callback.startCustomizeActivity(menuDetailsIntent);
		} else {
			fastBrew(menuItem);
		}

	}

    private boolean checkItemAvailability(MenuItem item) {
        return _callback.isDrinkAvailable(item);
    }

	/**
	 * Set by a long press and read when the context menu is built and when an item is chosen; it
	 * is cleared only after a favorite is deleted.
	 */
	private Object longPressedObject;

	protected void menuListItemLongClicked(Object objForContext) {
		if (objForContext instanceof MenuItem || objForContext instanceof MenuDetailsDeviceResponse) {
			this.longPressedObject = objForContext;
			menuList.showContextMenu();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menu_log:
				_callback.startLogActivity();
				break;
			case R.id.menu_settings:
				_callback.startSettingsActivity();
				break;
			case R.id.menu_feedback:
				_callback.requestHelp();
				break;
		}

        // Reports every options item as handled, including ids not listed in the switch.
        return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getActivity().getMenuInflater().inflate(R.menu.menufragment_listview, menu);

		Object longPressedObject = this.longPressedObject;

		// Delete is hidden only for plain menu items; favorites and any other stored object keep
		// it.
		if (!(longPressedObject instanceof MenuDetailsDeviceResponse)) {
			if(longPressedObject instanceof MenuItem)
				menu.findItem(R.id.context_delete_favorite).setVisible(false);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.context_delete_favorite:
				deleteFavorite();
				break;
			case R.id.context_fast_brew:
				fastBrew(longPressedObject);
				break;

			default:
				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Casts the stored object as a favorite; favorite listeners are notified only when the
	 * database reports the row deleted.
	 */
	private void deleteFavorite() {
		if (_db.deleteFavorite((MenuDetailsDeviceResponse) longPressedObject)) {
			MenuService_.getInstance_(getActivity()).notifyFavoritesChanged();
		}
		longPressedObject = null;
	}

	/**
	 * A plain menu item gives the order only its name and price. A favorite also sets cups, cup
	 * size, custom name and one order ingredient per ingredient, valued at its selected variant's
	 * nominal. Any other object leaves mi null, and no order is made.
	 */
	private void fastBrew(Object menuItem) {
		if(!checkMachineAvailability()) {
			return;
		}

		Order order = new Order();
		MenuItem mi = null;
		if (menuItem instanceof MenuItem) {
			mi = ((MenuItem) menuItem);

			order.setName(mi.getName());
			order.setPrice(mi.getPrice());
		} else if (menuItem instanceof MenuDetailsDeviceResponse) {
			MenuDetailsDeviceResponse menuDetails = (MenuDetailsDeviceResponse) menuItem;
			mi = menuDetails.getMenuItem();

			order.setName(menuDetails.getMenuItem().getName());
			order.setCups(mi.getNumberOfCups());
			order.setCupSize(mi.getNominal());
			order.setPrice(mi.getPrice());
			_callback.setCustomDrinkName(menuDetails.getCustomName());

			for (final Ingredient ingredient : mi.getIngredients()) {
				final OrderIngredient orderIngredient = new OrderIngredient();
				orderIngredient.setIngredientId(ingredient.getId());
				orderIngredient.setVariantId(ingredient.getSelectedVariantId());
				
				// Looks up the selected variant using the ingredient's selected variant id.
				Variant selectedVariant = ingredient.getVariants().get(ingredient.getSelectedVariantId());

				orderIngredient.setValue(selectedVariant.getNominal());
				order.addIngredient(orderIngredient);
			}
		}
		if (mi == null) {
		    return;
        }
		// The order takes the menu item's id, for both plain items and favorites.
		order.setId(mi.getId());

        if ( !checkItemAvailability(mi)) {
            return;
        }

		// The host receives the drink's image and name before the order starts.
		_callback.setDrinkImageName(mi.getIconName());
		_callback.setDrinkName(mi.getName());

		_callback.startOrder(order);
	}

	private final int REFRESH_TEMPERATURES = 10;
	private final int REFRESH_TEMPERATURES_DELAY = 3000;
	/**
	 * expand queues REFRESH_TEMPERATURES here with a 3000 ms delay, and collapse removes any
	 * pending one.
	 */
	private final Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Measures the panel's natural height, then grows it from 0 to that height. On the last frame
	 * the height becomes WRAP_CONTENT, so later content can resize it. The duration is one
	 * millisecond per dp; for example, 300 px at density 2.0 takes 150 ms.
	 */
	private void expand(final View v) {
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		animation.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(animation);

		_handler.sendEmptyMessageDelayed(REFRESH_TEMPERATURES, REFRESH_TEMPERATURES_DELAY);
	}

	/**
	 * Shrinks from the last measured height to 0 at the same one-dp-per-millisecond rate, and sets
	 * GONE on the last frame so the next tap expands it again.
	 */
	private void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		animation.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(animation);

		_handler.removeMessages(REFRESH_TEMPERATURES);
	}

	/**
	 * The host activity must implement FragmentActivityListener; otherwise attaching fails with a
	 * ClassCastException that names the context.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			_callback = (FragmentActivityListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement FragmentActivityListener");
		}
	}
}
