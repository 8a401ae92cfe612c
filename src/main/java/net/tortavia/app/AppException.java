package net.tortavia.app;

import android.content.Context;
import android.widget.Toast;

/**
 * A failed server call: the network (no connection, timeout), an HTTP error status, or a reply
 * that could not be parsed. makeToast tells the user which.
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE_NETWORK = 1;
	public static final byte TYPE_HTTP_CODE = 2;
	public static final byte TYPE_HTTP_ERROR = 3;
	public static final byte TYPE_XML = 4;

	private final byte type;
	private final int code;

	private AppException(byte type, int code, Exception cause) {
		super(cause);
		this.type = type;
		this.code = code;
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, 0, e);
	}

	/** a reply that is not the JSON or XML expected */
	public static AppException xml(Exception e) {
		return new AppException(TYPE_XML, 0, e);
	}

	/** an HTTP status other than 200 */
	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	/** an HTTP protocol failure */
	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP_ERROR, 0, e);
	}

	public void makeToast(Context context) {
		String text;
		switch (type) {
		case TYPE_HTTP_CODE:
			text = "网络异常，错误码：" + code;
			break;
		case TYPE_HTTP_ERROR:
			text = "网络异常，请求失败";
			break;
		case TYPE_XML:
			text = "数据解析异常";
			break;
		default:
			text = "网络连接失败，请检查网络设置";
			break;
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
