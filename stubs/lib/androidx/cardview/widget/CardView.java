// Stand-in for androidx.cardview.widget.CardView (AndroidX cardview, not served by any registry): a
// FrameLayout drawn as a white card with rounded corners, raised above what lies behind it.
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable card = new GradientDrawable();
        // The colour is fixed white in this stub, while AndroidX CardView takes it from
        // cardBackgroundColor or the theme.
        card.setColor(0xFFFFFFFF);
        card.setCornerRadius(4 * density);
        setBackground(card);
        setElevation(2 * density);
    }
}
