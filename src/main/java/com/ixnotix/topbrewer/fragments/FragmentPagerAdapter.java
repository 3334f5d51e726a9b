package com.ixnotix.topbrewer.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Two fixed pages, 0 the menu and 1 the info page. Any other index throws from the cache array.
 */
public class FragmentPagerAdapter extends FragmentStatePagerAdapter {

	private final FragmentManager fm;
	private final int PAGE_SIZE = 2;
	private Fragment[] _fragments;

	public FragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		this.fm = fm;
		_fragments = new Fragment[PAGE_SIZE];
	}

	@Override
	public Fragment getItem(int index) {
		// Each page is resolved once, then served from this cache.
		if (_fragments[index] != null) {
			return _fragments[index];
		} else {
			// Set the default instance
			Fragment instance = null;

			// Get the fragments already known to the fragment manager
			List<Fragment> fragments = fm.getFragments();

			// Select the correct instance by index
			switch (index) {
			case 0:
				// Create a new instance
				instance = MenuFragment_.builder().build();
				break;
			case 1:
				// Create a new instance
				instance = InfoFragment_.builder().build();
				break;
			}

			// Look to see if such an instance already exists
			for (Fragment fragment : fragments) {
				// The first existing fragment of the same class replaces the freshly built one,
				// which is then dropped.
				if (fragment.getClass().isInstance(instance)) {
					instance = fragment;
					break;
				}
			}

			// The new instance is to be assigned
			_fragments[index] = instance;

			// Return the instance
			return instance;
		}
	}

	@Override
	public int getCount() {
		return PAGE_SIZE;
	}

}
