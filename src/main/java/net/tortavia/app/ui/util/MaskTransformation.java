package net.tortavia.app.ui.util;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the letters of a text field in upper case (device codes, contact search); the text itself
 * is left as typed.
 */
public class MaskTransformation extends ReplacementTransformationMethod {
	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}
