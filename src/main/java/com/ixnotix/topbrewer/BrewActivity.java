/*
 * Shows a drink being brewed: its name, icon and optional custom name, a spinning indicator, a
 * fading background, and a status line driven by device responses. While the screen is resumed, a
 * local broadcast receiver turns brew-status, menu-status, reset and disconnect broadcasts into
 * status text, error toasts, a jump to the discovery screen, or closing the screen. The back key
 * is ignored, so the screen closes only through the stop button or device state. Optional
 * text-to-speech announces the ejecting status once, and finishActivity will not close the screen
 * while it is still speaking.
 */
package com.ixnotix.topbrewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnotix.topbrewer.constants.BrewingStatus;
import com.ixnotix.topbrewer.constants.SystemStates;
import com.ixnotix.topbrewer.entities.DeviceStatusTimer;
import com.ixnotix.topbrewer.responses.BrewStatusDeviceResponse;
import com.ixnotix.topbrewer.responses.DeviceResponseFactory;
import com.ixnotix.topbrewer.responses.IDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuStatusDeviceResponse;
import com.ixnotix.topbrewer.responses.ResetDeviceResponse;
import com.ixnotix.topbrewer.ui.CustomTextView;
import com.ixnotix.topbrewer.utils.ResourceUtils;

import java.util.Locale;

public class BrewActivity extends BaseActivity implements TextToSpeech.OnInitListener {
    public static final String TAG = "BrewActivity";

    protected CustomTextView tbStatus;
    protected CustomTextView tbName;
    protected CustomTextView tbCustomName;

    protected ImageView menuIcon;
    protected ImageView spinner;

    protected View fadedBackgroundColor;
    protected View fadedBackgroundImage;

    protected ResourceUtils _resourceUtils;

    protected int _orderId;
    protected String _drinkName;
    protected String _imageName;
    protected String _customName;

    protected Animation continuous_rotation;

    private TextToSpeech _textToSpeech;

    private boolean _hasSpoken = false;
    private boolean _spinnerStarted = false;

    /**
     * Below Android O (API 26) the orientation is locked to the current one; on O and later
     * nothing changes.
     */
    public void init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The speech engine is created only when AppSettings enables it. Otherwise _textToSpeech
        // stays null and every speech step is skipped. Once the engine is ready it calls back
        // onInit on this activity.
        if (AppSettings.USE_TEXT_TO_SPEECH) {
            _textToSpeech = new TextToSpeech(this, this);
        }

        // Runs on every start, so the background replays its fade-in each time the screen becomes
        // visible.
        startBackgroundAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so broadcasts are handled only in the
        // foreground and the receiver is never registered twice.
        registerReceiver();

        setDrinkValues();

        // Marks the shared DeviceStatusTimer as brewing before any response arrives.
        DeviceStatusTimer.getInstance().setState(SystemStates.STATE_SYSTEM_BREWING);

        startSpinner();

