/*
 * Wraps the MobilePay SDK for creating payment intents and handling their results. setMerchantId
 * initialises the SDK singleton and stores it as the intent helper. createPaymentIntent and the
 * download dialog dereference that helper, so a non-null merchant id must be set first;
 * handleIntentResult and setTimeout check it for null instead. handleIntentResult lets the config
 * helper take the result first, then maps the SDK's success, failure and cancel outcomes to
 * dialogs and the caller's ResultCallback.
 */
package com.ixnotix.topbrewer.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.utils.Logger;

import dk.danskebank.mobilepay.sdk.Country;
import dk.danskebank.mobilepay.sdk.MobilePay;
import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.Payment;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

/**
 * The purpose of this service is to keep interaction with the MobilePayApp at a well defined place.
 * A config helper can take over the result handling to support fake purchases.
 */
@EBean(scope = EBean.Scope.Singleton)
public class MobilePayService {

    /**
     * Exactly one method runs for each SDK result. None runs when no merchant id is set, and none
     * is called from here when the config helper takes the result.
     */
    public interface ResultCallback {
        void onSuccess();

        void onFailure();

        void onCancel();
    }
    
    private static final String TAG = "MobilePayService";

    /**
     * Builds the time part of order ids: twelve digits, two each for year, month, day, hour,
     * minute and second, in the device's default time zone.
     */
    private DateFormat orderDateTimeFormatter;

    private MobilePayConfigHelper _mobilePayConfigHelper;

    // merchant id the MobilePay SDK is initialised with
    private String merchantId;

    /**
     * Null until setMerchantId receives a non-null id, and set back to null by a null id.
     */
    private MobilePay _mobilePayIntentHelper;

    private boolean test = false;

    public MobilePayService() {
    }

    @AfterInject
    protected void init() {
        orderDateTimeFormatter = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);

