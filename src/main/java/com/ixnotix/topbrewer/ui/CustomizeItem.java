/*
 * A frame view that edits one order setting through a seekbar. The setting is either an
 * ingredient's amount for a chosen variant, or, when no ingredient is set, a fixed setting such as
 * cup size or cup count. setValues fixes the range and resets the value to the default, seekbar
 * callbacks move _actualValue, and calculateProgress refreshes the value label and notifies the
 * change listener. Tapping the content opens CustomVariantDialogFragment, whose chosen position
 * loads that variant's range. setOrderValue writes the value into an Order only when it departs
 * from the defaults.
 */
package com.ixnotix.topbrewer.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnotix.topbrewer.entities.Ingredient;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.entities.OrderIngredient;
import com.ixnotix.topbrewer.entities.Variant;
import com.ixnotix.topbrewer.utils.ResourceUtils;
import com.ixnotix.topbrewer.utils.StringUtils;

import java.util.Locale;

public class CustomizeItem extends FrameLayout implements OnVariantClickedListener {

    /**
     * Selects which Order field setOrderValue fills when the item has no ingredient.
     */
    public final static int HARDCODED_TYPE_SIZE         = 0;
    public final static int HARDCODED_TYPE_NUMBER_CUPS  = 1;

    /**
     * Chooses how the value label is formatted: as decimal text, or as the value truncated to an
     * integer.
     */
    public final static int UNIT_TYPE_FLOAT   = 0;
    public final static int UNIT_TYPE_INTEGER = 1;

    private       int          _id                = 0;
    private       int          _iconResId;
    private       float        _progressMin;
    private       float        _progressMax;
    private       float        _progressDefault;
    private float                    _actualProgress;
    private float                    _actualValue;
    private String                   _unit;
    private String                   _unitPlural;
    private Integer                  _hardcodedType;
    /**
     * True while a range is being applied, so seekbar callbacks leave _actualValue alone.
     */
    private boolean                  _updating;
    private CustomVariantDialogFragment _variantDialog;
    private Ingredient               _ingredient;
    private int                      _currentVariantId  = 0;
    /**
     * Ranges with both ends below this value are scaled up by it so that fractional amounts get
     * whole seekbar steps. _isMultiplied records that the bounds and _actualValue are held in that
     * scaled form.
     */
    private float                    _multiplier        = 100.0f;
    private boolean                  _isMultiplied      = false;
    private FragmentManager          _manager;
    private int                      _unitType          = UNIT_TYPE_FLOAT;
    private OnCustomizeItemChangedListener _listener;

    protected final Context        _context;
    protected       ResourceUtils  _resourceUtils;
    /**
     * These views are not assigned in this class and must be set before setName, setIcon,
     * setValues or bind run.
     */
    protected SeekBar seekbar;
    protected ImageView              itemIcon;
    protected TextView               tbName;
    protected TextView               tbValue;
    protected View                   tbCustomizeContent;

    public CustomizeItem(Context context) {
        super(context);
        _context = context;
    }

    public void setFragmentManager(final FragmentManager manager) {
        _manager = manager;
    }

    public void setOnCustomizeItemChangedListener(final OnCustomizeItemChangedListener listener) {
        _listener = listener;
    }

    /**
     * Loads a variant's name, unit, icon and range; setValues then resets the value to the
     * variant's nominal amount.
     */
    private void setVariant(Variant variant) {
        _currentVariantId = variant.getId();
        setName(StringUtils.capitalizeFirstLetterOfEveryWord(variant.getName()));
        setUnit(variant.getUnit());
        setIcon(variant.getGraphicName());
        setValues(variant.getMinimum(), variant.getNominal(), variant.getMaximum());
    }

    /**
     * Dividing by _progressMax and multiplying back leaves _actualProgress equal to _actualValue -
     * _progressMin, which is the seekbar position; for example, a range starting at 50 with a
     * value of 100 gives 50.
     */
    private void calculateProgress() {
        _actualProgress = (_actualValue - _progressMin) / _progressMax;
        _actualProgress = _actualProgress * _progressMax;

        setProgressTextView();
    }

