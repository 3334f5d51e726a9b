// Stand-in for androidx.appcompat.widget.Toolbar (AndroidX appcompat, not served by any registry):
// the platform Toolbar, which AppCompatActivity sets as the activity's action bar.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The superclass is the platform Toolbar in this stub, while the AndroidX Toolbar extends
 * ViewGroup.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
