/*
 * Checks that CustomFonts.getTypeface finds, by name, a font present in the app's assets and gives
 * null, not an exception, for a name with no font.
 */
package com.ixnotix.topbrewer.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CustomFonts: the typefaces under assets/fonts that the text views name in their layouts. */
@RunWith(RobolectricTestRunner.class)
public class CustomFontsTest {

	@Test
	public void fontsAreFoundUnderAssetsAndAMissingOneGivesNull() {
		Context context = RuntimeEnvironment.getApplication();

		assertNotNull(CustomFonts.getTypeface(context, "DejaVuSans"));
		assertNull(CustomFonts.getTypeface(context, "NoSuchFont"));
	}
}
