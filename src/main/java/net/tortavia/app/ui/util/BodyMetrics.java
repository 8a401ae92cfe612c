package net.tortavia.app.ui.util;

/**
 * Fixed choice lists and small rules of the care screens: the relations offered for an emergency
 * contact, the actions on a picked phone contact, the relation-label test of the family tiles and
 * the stride a wristband counts for a body height.
 */
public class BodyMetrics {

	/** relations offered in EmergencyContactActivity's popup */
	public static String[] getOptions() {
		return new String[] { "父亲", "母亲", "配偶", "子女", "兄弟姐妹", "朋友", "其他" };
	}

	/** actions on a contact picked in ContactsActivity */
	public static String[] getItems() {
		return new String[] { "设为紧急联系人", "取消" };
	}

	/** whether a relation label is all Chinese characters (U+4E00 to U+9FA5) */
	public static boolean matches(String relation) {
		return relation.matches("[\\u4E00-\\u9FA5]+");
	}

	/** the stride in cm that the band counts for a height in cm: 45% of it, e.g. 170 gives 76 */
	public static int idealHeight(int height) {
		return height * 45 / 100;
	}
}
