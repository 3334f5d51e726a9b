// Stand-in for androidx.core.app.ShareCompat (AndroidX core, not served by any registry): the
// IntentBuilder that builds an ACTION_SEND intent and a chooser around it.
package androidx.core.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareCompat {

    private ShareCompat() {
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence chooserTitle;

        private IntentBuilder() {
        }

        /**
         * The activity is the one that starts the share; nothing of it goes into the intent.
         */
        public static IntentBuilder from(Activity launchingActivity) {
            // The AndroidX IntentBuilder puts the calling package and the calling activity into
            // the send intent as extras, while this stub leaves them out.
            return new IntentBuilder();
        }

        public IntentBuilder setEmailTo(String[] addresses) {
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            return this;
        }

        public IntentBuilder setSubject(String subject) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            return this;
        }

        public IntentBuilder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public IntentBuilder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public IntentBuilder setStream(Uri streamUri) {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            return this;
        }

        public IntentBuilder setChooserTitle(CharSequence title) {
            chooserTitle = title;
            return this;
        }

        /**
         * A chooser (ACTION_CHOOSER) whose target is the send intent built so far.
         */
        public Intent createChooserIntent() {
            return Intent.createChooser(intent, chooserTitle);
        }
    }
}