        // With no live connection the screen closes at once, unless speech is still playing.
        if (CustomApplication.getConnection() == null || !CustomApplication.getConnection().isConnected()) {
            finishActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_textToSpeech != null) {
            _textToSpeech.shutdown();
        }
    }

    private void setDrinkValues() {
        // A null image name falls back to "cup_unknown". An id of zero or less means no drawable
        // was found, and the icon keeps whatever the layout set.
        int menuRessource = _resourceUtils.getDrawableResourceId(_imageName == null ? "cup_unknown" : _imageName);
        if (menuRessource > 0) { // If an image is found
            menuIcon.setImageResource(menuRessource);
        }
        tbName.setText(_drinkName);

        // The custom-name view becomes visible only when a custom name exists; otherwise its
        // layout visibility is kept.
        if (_customName != null) {
            tbCustomName.setText(_customName);
            tbCustomName.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
    }

    @Override
    public void onBackPressed() {
        // DO NOT CALL SUPER.ONBACKPRESSED(); - simply do nothing
    }

    /**
     * Asks the queue-runner service to reset the device with the RESPONSE_RESET action, then
     * closes without waiting for the reply.
     */
    protected void tbStopButton() {
        startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_RESET");
        finishActivity();
    }

    private void updateStatus() {
        updateStatus(-1);
    }

    /**
     * A negative number, as from the no-argument form, shows the waiting text. A number n of zero
     * or more looks up the string named "brew_status_n", so status 3 shows brew_status_3. Every
     * update is also passed to speakText.
     */
    private void updateStatus(int statusNumber) {
        int brewResourceId = statusNumber >= 0
                ? _resourceUtils.getStringResourceId("brew_status_" + statusNumber)
                : R.string.brew_status_waiting;

        tbStatus.setText(getString(brewResourceId));

        speakText(statusNumber);
    }

    /**
     * While speech is playing the call does nothing and the screen stays open, so a later
     * broadcast or resume must call it again to close.
     */
    private void finishActivity() {
        if (_textToSpeech != null && _textToSpeech.isSpeaking()) {
            return;
        }

        finish();

        overridePendingTransition(R.anim.fade_in, R.anim.out_bottom);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.RESPONSE_RESET");
        intentFilter.addAction("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED");

        LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, intentFilter);
    }

    /**
     * The flag is set once and never cleared, so repeated resumes and brewing broadcasts start the
     * rotation only once per activity instance.
     */
    private void startSpinner() {
        if (!_spinnerStarted) {
            _spinnerStarted = true;
            continuous_rotation.setInterpolator(new LinearInterpolator());
            spinner.startAnimation(continuous_rotation);
        }
    }

    /**
     * Both views are reset to transparent, and the image to twice its size, before animating.
     * After 300 ms the colour fades to 0.8 alpha, and the image fades in while shrinking to normal
     * size over 500 ms.
     */
    private void startBackgroundAnimation() {
        fadedBackgroundColor.setAlpha(0);
        fadedBackgroundColor.animate()
                .alpha(0.8f)
                .setStartDelay(300)
                .start();

        fadedBackgroundImage.setAlpha(0);
        fadedBackgroundImage.setScaleX(2);
        fadedBackgroundImage.setScaleY(2);
        fadedBackgroundImage.animate()
                .alpha(1)
                .scaleX(1)
                .scaleY(1)
                .setInterpolator(new DecelerateInterpolator())
                .setStartDelay(300)
                .setDuration(500)
                .start();
    }

    /**
     * Speaks at most once per activity instance. Nothing happens without an engine, while it is
     * speaking, after a first announcement, or for any status other than ejecting.
     */
    private void speakText(int statusNumber) {
        if (_textToSpeech != null) {

            if (_textToSpeech.isSpeaking() || _hasSpoken) {
                return;
            }

            // Only speak once, for brew status 5
            if (statusNumber != BrewingStatus.BREW_STATUS_EJECTING) {
                return;
            }

            _hasSpoken = true;

            _textToSpeech.speak(getString(R.string.brew_status_5), TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            // If English is unsupported or its data is missing, the engine reference is dropped,
            // and speech stays off for this instance.
            int result = _textToSpeech.setLanguage(Locale.ENGLISH);
            if (result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA) {
                // Language data is missing or the language is not supported.
                _textToSpeech = null;
            }
        }
    }

    /**
     * getIdentifier returns 0 when no string is named "system_status_" plus the id, for example
     * "system_status_7" for id 7. getString(0) then throws, so an id without a matching resource
     * falls back to system_status_16.
     */
    private void showToastErrorId(int id) {
        try {
            // get the string name based on int id
            showToast(getResources().getIdentifier(
                    "system_status_" + id,
                    "string",
                    getPackageName()
            ));
        } catch (Exception e) {
            showToast(R.string.system_status_16);
        }
    }

    /**
     * A disconnect goes to the discovery screen with reconnect on; other intents are parsed into a
     * response. A menu status in error toasts and closes, and otherwise shows the waiting text. A
     * brew status closes on idle or post-brew, updates the spinner and status while brewing,
     * toasts and closes on error, and ignores other states. A reset response closes the screen.
     */
    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED")) {
                bluetoothConnectionLost();
            } else {
                IDeviceResponse response = DeviceResponseFactory.newInstance(intent);

                if (response instanceof MenuStatusDeviceResponse) {
                    MenuStatusDeviceResponse menuStatusResponse = (MenuStatusDeviceResponse) response;

                    if (menuStatusResponse.getMenuStatus().getSystemStatus() != SystemStates.STATE_SYSTEM_ERROR) {
                        updateStatus();

                    } else {
                        showToastErrorId(menuStatusResponse.getMenuStatus().getErrorId());
                        finishActivity();
                    }

                } else if (response instanceof BrewStatusDeviceResponse) {
                    BrewStatusDeviceResponse brewStatusResponse = (BrewStatusDeviceResponse) response;

                    int systemStatus = brewStatusResponse.getMenuStatus().getSystemStatus();

                    switch (systemStatus) {
                        case SystemStates.STATE_SYSTEM_IDLE:
                        case SystemStates.STATE_SYSTEM_POSTBREW:
                            finishActivity();
                            break;
                        case SystemStates.STATE_SYSTEM_BREWING:
                            startSpinner();
                            updateStatus(brewStatusResponse.getBrewStatus().getBrewStatus());
                            break;
                        case SystemStates.STATE_SYSTEM_ERROR:
                            showToastErrorId(brewStatusResponse.getMenuStatus().getErrorId());
                            finishActivity();
                            break;
                    }

                } else if (response instanceof ResetDeviceResponse) {
                    finishActivity();
                }
            }
        }
    };
}
