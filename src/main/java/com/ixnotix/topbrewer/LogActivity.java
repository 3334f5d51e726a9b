/*
 * Shows the text held by Logger and refreshes it every 800 ms while the activity is resumed,
 * following the end of the text if the reader is already near the bottom. onResume starts the
 * polling and onPause removes every pending callback. The menu can clear the log, a long click
 * shares it, and back or home finish the activity with a slide-out transition.
 */
package com.ixnotix.topbrewer;

import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.ixnotix.topbrewer.utils.Logger;
import com.ixnotix.topbrewer.utils.ShareHelper;

public class LogActivity extends BaseActivity {
    private static final String TAG = "LogActivity";

    protected TextView tbLog;
    protected NestedScrollView scrollView;

    private Handler mHandler = new Handler();

    public static final long UI_UPDATE_INTERVAL = 800;

    @Override
    public void onResume() {
        super.onResume();

        // The runnable posts itself again after each update, which makes a repeating loop; the
        // first refresh comes 800 ms after resume.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                updateView();
                mHandler.postDelayed(this, UI_UPDATE_INTERVAL);
            }
        }, UI_UPDATE_INTERVAL);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // A null token removes every callback and message on this handler, which ends the refresh
        // loop.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void updateView() {
        tbLog.setText(Logger.getLog());

        // Example: height 2000, scrollY 1200, view height 780 gives 2000 - 1980 = 20; with padding
        // 16 the limit is 32, so it scrolls. Posting runs the scroll after the current message has
        // finished.
        boolean nearBottom = tbLog.getHeight() - (scrollView.getScrollY() + scrollView.getHeight()) <= scrollView.getPaddingBottom() * 2;
        if (nearBottom) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    protected void tbLog() {
        Toast.makeText(this, "Long click to share text", Toast.LENGTH_SHORT).show();
    }

    protected void tbLogLongClick() {
        ShareHelper.requestDeveloperLogShareIntent(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            goBack();
        }
        else if (itemId == R.id.menu_clear_log) {
            Logger.clearLog();
            updateView();

            showToast(R.string.toast_log_cleared);
        }

        // Returns true for every item, so super is never consulted.
        return true;
    }

    private void goBack() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.out_bottom);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