        _mobilePayConfigHelper = new MobilePayConfigHelper();
    }

    public Intent createPaymentIntent(Order order, Context context) {
        // The single quotes are literal in String.format, so order id 42 gives a quote, the
        // timestamp, a dash, another quote and then 42. Two orders with the same id in the same
        // second get the same order id.
        String orderId = String.format(Locale.ENGLISH, "'%1$s-'%2$s", orderDateTimeFormatter.format(new Date()), order.getId());
        Payment payment = new Payment();
        // Price is in minor units. For example, 1250 becomes 12.50.
        payment.setProductPrice(BigDecimal.valueOf(Math.round(order.getPrice()), 2));
        payment.setProductName(order.getName());
        payment.setReceiptMessage(context.getString(R.string.mobile_receipt_message));
        payment.setOrderId(orderId);

        Logger.debug(TAG, "createPaymentIntent orderId=" + orderId + ", price=" + payment.getProductPrice()  + ", merchantId=" + getMerchantId());

        // Throws NullPointerException if no merchant id has been set.
        Intent intent = _mobilePayIntentHelper.createPaymentIntent(payment);

        // Hook on the created intent; the config helper leaves it unchanged.
        _mobilePayConfigHelper.checkIntent(_mobilePayIntentHelper, context, intent);

        return intent;
    }

    /**
     * The positive button asks the SDK for its download intent when clicked, so it also needs the
     * helper to be set. The negative button has no listener and only dismisses the dialog.
     */
    public void showDownloadAppDialog(final Context context, Exception e) {
        // Display a dialog for downloading mobilePay
        Logger.error(TAG, "showDownloadAppDialog", e);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(R.string.mobilepay_install_title))
                .setMessage(context.getString(R.string.mobilepay_install_message))
                .setPositiveButton(context.getString(R.string.mobilepay_install_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = _mobilePayIntentHelper.createDownloadMobilePayIntent(context);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(context.getString(R.string.mobilepay_install_cancel), null);
        dialog.create().show();
    }

    public void noMerchantIdWarning(Context context) {
        Logger.error(TAG, "noMerchantIdWarning");

        showPaymentResultDialog(
                context.getString(R.string.mobilepay_no_merchant_title),
                context.getString(R.string.mobilepay_no_merchant_message),
                context
        );
    }

    public void handleIntentResult(int requestCode, Intent data, final Context context, final ResultCallback callback) {
        // Without a helper only the warning dialog is shown, and the callback is not called.
        if (_mobilePayIntentHelper == null) {
            noMerchantIdWarning(context);
        } else if(_mobilePayConfigHelper.checkResult(_mobilePayIntentHelper, requestCode, data, context, callback)) {
            Logger.debug(TAG, "fake purchase");
        } else {

            _mobilePayIntentHelper.handleResult(requestCode, data, new dk.danskebank.mobilepay.sdk.ResultCallback() {
                @Override
                public void onSuccess(SuccessResult result) {
                    Logger.debug(TAG, "onSuccess() orderId=" + result.getOrderId() + ", transactionId=" + result.getTransactionId());
                    callback.onSuccess();
                }

                @Override
                public void onFailure(FailureResult result) {
                    Logger.debug(TAG, "onFailure() " + result.getErrorCode() + " " + result.getErrorMessage());
                    // Codes 3, 6, 7 and 8 get their own messages, and code 7 also includes the
                    // order id. Any other code shows the generic message with the code and the
                    // order id.
                    switch (result.getErrorCode()) {
                        case 3:
                            showPaymentResultDialog(
                                    context.getString(R.string.mobilepay_error_title),
                                    context.getString(R.string.mobilepay_error_message_3),
                                    context
                            );
                            break;
                        case 6:
                            showPaymentResultDialog(
                                    context.getString(R.string.mobilepay_error_title),
                                    context.getString(R.string.mobilepay_error_message_6),
                                    context
                            );
                            break;
                        case 7:
                            showPaymentResultDialog(
                                    context.getString(R.string.mobilepay_error_title),
                                    context.getString(R.string.mobilepay_error_message_7, result.getOrderId()),
                                    context
                            );
                            break;
                        case 8:
                             showPaymentResultDialog(
                                    context.getString(R.string.mobilepay_error_title),
                                    context.getString(R.string.mobilepay_error_message_8_session_open),
                                    context
                            );
                            break;
                         default:
                            showPaymentResultDialog(
                                    context.getString(R.string.mobilepay_error_title),
                                    context.getString(R.string.mobilepay_error_message_generic, String.valueOf(result.getErrorCode()), result.getOrderId()),
                                    context
                            );
                            break;
                    }
                    // Called after the dialog is shown, for every error code.
                    callback.onFailure();

                }

                @Override
                public void onCancel() {
                    Logger.debug(TAG, "onCancel()");
                    showPaymentResultDialog(
                            context.getString(R.string.mobilepay_cancel_title),
                            context.getString(R.string.mobilepay_cancel_message),
                            context
                    );
                    callback.onCancel();
                }
            });
        }
    }

    /**
     * Set sales timeout
     *
     * @param timeoutSeconds
     *        The seconds the user has to accept/decline the sale in the wallet app.
     */
    public void setTimeout(int timeoutSeconds) {
        // Ignored before a merchant id is set and not reapplied later, so call this after
        // setMerchantId.
        if (_mobilePayIntentHelper != null) {
            _mobilePayIntentHelper.setTimeoutSeconds(timeoutSeconds);
        }
    }

    /**
     * Helper method to show the result from the mobilepay payment feature.
     */
    private void showPaymentResultDialog(String title, String message, Context context) {
        // The OK button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.mobilepay_error_message_ok), null);
        dialog.create().show();
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;

        Logger.debug(TAG, "setMerchantId=" + merchantId);

        if (merchantId != null) {
            // Each non-null id re-initialises the SDK singleton; the country is always Denmark.
            MobilePay.getInstance().init(merchantId, Country.DENMARK);
            _mobilePayIntentHelper = MobilePay.getInstance();
        } else {
            // A null id turns payment handling off: results then only show the no-merchant
            // warning.
            _mobilePayIntentHelper = null;
        }
    }

}
