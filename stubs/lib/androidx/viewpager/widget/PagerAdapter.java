// Stand-in for androidx.viewpager.widget.PagerAdapter (AndroidX viewpager, not served by any
// registry): what a ViewPager asks of the pages it shows.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    /**
     * Makes the page for the position, adds its view to the container and returns the object
     * that stands for the page.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);
}
