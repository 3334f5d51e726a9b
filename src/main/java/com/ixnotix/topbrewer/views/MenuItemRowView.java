/*
 * Shows one menu entry as a card. bind accepts either a plain MenuItem or a
 * MenuDetailsDeviceResponse that wraps one with a custom name, and sets the name, price, icon and
 * dimming from the item. The favourite icon and custom name are shown only for the wrapped form;
 * for a plain item both are hidden but keep their space. bind relies on the view fields and
 * _resourceUtils already being set, so it must not run before the row is built.
 */
package com.ixnotix.topbrewer.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;
import com.ixnotix.topbrewer.ui.CustomTextView;
import com.ixnotix.topbrewer.utils.Logger;
import com.ixnotix.topbrewer.utils.ResourceUtils;
import com.ixnotix.topbrewer.utils.StringUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_menu)
public class MenuItemRowView extends CardView {
    @ViewById
    protected ImageView menuIcon;
    @ViewById
    protected ImageView favIcon;
    @ViewById
    protected CustomTextView tbName;
    @ViewById
    protected CustomTextView tbPrice;
    @ViewById
    protected CustomTextView tbCustomName;

    @Bean
    protected ResourceUtils _resourceUtils;

    public MenuItemRowView(Context context) {
        super(context);
    }

    public void bind(Object object) {
        MenuItem data;

        if (object instanceof MenuItem) {
            data = convertMenuItem(object);
            // hide fav icon and custom name
            favIcon.setVisibility(View.INVISIBLE);
            tbCustomName.setVisibility(View.INVISIBLE);
        } else if (object instanceof MenuDetailsDeviceResponse) {
            MenuDetailsDeviceResponse menuDetails = (MenuDetailsDeviceResponse) object;
            data = menuDetails.getMenuItem();

            // show fav icon
            favIcon.setVisibility(View.VISIBLE);
            // show custom name if not null
            if (menuDetails.getCustomName() != null) {
                tbCustomName.setText(menuDetails.getCustomName());
                tbCustomName.setVisibility(View.VISIBLE);
            }
            else
                tbCustomName.setVisibility(View.INVISIBLE);
        } else {
            // Any other type, including null, is logged, and the row keeps whatever it showed
            // before.
            Logger.error("Unknown menu object type " + object);
            return;
        }
        tbName.setText(data.getName());
        tbPrice.setText(formatPrice(tbPrice.getContext(), data.getPrice()));
        setAvailability(tbPrice.getContext(), data);

        // A zero id is treated as no match and falls back to the unknown-cup image.
        int imageRes = _resourceUtils.getDrawableResourceId(data.getIconName());
        if (imageRes == 0)
            imageRes = R.drawable.cup_unknown;
        menuIcon.setImageResource(imageRes);
    }

    /**
     * This is a plain cast; it is protected so a subclass can change how a MenuItem is obtained
     * from the bound object.
     */
    protected MenuItem convertMenuItem(Object object) {
        return (MenuItem) object;
    }

    private void setAvailability(Context context, MenuItem item) {
        //TODO: based on price atm
        if (item.getPrice() > 0) {
            menuIcon.setAlpha(0.2f);
            tbName.setAlpha(0.2f);
            tbPrice.setAlpha(0.2f);
        } else {
            menuIcon.setAlpha(1f);
            tbName.setAlpha(1f);
            tbPrice.setAlpha(1f);
        }
    }


    //TODO: centralize price formatting
    @Deprecated
    private String formatPrice(Context context, double price) {
        // Prices are divided by 100 before formatting, so 2500 shows as the formatted value of 25
        // followed by " kr". A price of zero or below gives an empty string.
        if (price > 0.0f)
            return String.format("%s kr", StringUtils.formatDecimal(context, price / 100.0));
        return "";
    }


}
