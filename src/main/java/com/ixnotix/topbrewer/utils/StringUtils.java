/*
 * Static text helpers: capitalization with English case rules, two-decimal number formatting in
 * the language named by the app's locale string resource, and random strings of uppercase letters
 * and digits drawn from one shared Random.
 */
package com.ixnotix.topbrewer.utils;

import android.content.Context;

import com.ixnotix.topbrewer.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

public class StringUtils {
	/**
	 * 36 characters, so valid indexes run from 0 to 35.
	 */
	private final static String CHAR_LIST =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

	private final static Random RAND = new Random();

	/**
	 * Capitalize just the first letter
	 */
	public static String capitalizeFirstLetter(final String word) {
		if(word == null || word.length() == 0){
			return word;
		}

		// The whole word is lowercased first, so "hELLO" becomes "Hello".
		final char value [] = word.toLowerCase(Locale.ENGLISH).toCharArray();
		value[0] = Character.toUpperCase(value[0]);

		return new String(value);
	}

	/**
	 * Capitalize the first letter of each new word
	 */
	public static String capitalizeFirstLetterOfEveryWord(final String sentence) {
		if(sentence == null || sentence.length() == 0){
			return sentence;
		}

		// A letter is capitalized only at the start or right after whitespace; any other
		// non-letter clears the flag, so "o'neil mc-do" becomes "O'neil Mc-do".
		final char value [] = sentence.toLowerCase(Locale.ENGLISH).toCharArray();
		boolean newWord = true;
		for(int i = 0; i < value.length; i++) {
			if(Character.isLetter(value[i])) {
				if(newWord) {
					value[i] = Character.toUpperCase(value[i]);
				}
				newWord = false;
			}
			else {
				newWord = Character.isWhitespace(value[i]);
			}
		}

		return new String(value);
	}

	/**
	 * Format a number with two decimals and grouping separators
	 */
	public static String formatDecimal(final Context context, final double number) {
		// The pattern always shows two decimals and at least one integer digit, e.g. 0.5 gives
		// "0.50"; with a comma decimal locale, 1234.5 gives "1.234,50".
		final DecimalFormat fd = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(getLocaleDisplayed(context)));
		return fd.format(number);
	}

	/**
	 * Returns the locale used in the UIs
	 */
	public static Locale getLocaleDisplayed(final Context context) {
		// The resource value is used only as a language code, with no country part.
		return new Locale(context.getString(R.string.locale));
	}

	/**
	 * A length of zero or less gives an empty string.
	 */
	public static String generateRandomString(final int length) {
		final StringBuffer randStr = new StringBuffer();

		for (int i = 0; i < length; i++) {

			randStr.append(CHAR_LIST.charAt(getRandomNumber()));
		}

		return randStr.toString();
	}

	private static int getRandomNumber() {
		return RAND.nextInt(CHAR_LIST.length());
	}
}
