/*
 * Sets up the menu screen on top of MenuFragment. onCreate runs init_ under this fragment's
 * notifier, which loads the fade animation, a layout inflater and the preferences, adapter,
 * helper, menu service and database objects from the host activity. onCreateView inflates
 * fragment_menu, and onViewCreated then binds menuList and calls init. The objects are therefore
 * in place before any view exists, and init runs again for each new view.
 */
package com.ixnotix.topbrewer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.adapters.MenuItemAdapter_;
import com.ixnotix.topbrewer.database.DatabaseConnection_;
import com.ixnotix.topbrewer.preferences.DevicePreferences_;
import com.ixnotix.topbrewer.preferences.PreferenceHelper_;
import com.ixnotix.topbrewer.services.MenuService_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MenuFragment_ extends MenuFragment
	implements HasViews, OnViewChangedListener
{
	/**
	 * Its only listener is this fragment, registered in init_.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Non-null only between onCreateView and onDestroyView.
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
		// The caller's type parameter decides the cast; the lookup searches only this fragment's
		// content view.
		return ((T) contentView_.findViewById(id));
	}

	/**
	 * The base onCreateView only turns on the options menu and returns null, so the layout is
	 * inflated here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_menu, container, false);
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
		// Only the view field is cleared; the objects set in init_ live as long as the fragment.
		menuList = null;
	}

	/**
	 * Runs from onCreate, once the fragment is attached, so getActivity() is the host.
	 */
	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Loaded once per fragment instance, not once per view.
		fade_in_out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out);
		_inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// A new DevicePreferences_ is made here, while the other objects come from getInstance_.
		_preferences = new DevicePreferences_(getActivity());
		_adapter = MenuItemAdapter_.getInstance_(getActivity(), this);
		_preferenceHelper = PreferenceHelper_.getInstance_(getActivity());
		_menuService = MenuService_.getInstance_(getActivity());
		_db = DatabaseConnection_.getInstance_(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The base runs first, with menuList still unbound.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static MenuFragment_.FragmentBuilder_ builder() {
		return new MenuFragment_.FragmentBuilder_();
	}

	/**
	 * init() runs after menuList is bound, as it needs the list and the beans set in init_.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		menuList = ((RecyclerView) hasViews.internalFindViewById(R.id.menuList));
		// Called on every onViewCreated, so init sets up the list of each new view.
		init();
	}

	public static class FragmentBuilder_
		extends FragmentBuilder<MenuFragment_.FragmentBuilder_, MenuFragment>
	{

		@Override
		public MenuFragment build() {
			MenuFragment_ fragment_ = new MenuFragment_();
			// Arguments from the builder are set before the fragment is returned.
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
