package net.tortavia.app.contact;

import android.icu.text.Transliterator;

/**
 * Writes Chinese names in pinyin without tone marks, syllables separated by spaces
 * ("张三" gives "zhang san"); other letters pass through.
 */
public class PinyinConverter {
	private static PinyinConverter instance;
	private Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

	public static synchronized PinyinConverter getInstance() {
		if (instance == null) {
			instance = new PinyinConverter();
		}
		return instance;
	}

	public synchronized String toPinyin(String text) {
		return transliterator.transliterate(text);
	}
}
