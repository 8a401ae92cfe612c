package net.tortavia.app.contact;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders contacts as the side bar lists them: by the first pinyin letter A to Z, names with no
 * letter ("#") last, and by pinyin within a letter.
 */
public class ContactComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact a, Contact b) {
		String initialA = initial(a.pinyin), initialB = initial(b.pinyin);
		if (initialA.equals(initialB)) {
			return a.pinyin.compareTo(b.pinyin);
		}
		if (initialA.equals("#")) {
			return 1;
		}
		if (initialB.equals("#")) {
			return -1;
		}
		return initialA.compareTo(initialB);
	}

	private static String initial(String pinyin) {
		String initial = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase(Locale.CHINESE) : "#";
		return initial.matches("[A-Z]") ? initial : "#";
	}
}
