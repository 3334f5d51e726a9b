/*
 * A borderless list dialog for picking one variant of an ingredient. newInstance turns the
 * ingredient's variant names into capitalized strings and stores them, with the header icon, the
 * name and the selected index, in the fragment arguments. onCreate reads these back, and
 * onCreateDialog builds a header plus a ListView whose rows each show a checkmark image, with the
 * selected row highlighted. A row tap reports its position to the listener and dismisses the
 * dialog, so callers map the position back to the ingredient's variant list.
 */
package com.ixnotix.topbrewer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.entities.Ingredient;
import com.ixnotix.topbrewer.utils.StringUtils;

public class CustomVariantDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String EXTRA_INGREDIENT_ICON_RES_ID = "ingredient_icon_res_id";
    private static final String EXTRA_INGREDIENT_NAME = "ingredient_name";
    private static final String EXTRA_LIST_STRING_KEYS = "list_string_keys";
    private static final String EXTRA_SELECTED_INDEX = "selected_index";

    /**
     * Not saved in the arguments; a recreated fragment has none until it is set again, and taps
     * then only dismiss.
     */
    private OnVariantClickedListener _listener;
    private int _iconResId;
    private String _ingredientName;
    private String[] _itemKeys;
    /**
     * The list position that gets the selected checkmark; a value outside 0..length-1 marks no
     * row.
     */
    private int _selectedIndex;

    /**
     * Only names are passed on, so the dialog never holds the Ingredient itself. The list order
     * matches getVariants(), which is what lets a clicked position index back into that list.
     */
    public static CustomVariantDialogFragment newInstance(int ingredientIconResId, String ingredientName, Ingredient ingredient, int selectedIndex) {
        CustomVariantDialogFragment frag = new CustomVariantDialogFragment();

        String[] list = new String[ingredient.getVariants().size()];

        for (int i = 0; i < ingredient.getVariants().size(); i++) {
            list[ i ] = StringUtils.capitalizeFirstLetterOfEveryWord(ingredient.getVariants().get(i).getName());
        }

        Bundle args = new Bundle();
        args.putInt(EXTRA_INGREDIENT_ICON_RES_ID, ingredientIconResId);
        args.putString(EXTRA_INGREDIENT_NAME, ingredientName);
        args.putStringArray(EXTRA_LIST_STRING_KEYS, list);
        args.putInt(EXTRA_SELECTED_INDEX, selectedIndex);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _iconResId = getArguments().getInt(EXTRA_INGREDIENT_ICON_RES_ID);
        _ingredientName = getArguments().getString(EXTRA_INGREDIENT_NAME);
        _itemKeys = getArguments().getStringArray(EXTRA_LIST_STRING_KEYS);
        _selectedIndex = getArguments().getInt(EXTRA_SELECTED_INDEX);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View dialogView = li.inflate(R.layout.dialog_menu_details_variant_selector, null, false);

        ImageView menuIcon = (ImageView)dialogView.findViewById(R.id.menuIcon);
        menuIcon.setImageResource(_iconResId);
        TextView tbName = (TextView)dialogView.findViewById(R.id.tbName);
        tbName.setText(_ingredientName);

        // A final local copy so that the anonymous adapter can capture it.
        final String[] items = _itemKeys;

        ListView listView = (ListView)dialogView.findViewById(R.id.variantList);
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return items.length;
            }

            // Items are identified by position; getItem returns the boxed position, not the text.
            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View rootView = convertView;

                // Reuses a recycled row when one is given. The checkmark is set in both branches
                // below, so a reused row never keeps an old selection image.
                if (rootView == null) {
                    rootView = LayoutInflater.from(getActivity()).inflate(R.layout.item_variant, parent, false);
                }

                ImageView iv = (ImageView)rootView.findViewById(R.id.checkmark);


                if (position == _selectedIndex ) {
                    iv.setImageResource(R.drawable.ic_checkmark_selected);
                } else {
                    iv.setImageResource(R.drawable.ic_checkmark);
                }

                TextView tbVariantName = (TextView)rootView.findViewById(R.id.tbVariantName);
                tbVariantName.setText(items[position]);

                return rootView;
            }
        });
        // Row clicks go to onItemClick in this fragment.
        listView.setOnItemClickListener(this);

        // The dialog_no_border theme, together with zero view spacing and no title, leaves only
        // the inflated layout visible.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_no_border);
        AlertDialog alertDialog = builder.create();

        alertDialog.setView(dialogView, 0, 0, 0, 0);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replaces the window background once the dialog exists, so only the layout's own
        // background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnVariantClickedListener(final OnVariantClickedListener listener) {
        _listener = listener;
    }

    /**
     * The position is an index into the displayed list, in the same order as the ingredient's
     * variants. The dialog closes whether or not a listener is set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (_listener != null) {
            _listener.onItemClicked(position);
        }

        dismiss();
    }
}
