/*
 * Checks the StringUtils text helpers: first-letter and per-word capitals, decimal formatting that
 * ignores the JVM's default locale, and random strings.
 */
package com.ixnotix.topbrewer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** StringUtils, with which names, prices and amounts are shown. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void firstLetterIsCapitalisedAndTheRestLowered() {
		assertEquals("Hello world", StringUtils.capitalizeFirstLetter("hELLO WORLD"));
		assertNull(StringUtils.capitalizeFirstLetter(null));
		assertEquals("", StringUtils.capitalizeFirstLetter(""));
	}

	@Test
	public void onlyWhitespaceStartsANewWord() {
		// Only spaces and tabs start a word: an apostrophe or hyphen does not, so O'neil and
		// Extra-hot keep the rest lowered, and 2nd starts with a digit so it stays as it is.
		assertEquals("Milk Foam O'neil Extra-hot 2nd\tShot",
				StringUtils.capitalizeFirstLetterOfEveryWord("MILK foam o'neil extra-HOT 2nd\tshot"));
		assertEquals("", StringUtils.capitalizeFirstLetterOfEveryWord(""));
	}

	@Test
	public void decimalsFollowTheAppLocaleNotTheDevicesWithTwoPlacesAndGrouping() {
		Locale device = Locale.getDefault();
		// A German default would give 1.234,50, so the expected grouping comma and decimal point
		// show the app's own locale is used; the default is JVM-wide, hence the restore in
		// finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("1,234.50", StringUtils.formatDecimal(RuntimeEnvironment.getApplication(), 1234.5));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void randomTextHasTheLengthAskedForFromTheCharacterList() {
		String text = StringUtils.generateRandomString(64);

		assertEquals(64, text.length());
		// Only capital letters and digits, the characters generateRandomString draws from.
		assertTrue(text, text.matches("[A-Z0-9]*"));
		assertEquals("", StringUtils.generateRandomString(0));
	}
}
