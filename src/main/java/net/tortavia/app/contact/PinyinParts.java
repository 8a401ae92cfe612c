package net.tortavia.app.contact;

/**
 * The non-ideograph pieces of a name (see ContactsActivity.buildPinyinParts): their first letters
 * and the pieces joined.
 */
public class PinyinParts {
	public String initials = "";
	public String combined = "";
}
