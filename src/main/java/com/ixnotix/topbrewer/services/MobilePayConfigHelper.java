/*
 * Hooks that MobilePayService calls around payment intents and results; checkIntent does nothing
 * and checkResult returns false, so the SDK always handles results.
 */
package com.ixnotix.topbrewer.services;

import android.content.Context;
import android.content.Intent;

import dk.danskebank.mobilepay.sdk.MobilePay;

class MobilePayConfigHelper  {

    public void checkIntent(MobilePay mobilePayIntentHelper, Context context, Intent payIntent) {
    }

    public boolean checkResult(MobilePay mobilePayIntentHelper, int requestCode, Intent data, Context context, MobilePayService.ResultCallback callback) {
        return false;
    }
}
