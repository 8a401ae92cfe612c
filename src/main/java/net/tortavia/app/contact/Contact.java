package net.tortavia.app.contact;

/**
 * One phone number of a contact in the phone's address book.
 */
public class Contact {
	public String name;
	public String phone;
	/** the number without "-" and whitespace */
	public String normalizedPhone;
	/** the name in pinyin, syllables separated by spaces ("zhang san") */
	public String pinyin;
	public PinyinParts pinyinParts;
}
