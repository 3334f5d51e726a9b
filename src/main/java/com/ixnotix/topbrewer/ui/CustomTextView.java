/*
 * A text view that applies a named typeface and an optional emboss effect, both read from the
 * CustomView styleable attributes when it is inflated from XML. setFontFamily resolves the font
 * through CustomFonts and replaces the default typeface only when a font is found. The static
 * emboss method can also be applied to any other TextView.
 */
package com.ixnotix.topbrewer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.utils.CustomFonts;

public class CustomTextView extends AppCompatTextView {

    /**
     * Instances created in code get no custom font or emboss, since there are no attributes to
     * read.
     */
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFontFamily(context, attrs, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFontFamily(context, attrs, defStyle);
    }

    private void setFontFamily(Context context, AttributeSet attrs, int defStyle) {
        // Skipped in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        // CustomView attribute indices: 1 = font name, 0 = emboss flag
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomView, defStyle, 0);
        final String fontFamily = a.getString(R.styleable.CustomView_fontName);
        final boolean embossOn = a.getBoolean(R.styleable.CustomView_embossOn, false);
        // Recycled right after reading, since both values are already held in locals.
        a.recycle();

        Typeface font = null;

        if (fontFamily != null) {
            font = CustomFonts.getTypeface(context, fontFamily);
        }

        if (font != null) {
            setTypeface(font);
        }

        if(embossOn) {
            emboss(this);
        }
    }

    /**
     * Draws the text raised with an EmbossMaskFilter plus a darker drop shadow. The software layer
     * is needed because mask filters are not drawn under hardware acceleration. The shadow radius
     * is 8% of the text size (40px text gives 3.2px), its offset is 0.8dp on each axis (1.6px at
     * density 2), and its colour is the current text colour darkened by half.
     */
    public static void emboss(TextView textView) {
        CharSequence string = textView.getText();

        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        float textSize = textView.getTextSize();

        float[] direction = new float[] { 0.2f, 1, 0.5f };
        float light = 0.8f;
        float specular = 3f;
        float blur = 3f;
        MaskFilter filter = new EmbossMaskFilter(direction, light,
                specular, blur);
        textView.getPaint().setMaskFilter(filter);
        int textColor = textView.getCurrentTextColor();
        float dx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.8f, textView.getResources().getDisplayMetrics());
        textView.setShadowLayer( textSize*0.08f, dx, dx, darken(textColor, 0.5));

    }

    /**
     * Scales each RGB channel by 1 - fraction and keeps alpha; with 0.5, a channel of 255 becomes
     * 127 and one of 128 becomes 64. The floor of 0 only matters for fractions above 1.
     */
    private static int darken(int color, double fraction) {

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = (int)Math.max(red - (red * fraction), 0);
        green = (int)Math.max(green - (green * fraction), 0);
        blue = (int)Math.max(blue - (blue * fraction), 0);
        return Color.argb(Color.alpha(color), red, green, blue);
    }
}
