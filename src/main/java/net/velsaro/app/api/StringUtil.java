package net.velsaro.app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jk.himoli.com.cn.R;

/**
 * Text helpers for chat messages: emoticon codes shown as their pictures.
 */
public class StringUtil {

	/**
	 * The text with every match of pattern (an emoticon code such as "f012") shown as the
	 * drawable of that name. Codes without a drawable stay text.
	 */
	public static SpannableString getSpannableString(Context context, String text, String pattern) {
		if (text == null) {
			text = "";
		}
		SpannableString spannableString = new SpannableString(text);
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		while (matcher.find()) {
			int resid = getResourceId(R.drawable.class, matcher.group());
			if (resid == 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
			if (bitmap != null) {
				spannableString.setSpan(new ImageSpan(context, bitmap), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	/** The value of the static int field name of an R class (R.drawable.class ...), or 0. */
	public static int getResourceId(Class<?> rClass, String name) {
		try {
			return rClass.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
