/*
 * Provides the intent builder for QueueRunnerService_. Its start passes the built intent to
 * QueueRunnerService.enqueueWork instead of starting the service, so callers go through
 * intent(context), set extras on the builder, then call start.
 */
package com.ixnotix.topbrewer.bluetooth;

import android.content.ComponentName;
import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

/**
 * The class the manifest and the intent builder name, so every request to the queue runner comes
 * through here.
 */
public final class QueueRunnerService_ extends QueueRunnerService {

    public static QueueRunnerService_.IntentBuilder_ intent(Context context) {
        return new QueueRunnerService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<QueueRunnerService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // The builder's intent names QueueRunnerService_, so the component that start returns
            // is this class.
            super(context, QueueRunnerService_.class);
        }

        /**
         * Hands the intent to the job queue instead of starting the service directly, so the
         * requests run one after another on the service's work thread. Returns the component the
         * intent names.
         */
        @Override
        public ComponentName start() {
            QueueRunnerService.enqueueWork(context, intent);
            // The component is read from the intent and nothing is started here, so the result is
            // the same whether or not the work has run yet.
            return intent.getComponent();
        }

    }

}
