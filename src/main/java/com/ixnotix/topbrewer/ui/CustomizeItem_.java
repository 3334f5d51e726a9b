/*
 * Inflates item_customize into a CustomizeItem and binds its views. The constructor gets the
 * ResourceUtils_ instance and registers onViewChanged with this view's own notifier.
 * onFinishInflate, called by build or by the layout system, inflates once and notifies.
 * onViewChanged then binds the seek bar, the icon and the two texts, and sets the click and
 * progress listeners.
 */
package com.ixnotix.topbrewer.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.utils.ResourceUtils_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomizeItem_ extends CustomizeItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Set before inflating, so a repeated onFinishInflate only calls the base.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Its only listener is this view.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CustomizeItem_(Context context) {
        super(context);
        init_();
    }

    public static CustomizeItem build(Context context) {
        CustomizeItem_ instance = new CustomizeItem_(context);
        // The constructor does not inflate. This call fills seekbar, tbName and the other fields
        // before the caller's setters run.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation happen once, even if onFinishInflate is called again after
        // build().
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The children are attached to this view, which serves as their parent.
            inflate(getContext(), R.layout.item_customize, this);
            // The views are bound before the base onFinishInflate runs, so the base already sees
            // the bound fields.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This view's notifier is swapped in so the listener is registered with it, then the
        // previous notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Set in the constructor, so it is available before inflation and before any view is
        // bound.
        _resourceUtils = ResourceUtils_.getInstance_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view's own children, which exist only after inflate.
        return ((T) findViewById(id));
    }

    /**
     * Every progress change, from the user or from setMax and setProgress, goes to
     * onProgressChangeOnSeekBar; the base guards the ones it makes itself.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        seekbar = ((SeekBar) hasViews.internalFindViewById(R.id.seekbar));
        itemIcon = ((ImageView) hasViews.internalFindViewById(R.id.itemIcon));
        tbName = ((TextView) hasViews.internalFindViewById(R.id.tbName));
        tbValue = ((TextView) hasViews.internalFindViewById(R.id.tbValue));
        // Kept as a plain View; a click anywhere on it calls tbCustomizeContent().
        tbCustomizeContent = hasViews.internalFindViewById(R.id.tbCustomizeContent);
        if (tbCustomizeContent!= null) {
            tbCustomizeContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomizeItem_.this.tbCustomizeContent();
                }
            });
        }
        if (seekbar!= null) {
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    CustomizeItem_.this.onProgressChangeOnSeekBar(seekBar, progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

}