    private void setProgressTextView() {
        float value = _actualValue;

        // Called without a null check, so a listener must be set before any value or range is
        // applied.
        _listener.onChanged();

        // Adjust amount to multiplier
        if (_isMultiplied) {
            value = value / _multiplier;
        }

        /* Determine unit label to use: UNIT_LABEL | UNIT_LABEL_PLURAL */
        String unit = _unit;

        // The plural is chosen from the displayed, unscaled value: 1.5 keeps the singular label,
        // while 2 takes the plural.
        if( value >= 2 ) {
            unit = _unitPlural;
        }

        /* String formatted value: FLOAT | INTEGER */
        String formattedValue = StringUtils.formatDecimal(tbValue.getContext(), value);

        // Integer display truncates rather than rounds, so 2.9 shows as 2.
        if ( _unitType == UNIT_TYPE_INTEGER ) {
            formattedValue =  String.valueOf((int) value);
        }

        tbValue.setText(String.format(Locale.ENGLISH, "%s %s", formattedValue, unit));
    }

    /**
     * Builds a fresh selector dialog on each call, marking the current variant, and shows it with
     * the stored FragmentManager, which must already have been set.
     */
    protected void tbCustomizeContent() {
        _variantDialog = createDialogSelector();
        _variantDialog.show(_manager, "variant_dialog");
    }

    /**
     * Seekbar progress counts steps from the bottom of the range, so progress 25 on a range
     * starting at 50 gives a value of 75.
     */
    void onProgressChangeOnSeekBar(SeekBar seekBar, int progress) {
        if (!_updating) {
            _actualValue = _progressMin + progress;
        }

        calculateProgress();
    }

    public void setValues(float progressMin, float progressDefault, float progressMax) {
        _updating = true;

        _unitType = UNIT_TYPE_FLOAT;
        _progressMin = progressMin;
        _progressDefault = progressDefault;
        _actualValue = _progressDefault;
        _progressMax = progressMax;


        // For example, min 0.5, default 1 and max 3 become 50, 100 and 300; the seekbar gets 250
        // steps and the label shows 100 / 100 = 1.0. A range where either end reaches 100 stays
        // unscaled.
        if ((progressMin < _multiplier) && (progressMax < _multiplier)) {
            _progressMin = Math.round(progressMin * _multiplier);
            _progressMax = Math.round(progressMax * _multiplier);
            _progressDefault = Math.round(progressDefault * _multiplier);

            seekbar.setMax((int) (_progressMax - _progressMin));
            _actualValue = _progressDefault;
            _isMultiplied = true;
        } else {
            seekbar.setMax((int) (progressMax - progressMin));
            _isMultiplied = false;
        }

        _updating = false;

        calculateProgress();
    }

    /**
     * The integer overload never scales and switches the label to integer format; Java picks it
     * when all three arguments are ints.
     */
    public void setValues(int progressMin, int progressDefault, int progressMax ) {
        _updating = true;

        _unitType = UNIT_TYPE_INTEGER;
        _isMultiplied = false;
        _progressMin = progressMin;
        _progressDefault = progressDefault;
        _progressMax = progressMax;

        seekbar.setMax((int) (progressMax - progressMin));
        _actualValue = _progressDefault;

        _updating = false;

        calculateProgress();
    }

    public void setIcon(String iconName) {
        _iconResId = _resourceUtils.getDrawableResourceId(iconName);
        itemIcon.setImageResource(_iconResId);
    }

