/*
 * Drives a CustomizeItem row on its own. A test sets bounds and a nominal value, calls bind() to
 * lay out the seek bar, then moves the bar and reads back the shown text, the value and whether it
 * changed. With float bounds under one hundred each bar step is a hundredth, with larger bounds a
 * whole unit, and int bounds step by one; progress counts from the minimum. setOrderValue writes
 * to the Order only once the value or the variant differs from what was bound.
 */
package com.ixnotix.topbrewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.entities.Ingredient;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.entities.OrderIngredient;
import com.ixnotix.topbrewer.entities.Variant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The value rules of a customise row on the drink details screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeItemTest {

	private final CustomizeItem item = CustomizeItem_.build(RuntimeEnvironment.getApplication());
	private final SeekBar bar = item.findViewById(R.id.seekbar);
	private final Order order = new Order();

	{
		item.setOnCustomizeItemChangedListener(() -> { });
	}

	private String shown() {
		return ((TextView) item.findViewById(R.id.tbValue)).getText().toString();
	}

	private static Variant variant(int id, float minimum, float nominal, float maximum, String unit) {
		Variant variant = new Variant();
		variant.setId(id);
		variant.setName("variant " + id);
		variant.setGraphicId(7);
		variant.setMinimum(minimum);
		variant.setNominal(nominal);
		variant.setMaximum(maximum);
		variant.setUnit(unit);
		return variant;
	}

	@Test
	public void boundsBelowOneHundredStepInHundredths() {
		item.setUnit("g");
		item.setValues(0.5f, 1f, 3f);
		item.bind();
		// (3 - 0.5) x 100 = 250 steps, and the nominal 1 sits at (1 - 0.5) x 100 = 50.
		assertEquals(250, bar.getMax());
		assertEquals(50, bar.getProgress());
		assertEquals("1.00 g", shown());
		assertFalse(item.isValueChanged());

		// 130 hundredths above the minimum: 0.5 + 1.30 = 1.80.
		bar.setProgress(130);
		assertEquals("1.80 g", shown());
		assertEquals(1.8f, item.getActualValueFloat(), 0.0001f);
		assertTrue(item.isValueChanged());
	}

	@Test
	public void largerBoundsStepInWholeUnits() {
		item.setUnit("ml");
		item.setValues(50f, 120f, 250f);
		item.bind();
		// 250 - 50 = 200 whole-unit steps, with the nominal at 120 - 50 = 70.
		assertEquals(200, bar.getMax());
		assertEquals(70, bar.getProgress());

		bar.setProgress(200);
		assertEquals("250.00 ml", shown());
		assertEquals(250f, item.getActualValueFloat(), 0f);
	}

	@Test
	public void wholeCountsShowWithoutDecimalsAndInPluralFromTwo() {
		item.setUnit("cup");
		item.setUnitPlural("cups");
		item.setValues(1, 1, 4);
		item.bind();
		assertEquals("1 cup", shown());

		// Minimum 1 plus 2 steps gives 3, shown with the plural unit.
		bar.setProgress(2);
		assertEquals("3 cups", shown());
	}

	@Test
	public void wholeCountsAfterHundredthsAreNotScaled() {
		item.setUnit("cup");
		item.setValues(0.5f, 1f, 3f);
		// The int bounds replace the float ones as given, with no hundredths scaling; with no
		// plural unit set, the singular is shown even for 2.
		item.setValues(1, 2, 4);
		item.bind();
		assertEquals("2 cup", shown());
	}

	@Test
	public void fixedValueDisablesTheBarAndKeepsTheValue() {
		item.setUnit("g");
		item.setValues(8f, 8f, 8f);
		item.bind();

		// A zero-width range disables the bar, and the nominal value counts as unchanged.
		assertFalse(bar.isEnabled());
		assertEquals("8.00 g", shown());
		assertFalse(item.isValueChanged());
	}

	@Test
	public void hardcodedRowWritesItsValueToTheOrderOnlyOnceChanged() {
		item.setHardcodedType(CustomizeItem.HARDCODED_TYPE_SIZE);
		item.setUnit("ml");
		item.setValues(100, 150, 250);
		item.bind();
		item.setOrderValue(order);
		// Still at its nominal value, the row leaves the order's cup size at -1.
		assertEquals(-1, order.getCupSize());

		bar.setProgress(100);
		item.setOrderValue(order);
		// Progress 100 above the minimum 100 gives 200.
		assertEquals(200, order.getCupSize());
	}

	@Test
	public void switchingVariantTakesTheNewVariantsBoundsAndGoesToTheOrder() {
		Ingredient ingredient = new Ingredient();
		ingredient.setId(3);
		ingredient.setVariants(Arrays.asList(variant(0, 0.5f, 1f, 3f, "shot"), variant(1, 50f, 100f, 250f, "ml")));
		item.setIngredient(ingredient);
		item.bind();
		assertEquals(View.VISIBLE, item.findViewById(R.id.tbCustomizeContent).getVisibility());
		item.setOrderValue(order);
		// Bound to the first variant at its nominal value, the row adds no ingredient to the
		// order.
		assertTrue(order.getIngredients().isEmpty());

		// Choosing variant 1 lays the bar out again on its bounds: 250 - 50 = 200 steps, with the
		// nominal 100 at step 50.
		item.onItemClicked(1);
		assertEquals(200, bar.getMax());
		assertEquals(50, bar.getProgress());
		assertEquals("100.00 ml", shown());
		item.setOrderValue(order);
		OrderIngredient chosen = order.getIngredients().get(0);
		assertEquals(3, chosen.getIngredientId());
		assertEquals(1, chosen.getVariantId());
		// The ingredient is written at the nominal value because the variant changed, even though
		// the amount did not.
		assertEquals(100f, chosen.getValue(), 0f);
	}
}
