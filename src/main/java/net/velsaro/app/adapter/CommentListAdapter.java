/*
 * Shows the comments of one article and handles deleting a comment and sending a new comment or
 * reply. The constructor takes the article JSON, whose comArr holds the comments. It builds a
 * bottom input dialog and a single click listener, which getView attaches to each row's delete and
 * reply labels. Network requests run on background threads and pass their Result to the handler in
 * a Message. On success the handler broadcasts a MOMENT intent carrying the article id and then
 * shows the server's message. currentID is shared state: a delete or reply click writes it, and
 * the confirm dialog or the send button reads it afterwards.
 */
package net.velsaro.app.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tortavia.app.ui.UserLogin;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends BaseAdapter {
	private Context context;
	private JSONArray array;
	/**
	 * The whole article object; its fs_art_id goes into new comments and into the refresh
	 * broadcasts.
	 */
	private JSONObject json;
	private BitmapManager bmpManager;
	private AppContext app;
	/**
	 * The comment id stored by the last delete or reply click; it keeps that value until the next
	 * such click overwrites it.
	 */
	private int currentID;

	private Dialog commentDialog;
	private EditText edtInput;
	private Button btnSend;

	public CommentListAdapter(Context contextValue, JSONObject dataObject) {
		json = dataObject;
		// comArr may be absent, leaving array null; getCount then returns 0 and addData creates
		// the array.
		array = json.optJSONArray("comArr");
		context = contextValue;
		app = (AppContext) context.getApplicationContext();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.logo_default1));
		onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Every action requires a login; a logged-out user gets a toast and is sent to
				// UserLogin instead.
				if (!app.isLogin()) {
					Util.showToastS(context, "登录后才能操作哦~");
					Intent intent = new Intent(context, UserLogin.class);
					context.startActivity(intent);
					return;
				}
				switch (v.getId()) {
				case R.id.comment_tv_delete:
					// getView tagged the delete label with an Integer comment id, so this cast
					// matches that tag.
					currentID = (Integer) v.getTag();
					new AlertDialog.Builder(context)
							.setTitle("确认删除？")
							.setMessage("确定删除该条评论？")
							.setPositiveButton(
									R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The request runs off the UI thread. The message is
											// obtained before the call, so if the call throws, a
											// message with a null obj is still sent and the
											// handler shows a generic error.
											new Thread(new Runnable() {
												public void run() {
													Message msg = handler
															.obtainMessage(WHAT_COMMENT_DELETE);
													HashMap<String, Object> params = new HashMap<String, Object>() {
														{
															put("action",
																	"setArticleCommentDel");
															put("userid",
																	app.getLoginUid());
															put("fs_comm_id",
																	currentID);
														}
													};
													try {
														msg.obj = app
																.getResult(
																		"http://app.example/action/json_201411/guanai_quanzi.jsp",
																		params,
																		null);
													} catch (Exception e) {
														e.printStackTrace();
													}
													handler.sendMessage(msg);
												}
											}).start();
										}
									}).setNegativeButton(R.string.cancel, null)
							.show();
					break;
				case R.id.comment_tv_replyto:
					JSONObject object = (JSONObject) v.getTag();
					// A reply stores the target comment's id for the send button, puts the
					// author's name in the hint and opens the dialog; requesting focus raises the
					// keyboard through the focus listener.
					currentID = object.optInt("id");
					edtInput.setHint("回复：" + object.optString("mem_name"));
					commentDialog.show();
					edtInput.requestFocus();
					break;
				}
			}
		};
		// 初始化评论弹出框
		commentDialog = new Dialog(context, R.style.TransparentDialog);
		commentDialog.setContentView(R.layout.comment_input_item);
		commentDialog.setCancelable(true);
		commentDialog.setCanceledOnTouchOutside(true);
		commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Clearing focus when the dialog appears makes the focus listener hide the soft
				// keyboard.
				edtInput.clearFocus();
			}
		});
		Window commentWindow = commentDialog.getWindow();
		WindowManager.LayoutParams params = commentWindow.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Bottom gravity pins the input dialog to the lower edge of the screen.
		commentWindow.setGravity(Gravity.BOTTOM);
		edtInput = (EditText) commentDialog.findViewById(R.id.comment_edit_input);
		// The soft keyboard follows the input's focus: gaining focus shows it, and losing focus
		// hides it.
		edtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
					imm.showSoftInput(v, 0);
				} else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		btnSend = (Button) commentDialog.findViewById(R.id.comment_btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			private String content;

			public void onClick(View v) {
				content = edtInput.getText().toString();
				// Empty input is ignored, so the button stays enabled and nothing is sent.
				if (content == null || content.length() <= 0) {
					return;
				}
				// The button stays disabled while the request runs, which blocks duplicate posts.
				// The handler re-enables it whatever the result.
				btnSend.setClickable(false);
				btnSend.setText("发送中");
				new Thread(new Runnable() {
					public void run() {
						Message msg = handler
								.obtainMessage(WHAT_COMMENT_SUCCESS);
						HashMap<String, Object> params = new HashMap<String, Object>() {
							{
								put("action", "setArticleCommentAdd");
								put("userid", app.getLoginUid());
								put("fs_art_id", json.optInt("fs_art_id"));
								put("content", content);
								// reply_id is whatever currentID holds at send time, that is the
								// last comment clicked.
								put("reply_id", currentID);
							}
						};
						try {
							msg.obj = app
									.postResult(
											"http://app.example/action/json_201411/guanai_quanzi.jsp",
											params, "now_num");
						} catch (AppException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
	}

	public int getCount() {
		// A missing comArr yields an empty list.
		return array == null ? 0 : array.length();
	}

	public JSONObject getItem(int position) {
		return array.optJSONObject(position);
	}

	public long getItemId(int position) {
		// The item id is the comment's id, or 0 when that field is missing; contains compares
		// against this value.
		return getItem(position).optLong("id");
	}

	/**
	 * Merges by comment id. An incoming item whose id is already present replaces it in place; any
	 * other item is appended. For example, ids [5, 7] merged with [7, 9] give [5, 7, 9], with 7
	 * overwritten. The list is not redrawn here, so the caller must call notifyDataSetChanged.
	 */
	public void addData(JSONArray jsonArray) {
		if (array == null) {
			array = new JSONArray();
		}
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				// contains scans linearly, so merging m items into n costs about n times m
				// comparisons.
				int index = contains(jsonObject.optInt("id"));
				if (index != -1) { // 已包含
					array.put(index, jsonObject);
				} else {
					array.put(jsonObject);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first position whose id matches, or -1. Items without an id all count as 0, so
	 * they match each other.
	 */
	public int contains(long id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Passing parent with attachToRoot false gives the row the parent's layout params without
		// adding it; convertView is not reused.
		View view = LayoutInflater.from(context).inflate(
				R.layout.comment_item, parent, false);

		JSONObject object = getItem(position);
		String url = object.optString("mem_headpic");
		if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			ImageView ivIcon = (ImageView) view
					.findViewById(R.id.comment_iv_icon);
			bmpManager.loadBitmap(url, ivIcon);
		}

		TextView textView = (TextView) view.findViewById(R.id.comment_tv_nick);
		textView.setText(object.optString("mem_name", "游客"));
		// An is_lou value of 1 reveals the author badge on that comment.
		if (object.optInt("is_lou", 0) == 1) { // 楼主
			view.findViewById(R.id.comment_tv_bloger).setVisibility(
					View.VISIBLE);
		}

		textView = (TextView) view.findViewById(R.id.comment_tv_floor);
		textView.setText(object.optInt("order_num", 0) + "楼");

		textView = (TextView) view.findViewById(R.id.comment_tv_reply);
		textView.setText(object.optString("content"));
		// A non-zero reply_order_num reveals a quote line with the replied floor and text, such as
		// "3楼：" followed by reply_content.
		if (object.optInt("reply_order_num", 0) != 0) { // 有回复内容
			textView = (TextView) view.findViewById(R.id.comment_tv_content);
			textView.setText(object.optInt("reply_order_num", 0) + "楼："
					+ object.optString("reply_content"));
			textView.setVisibility(View.VISIBLE);
		}

		textView = (TextView) view.findViewById(R.id.comment_tv_time);
		textView.setText(object.optString("create_time"));

		// The delete label appears only on comments whose mem_userid equals the logged-in user's
		// id.
		if (object.optInt("mem_userid") == app.getLoginUid()) {
			textView = (TextView) view.findViewById(R.id.comment_tv_delete);
			textView.setTag(object.optInt("id"));
			textView.setVisibility(View.VISIBLE);
			textView.setOnClickListener(onClickListener);
		}

		textView = (TextView) view.findViewById(R.id.comment_tv_replyto);
		// The reply label carries the whole object, because the listener needs both its id and
		// mem_name.
		textView.setTag(object);
		textView.setOnClickListener(onClickListener);

		return view;
	}

	private View.OnClickListener onClickListener;
	/**
	 * These codes select the handler branch; the refresh code is only sent as the "action" extra
	 * of the broadcast.
	 */
	private static final int WHAT_COMMENT_DELETE = 0x2000A;
	private static final int WHAT_COMMENT_SUCCESS = 0x2000B;
	private static final int WHAT_COMMENT_REFRESH = 0x2000B;

	/**
	 * A Handler created with no arguments runs on the looper of the thread that built the adapter,
	 * so dialog and toast work here happens on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COMMENT_DELETE:
				// A null obj means the request threw, so a generic error toast is shown instead of
				// a server message.
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					if (result.OK()) {
						Intent i = new Intent();
						i.setAction("jk.tortavia.com.cn.MOMENT");
						i.putExtra("action",
								WHAT_COMMENT_REFRESH);
						i.putExtra("fsArtID", json.optInt("fs_art_id"));
						context.sendBroadcast(i);
					}
					Util.showToastS(context, result.getMessage());
				} else {
					Util.showToastS(context, R.string.unknow_error);
				}
				break;
			case WHAT_COMMENT_SUCCESS:
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					if (result.OK()) {
						Intent i = new Intent();
						i.setAction("jk.tortavia.com.cn.MOMENT");
						i.putExtra("action",
								WHAT_COMMENT_REFRESH);
						i.putExtra("fsArtID", json.optInt("fs_art_id"));
						context.sendBroadcast(i);

						// Only a successful send hides the keyboard and dismisses the dialog; on
						// failure the dialog stays open with its text so the user can retry.
						edtInput.clearFocus();
						btnSend.requestFocus();
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edtInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						commentDialog.dismiss();
					}
					Util.showToastS(context, result.getMessage());
				} else {
					Util.showToastS(context, R.string.unknow_error);
				}
				// Restored in every outcome, which matches the disabling done before the request
				// started.
				btnSend.setText("发送");
				btnSend.setClickable(true);
				break;
			}
		}
	};
}