    /**
     * Sets the singular and plural labels to the same text; call setUnitPlural afterwards to give
     * a distinct plural.
     */
    public void setUnit(String unit) {
        this._unit = unit;
        this._unitPlural = unit;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public void setId(final int id) {
        _id = id;
    }

    public void setName(String name) {
        tbName.setText(name);
    }

    public void setUnitType(int unitType) {
        _unitType = unitType;
    }

    public void setUnitPlural(String unitPlural) {
        this._unitPlural = unitPlural;
    }

    public void setIngredient(Ingredient ingredient) {
        _ingredient = ingredient;
        // The selected variant id is used as an index into the variant list; setVariant then
        // stores that variant's own id.
        _currentVariantId = ingredient.getSelectedVariantId();
        setVariant(ingredient.getVariants().get(_currentVariantId));

        // The variant selector is shown only when there is a choice; with a single variant, the
        // layout's own visibility stays.
        if (_ingredient.getVariants().size() >= 2) {
            tbCustomizeContent.setVisibility(View.VISIBLE);
        }
    }

    public void bind() {
        // Moves the thumb to the position computed by the last calculateProgress call.
        seekbar.setProgress((int)_actualProgress);

        // A fixed amount gives a seekbar max of 0, so the bar is disabled and given max 2 and
        // progress 1, which puts the thumb in the middle. _updating keeps the value from changing
        // through the resulting callbacks.
        if (_progressMin == _progressMax) {
            seekbar.setEnabled(false);
            _updating = true;
            int progress = seekbar.getMax();

            if (progress < 1) {
                seekbar.setMax(2);
                progress = 1;
            }

            seekbar.setProgress(progress);
            _updating = false;
        }
    }

    public void setHardcodedType(int hardcodedType) {
        this._hardcodedType = hardcodedType;
    }

    private CustomVariantDialogFragment createDialogSelector() {
        CustomVariantDialogFragment frag = CustomVariantDialogFragment.newInstance(_iconResId, tbName.getText().toString(), _ingredient, _currentVariantId);
        frag.setOnVariantClickedListener(this);
        return frag;
    }

    /**
     * Both fields are held in the same scaled form, so the multiplier does not affect the
     * comparison.
     */
    public boolean isValueChanged() {
        return _progressDefault != _actualValue;
    }

    public void setOrderValue(Order order) {
        // Special case if we are hardcoded
        if (_ingredient == null) {
            // Hardcoded items leave the Order untouched while at their default; otherwise the
            // value is truncated to an int.
            if (!isValueChanged()) {
                return;
            }

            switch (_hardcodedType) {
            case CustomizeItem.HARDCODED_TYPE_SIZE:
                order.setCupSize((int)_actualValue);
                break;
            case CustomizeItem.HARDCODED_TYPE_NUMBER_CUPS:
                order.setCups((int)_actualValue);
                break;
            }
        } else {
            // Only add ingredient if a non-default variant is chosen or the value is customized
            if (_currentVariantId == _ingredient.getVariants().get(0).getId() && !isValueChanged()) {
                return;
            }

            // Stored amounts are unscaled, so 75 on a scaled range is written as 0.75.
            float value = _actualValue;

            if (_isMultiplied) {
                value = value / _multiplier;
            }

            OrderIngredient orderIngredient = new OrderIngredient();
            orderIngredient.setIngredientId(_ingredient.getId());
            orderIngredient.setVariantId(_currentVariantId);
            orderIngredient.setValue(value);

            order.addIngredient(orderIngredient);
        }
    }

    public Ingredient getIngredient() {
        return _ingredient;
    }

    public int getSelectedVariantId() {
        return _currentVariantId;
    }

    public int getActualValueInt() {
        return (int) _actualValue;
    }

    public float getActualValueFloat() {
        float value = _actualValue;
        if (_isMultiplied) {
            value = value / _multiplier;
        }
        return value;
    }

    public Integer getHardcodedType() {
        return _hardcodedType;
    }

    /*
     * OnVariantClickedListener
     */
    @Override
    public void onItemClicked(int position) {
        // The position is the dialog's list index. Choosing a variant resets the range and value
        // to that variant's nominal amount and then moves the thumb there.
        setVariant(_ingredient.getVariants().get(position));
        seekbar.setProgress((int) _actualProgress);
   }
}
