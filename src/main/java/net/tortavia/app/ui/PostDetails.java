/*
 * Shows one forum post, or an article-style post when fsType is nonzero, with its comments in a
 * pull-to-refresh list. It also lets the user like, favorite, report, comment and share, and lets
 * admins pin, mark essence or delete. Every server call runs on a new background thread that
 * builds a parameter map, calls an AppContext request method and posts the outcome to the single
 * Handler under a numeric message code. The Handler runs on the main thread and updates the shared
 * json, page and listAdapter fields, re-enables buttons and usually reloads page 1. Message 131073
 * rebuilds the adapter and header through refreshView, and 131107 appends further comment pages. A
 * broadcast receiver reloads the post when another screen reports a comment on the same post id.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.CommentListAdapter;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帖子详情界面模块
 */
public class PostDetails extends BaseActivity {

    /**
     * Application object; it supplies the login state, the login uid and the cached or uncached
     * request methods used by every background thread.
     */
    private AppContext app;
    /**
     * Messaging SDK handle; the share menu only uses it to check that the app is installed and
     * supports the API before sending intents.
     */
    private IWXAPI api;
    /**
     * Loads remote images into views and fetches picture files for the moment share.
     */
    private BitmapManager bmpManager;
    private PullToRefreshListView pullListView;
    private ListView listView;
    private TextView tvLike, tvComment, tvCollect, tvReport, tvFrameTitle;
    private LinearLayout llTitle;
    private BroadcastReceiver receiver;
    /**
     * Dialogs built once in onCreate and reused: comment input, report reasons, and the unpin
     * choices shown when a pinned post's pin button is pressed.
     */
    private Dialog commentDialog, reportDialog, stickDialog;
    private EditText edtInput;
    private Button btnSend;
    private ImageButton btnShare;
    private PopupMenu shareMenu;
    /**
     * Latest detail response, replaced on every 131073 and 131107 message, so after a pull-up it
     * holds that page's response. Click handlers, the share menu, the report thread and broadcast
     * extras all read it.
     */
    private JSONObject json;
    /**
     * Created anew on each successful first-page load; the append path adds comArr entries to this
     * same instance.
     */
    private CommentListAdapter listAdapter;
    private PopupMenu classifyMenu;

    //列表头部视图控件
    private View headView;
    /**
     * Formats the last-updated label as month-day hour:minute.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private TextView tvNick, tvFsName, tvArtTitle, tvTime, tvLikeMore, tvArtContent;
    private ImageView ivIcon;
    private TextView tvTop, tvEssence, tvNotice;
    private LinearLayout llController;
    private TextView tvZhiDing, tvJiaJing;
    private ImageView[] ivPhotos;
    /**
     * Nine picture slots in the header; pictures beyond nine are not shown, and the slot index is
     * the position handed to ImageShower.
     */
    private int[] photoIDs = {R.id.post_iv_one, R.id.post_iv_two, R.id.post_iv_three, R.id.post_iv_four, R.id.post_iv_five,
            R.id.post_iv_six, R.id.post_iv_seven, R.id.post_iv_eight, R.id.post_iv_nine};
    private ImageView[] ivIcons;
    /**
     * Five liker avatar slots; likers beyond five are only counted in tvLikeMore.
     */
    private int[] iconIDs = {R.id.post_iv_like_one, R.id.post_iv_like_two, R.id.post_iv_like_three,
            R.id.post_iv_like_four, R.id.post_iv_like_five};
    
    /**
     * fsArtID comes from the intent extra fsArtId. page is 1-based and is sent with each load.
     * lookType picks the comment filter from the classify menu: 0 all, 1 poster only, 2 newest.
     */
    private int fsArtID, fsType, page = 1, lookType = 0;
    /**
     * 0 reports the whole post and 1 reports a comment; the report thread reads it when it runs.
     */
    private int reportType = 0;
    /**
     * List item id of the comment being reported, or 0 for a post-level report.
     */
    private int reportCommentID = 0;
    
    /**
     * Server refresh time in seconds since the epoch, used for the last-updated label and the
     * staleness check.
     */
    private long refreshTime;
    /**
     * Counts automatic refreshes caused by stale data; it caps them at three for the life of this
     * activity and is never reset.
     */
    private int retryTime = 0;
    
    //处理各请求结果的Handler
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            // Sent by the moment-share thread when a NullPointerException occurs while collecting
            // picture files.
            case -1:
				Util.showToastS(PostDetails.this, R.string.msg_load_image_fail);
				break;
            // First-page result: replaces json and the adapter, then refreshView rebinds the
            // header. The pull-down spinner is stopped on every branch, including failures.
            case 131073:
                if (msg.obj != null) {
                    json = (JSONObject) msg.obj;
                    if (json.optBoolean("type", false)) {
                        listAdapter = new CommentListAdapter(PostDetails.this, json);
                        refreshView();                        
                    } else {
                        Util.showToastS(PostDetails.this, json.optString("msg", getString(R.string.unknow_error)));
                    }
                } else {
                    Util.showToastS(PostDetails.this, R.string.load_failed);
                }
                pullListView.onPullDownRefreshComplete();
                break;
            // Next-page result: comArr entries are appended to the existing adapter.
            case 131107:
                if (msg.obj != null) {
                    json = (JSONObject) msg.obj;
                    if (json.optBoolean("type", false)) {
                        listAdapter.addData(json.optJSONArray("comArr"));                    
                        listAdapter.notifyDataSetChanged();
                        // pagesize is compared as a page count; with pagesize 3, pull-up stays
                        // enabled at page 2 and turns off at page 3. If pagesize is missing, the
                        // default equals page, so pull-up is disabled.
                        if (json.optInt("pagesize", page) > page) {
                            pullListView.setPullLoadEnabled(true);
                        } else {
                            pullListView.setPullLoadEnabled(false);
                        }                        
                    } else {
                        Util.showToastS(PostDetails.this, json.optString("msg", getString(R.string.unknow_error)));
                    }                
                } else {
                    Util.showToastS(PostDetails.this, R.string.load_failed);
                }
                // onPullUpToRefresh increments page before requesting, so any failure rolls it
                // back and the next pull-up retries the same page.
                if (msg.obj == null || !((JSONObject) msg.obj).optBoolean("type", false)) {
                    page--;
                }
                pullListView.onPullUpRefreshComplete();
                break;
            // Comment post result. On success it reloads page 1 bypassing the cache, moves focus
            // off the input, hides the keyboard and closes the dialog.
            case 131083:
                if (msg.obj != null) {
                    Result result = (Result) msg.obj;
                    if (result.OK()) {
                    	page = 1;
                        loadData(true, 131073);
                        edtInput.clearFocus();
                        btnSend.requestFocus();
                        //隐藏输入法软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        commentDialog.dismiss();
                    }
                    Util.showToastS(PostDetails.this, result.getMessage());
                } else {
                    Util.showToastS(PostDetails.this, R.string.unknow_error);
                }
                // The send button is restored on every outcome because its click disabled it and
                // relabeled it while sending.
                btnSend.setText("发送");
                btnSend.setClickable(true);
                break;
            // Shared by like and favorite; both only reload page 1 on success.
            case 131084:
                if (msg.obj != null) {
                    Result result = (Result) msg.obj;
                    if (result.OK()) {
	                    page = 1;
                        loadData(true, 131073);
                    }
                    Util.showToastS(PostDetails.this, result.getMessage());
                } else {
                    Util.showToastS(PostDetails.this, R.string.unknow_error);
                }
                break;
            // Reloads only for a post-level report so the header can show the reported state;
            // comment reports leave the list as is.
            case 131116:
                if (msg.obj != null) {
                    Result result = (Result) msg.obj;
                    if (result.OK()) {
                        if (reportType == 0) {
                            page = 1;
                            loadData(true, 131073);
                        }
                    }
                    Util.showToastS(PostDetails.this, result.getMessage());
                } else {
                    Util.showToastS(PostDetails.this, R.string.unknow_error);
                }
                break;
            // Essence toggle result. On success it reloads and broadcasts the moment action with
            // the post's member and circle ids, then re-enables the button its click disabled.
            case 131087:
            	if (msg.obj != null) {
                    Result result = (Result) msg.obj;
                    if (result.OK()) {
	                    page = 1;
                        loadData(true, 131073);
                        //发出广播，通知帖子状态已变化
                        Intent intent = new Intent();
                        // This broadcast carries action 131082 for essence, pin and delete alike,
                        // so receivers cannot tell them apart by that extra alone.
                        intent.setAction("jk.tortavia.com.cn.MOMENT");
                        intent.putExtra("action", 131082);
                        intent.putExtra("userID", json.optInt("mem_userid"));
                        intent.putExtra("fsID", json.optInt("fs_id"));
                        sendBroadcast(intent);
                    }
                    Util.showToastS(PostDetails.this, result.getMessage());
                } else {
                    Util.showToastS(PostDetails.this, R.string.unknow_error);
                }
            	tvJiaJing.setClickable(true);
            	break;
            // Pin toggle result; it handles things like the essence case but re-enables tvZhiDing
            // instead.
            case 131088:
            	if (msg.obj != null) {
                    Result result = (Result) msg.obj;
                    if (result.OK()) {
	                    page = 1;
                        loadData(true, 131073);
                        //发出广播，通知帖子状态已变化
                        Intent intent = new Intent();
                        intent.setAction("jk.tortavia.com.cn.MOMENT");
                        intent.putExtra("action", 131082);
                        intent.putExtra("userID", json.optInt("mem_userid"));
                        intent.putExtra("fsID", json.optInt("fs_id"));
                        sendBroadcast(intent);
                    }
                    Util.showToastS(PostDetails.this, result.getMessage());
                } else {
                    Util.showToastS(PostDetails.this, R.string.unknow_error);
                }
                tvZhiDing.setClickable(true);
                break;
            // Delete result: on success it broadcasts the change and closes the screen; on failure
            // only the message is shown.
            case 131082:
            	if (msg.obj != null) {
                    Result result = (Result) msg.obj;
                    if (result.OK()) {
                        //发出广播，通知帖子已删除
                    	Intent intent = new Intent();
                        intent.setAction("jk.tortavia.com.cn.MOMENT");
                        intent.putExtra("action", 131082);
                        intent.putExtra("userID", json.optInt("mem_userid"));
                        intent.putExtra("fsID", json.optInt("fs_id"));
                        sendBroadcast(intent);
                        finish();
                    }
                    Util.showToastS(PostDetails.this, result.getMessage());
                } else {
                    Util.showToastS(PostDetails.this, R.string.unknow_error);
                }
                break;
            default:
            	break;
            }
        };
    };
    
    /**
     * Intent extras are read before the first loadData because the load thread reads fsArtID. The
     * views found after loadData exist by the time its message is handled, since the Handler runs
     * on the main thread only after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppContext) getApplication();
        // The SDK handle is created with registration flag true.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // The drawable is decoded once and passed to the BitmapManager constructor.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pic1);
        bmpManager = new BitmapManager(bmp);
        
        // Missing extras default to 0, which selects the post layout and requests post id 0.
        fsArtID = getIntent().getIntExtra("fsArtId", 0);
        fsType = getIntent().getIntExtra("fsType", 0);
        setContentView(R.layout.post_details_frame);
        
        pullListView = (PullToRefreshListView) findViewById(R.id.post_pulllistview);
        // Pull-down resets to page 1 and pull-up advances one page; both bypass the cache so the
        // user always sees fresh server data.
        pullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
                loadData(true, 131073);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
                loadData(true, 131107);
			}        	
		});
        listView = pullListView.getRefreshableView();
        listView.setVerticalScrollBarEnabled(false);
        // Divider color and a one-pixel height separate comment rows; the selector is transparent
        // so taps show no highlight.
        listView.setDivider(getResources().getDrawable(R.color.black_e5));
        listView.setSelector(R.color.transparent);
        listView.setDividerHeight(1);
       
        // The initial load allows the cache, which is keyed per user, post, filter and page, so a
        // cached copy can appear before any network reply.
        loadData(false, 131073);
        tvLike = (TextView) findViewById(R.id.post_tv_like);
        tvComment = (TextView) findViewById(R.id.post_tv_comment);
        tvCollect = (TextView) findViewById(R.id.post_tv_collect);
        tvReport = (TextView) findViewById(R.id.post_tv_report);
        
        tvFrameTitle = (TextView) findViewById(R.id.post_tv_title);        
        llTitle = (LinearLayout) findViewById(R.id.post_ll_title);
        // Article mode fixes the title and disables the classify menu by making the title row
        // non-clickable and hiding its arrow.
        if (fsType != 0) {
        	tvFrameTitle.setText("专题详情");
            llTitle.setClickable(false);                
            findViewById(R.id.post_iv_arrow).setVisibility(View.GONE);        	
        }
               
        // Full-width bottom dialog for typing a comment; cancelable by back or an outside touch.
        commentDialog = new Dialog(this, R.style.TransparentDialog);
        commentDialog.setContentView(R.layout.comment_input_item);
        commentDialog.setCancelable(true);
        commentDialog.setCanceledOnTouchOutside(true);
        commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {   
			@Override
			public void onShow(DialogInterface dialog) {
				edtInput.clearFocus();
				
			}
		});
        Window windowComment = commentDialog.getWindow();
        windowComment.getAttributes().width = LayoutParams.MATCH_PARENT;
        windowComment.setGravity(Gravity.BOTTOM);
        edtInput = (EditText) commentDialog.findViewById(R.id.comment_edit_input);
        // Focus on the input drives the soft keyboard: gaining focus shows it and losing focus
        // hides it.
        edtInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override                                                                           
            public void onFocusChange(View v, boolean hasFocus) {                                        
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    imm.showSoftInput(v, 0);                                      
                } else {   
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);                                                                                   
                }
            }
        });
        btnSend = (Button) commentDialog.findViewById(R.id.comment_btn_send);
        // Empty text is ignored. Otherwise the button is disabled and relabeled until message
        // 131083 resets it, which stops duplicate posts while a request is running.
        btnSend.setOnClickListener(new OnClickListener() {
            private String content;
            @Override
            public void onClick(View v) {
                // Stored in a listener field so the anonymous thread below can read it.
                content = edtInput.getText().toString();
                if (content != null && content.length() > 0) {
                    btnSend.setClickable(false);
                    btnSend.setText("发送中");
                    new Thread(new Runnable() {
                        public void run() {
                            Message msg = handler.obtainMessage(131083);
                            // Sends a top-level comment with reply_id 0 through the POST request
                            // method.
                            HashMap<String, Object> params = new HashMap<String, Object>() {
                                {
                                    put("action", "setArticleCommentAdd");
                                    put("userid", app.getLoginUid());
                                    put("fs_art_id", fsArtID);
                                    put("content", content);
                                    put("reply_id", 0);
                                }
                            };
                            try {
                                // If the call throws, msg.obj stays null and the handler shows the
                                // generic error toast.
                                msg.obj = app.postResult("http://service.example/action/json_201411/guanai_quanzi.jsp", params, "now_num");
                            } catch (AppException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.sendMessage(msg);
                        };
                    }).start();
                }
            }
        });
        
        reportDialog = new Dialog(this, R.style.halfTransparentDialog);
        reportDialog.setContentView(R.layout.report_dialog);
        reportDialog.setCancelable(true);
        reportDialog.setCanceledOnTouchOutside(true);
        Window windowReport = reportDialog.getWindow();
        windowReport.getAttributes().width = LayoutParams.MATCH_PARENT;
        windowReport.setGravity(Gravity.BOTTOM);
        // Shared by all report options. The dialog closes first, and cancel or unknown ids return
        // without sending anything.
        OnClickListener onClickListener = new OnClickListener() {
            String string;
            public void onClick(View v) {
                reportDialog.dismiss();
                switch (v.getId()) {
                case R.id.report_tv_advertisement:
                    string = "广告信息";
                    break;
                case R.id.report_tv_erotic:
                    string = "情色话题";
                    break;
                case R.id.report_tv_abuse:
                    string = "人身攻击";
                    break;
                case R.id.report_tv_unconcerned:
                    string = "无关内容";
                    break;
                default:
                    return;
                }
                try {
                    // The reason text is URL-encoded as UTF-8 before it goes into the parameters;
                    // UTF-8 is always available in Java, so the catch branch does not run in
                    // practice.
                    string = URLEncoder.encode(string,"utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = handler.obtainMessage(131116);
                        HashMap<String, Object> params = new HashMap<String, Object>() {
                            {
                                put("action", "setReportAdd");
                                put("userid", app.getLoginUid());
                                // reportType and reportCommentID are read when this thread builds
                                // the map, from the values set by whichever action opened the
                                // dialog.
                                put("report_type", reportType);

                                // json is non-null here because both paths that open the report
                                // dialog check it first.
                                put("fs_id", json.optInt("fs_id"));
                                put("fs_art_id", fsArtID);
                                put("fs_art_comm_id", reportCommentID);
                                put("report_title", string);
                            }
                        };
                        try {
                            msg.obj = app.getResult("http://service.example/action/json_201411/guanai_quanzi.jsp", params, null);
                        } catch (AppException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        };
        reportDialog.findViewById(R.id.report_tv_advertisement).setOnClickListener(onClickListener);
        reportDialog.findViewById(R.id.report_tv_erotic).setOnClickListener(onClickListener);
        reportDialog.findViewById(R.id.report_tv_abuse).setOnClickListener(onClickListener);
        reportDialog.findViewById(R.id.report_tv_unconcerned).setOnClickListener(onClickListener);
        reportDialog.findViewById(R.id.report_tv_cancel).setOnClickListener(onClickListener);
        
        // Offered only when the post is already pinned. Canceling re-enables the pin button that
        // onClick disabled.
        stickDialog = new Dialog(this, R.style.halfTransparentDialog);
        stickDialog.setContentView(R.layout.stick_dialog);
        stickDialog.setCancelable(true);
        stickDialog.setCanceledOnTouchOutside(true);
        stickDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tvZhiDing.setClickable(true);
            }
        });
        Window windowStick = stickDialog.getWindow();
        windowStick.getAttributes().width = LayoutParams.MATCH_PARENT;
        windowStick.setGravity(Gravity.BOTTOM);
        // Maps each option to the is_top value sent by stickPost: the invalid option sends 2 and
        // the down option sends 0. Cancel only re-enables the button.
        OnClickListener clickListener = new OnClickListener() {
            int reason;
            public void onClick(View v) {
                stickDialog.dismiss();
				switch (v.getId()) {
				case R.id.stick_tv_invalid:
					reason = 2;
					break;
				case R.id.stick_tv_down:
					reason = 0;
					break;
				case R.id.stick_tv_cancel:
					tvZhiDing.setClickable(true);
					return;
				default:
					return;
				}
			    stickPost(reason);
            }
        };
        stickDialog.findViewById(R.id.stick_tv_invalid).setOnClickListener(clickListener);        
        stickDialog.findViewById(R.id.stick_tv_down).setOnClickListener(clickListener);
        stickDialog.findViewById(R.id.stick_tv_cancel).setOnClickListener(clickListener);
        
        // Filter menu under the title bar: choosing the filter already active does nothing.
        // Otherwise it resets to page 1, reloads with the cache allowed and relabels the title.
        // The menu closes after every tap.
        classifyMenu = new PopupMenu(this, R.layout.post_classify, llTitle);
        classifyMenu.setWidth(LayoutParams.MATCH_PARENT);
        classifyMenu.setHeight(LayoutParams.WRAP_CONTENT);
        int itemIDs[] = {R.id.classify_tv_all, R.id.classify_tv_bolgger, R.id.classify_tv_newest};
		classifyMenu.setOnClickListener(itemIDs, new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.classify_tv_all:
					if (lookType != 0) {
						lookType = 0;
						page = 1;
						loadData(false, 131073);
						tvFrameTitle.setText("全部");
					}
					break;
				case R.id.classify_tv_bolgger:
					if (lookType != 1) {
						lookType = 1;
						page = 1;
						loadData(false, 131073);
						tvFrameTitle.setText("楼主");
					}
					break;
				case R.id.classify_tv_newest:
					if (lookType != 2) {
						lookType = 2;
						page = 1;
						loadData(false, 131073);
						tvFrameTitle.setText("最新");
					}
					break;
				default:
					break;
				}
				classifyMenu.dismiss();
			}
		});
        
        btnShare = (ImageButton) findViewById(R.id.post_ib_share);        
        shareMenu = new PopupMenu(this, R.layout.share_popup, btnShare);
        // Both share targets need a loaded post and an installed, supported messaging app;
        // otherwise the menu closes and nothing is sent.
        shareMenu.setOnClickListener(new int[] { R.id.share_pop_wechat, R.id.share_pop_moment }, new OnClickListener() {
            public void onClick(View v) {
                if (json == null) {
                    shareMenu.dismiss();
                    return;
                }
                if(!api.isWXAppInstalled() || !api.isWXAppSupportAPI()) {
                    Util.showToastS(PostDetails.this, "未安装微信或者微信不可用");
                    shareMenu.dismiss();
                    return;
                }
            	switch (v.getId()) {
					case R.id.share_pop_wechat:
						// Sends the post text through an explicit intent to the app's share
						// component.
						new Thread(new Runnable() {
						    @Override
						    public void run() {
						        Intent intent = new Intent();  
						        ComponentName comp= new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");  
						        intent.setComponent(comp); 
						        intent.setAction("android.intent.action.SEND"); 
						        intent.setType("text/plain");  
						        intent.putExtra(Intent.EXTRA_TEXT, json.optString("content"));
						        startActivity(intent);
						    }  
						}).start();
						break;          
					case R.id.share_pop_moment:
						// The moment target requires at least one picture, because it shares
						// images only.
						if (json.optJSONArray("picArr").length()<1) {
							Util.showToastS(PostDetails.this, "没有图片，不能分享到朋友圈哦");
							return;
						}
						// Pictures are fetched on a background thread because getPicFile may
						// download them. The send intent fires only after every picture has
						// produced a file URI.
						new Thread(new Runnable() {
						    @Override
						    public void run() {
						        Intent intent = new Intent();  
						        ArrayList<Uri> imageUris = new ArrayList<Uri>();
						        File f;
						        JSONArray picArray = json.optJSONArray("picArr");
						        ComponentName comp= new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");  
						        intent.setComponent(comp);
						        intent.setAction(Intent.ACTION_SEND_MULTIPLE);  
						        intent.setType("image/*");
						        try {
						        	for (int i = 0; i < picArray.length(); i++) {
										// Swaps the _100. marker for _550. in file_path, the same
										// substitution refreshView applies to a lone picture.
										String url = picArray.optJSONObject(i).optString("file_path").replace("_100.", "_550.");
										f = bmpManager.getPicFile(url, PostDetails.this);
										imageUris.add(Uri.fromFile(f));
									}
									intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
									startActivity(intent);					
								} catch (NullPointerException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(-1);
								}
						    }  
						}).start();
						// Shown at once, while the picture thread is still running.
						Util.showToastS(PostDetails.this, "正在下载图片，请稍后");
						break;
					default:
						break;
				}
                shareMenu.dismiss();
            }
        });
        
        // Listens on the moment action and reloads page 1 only when action 131083 arrives with an
        // fsArtID extra equal to this post's id.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getIntExtra("action", 0)) {
                case 131083:
                    if (fsArtID == intent.getIntExtra("fsArtID", 0)) {
                        page = 1;
                        loadData(true, 131073);
                    }
                    break;
                default:
                    break;
                }
            }
        };
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(receiver, intentFilter);
        
        // Long-pressing a comment opens the report dialog in comment mode. id > 0 skips rows whose
        // adapter id is zero or negative, which header rows report. Returning false leaves the
        // event unconsumed.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!app.isLogin()) {
					Util.showToastS(PostDetails.this,"登录后才能操作哦~");
					Intent intent = new Intent(PostDetails.this, UserLogin.class);
					startActivity(intent);					
				} else if (json != null && id > 0) {
					reportType = 1;
	                reportCommentID = (int) id;
	                reportDialog.show();
				}
				return false;
			}			
		});
    }

    /**
     * Dispatches clicks from the frame and header views by id; most post actions require a loaded
     * json and a logged-in user.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.post_ib_back:
            finish();
            break;
        // The button stays disabled until 131088 or a stick dialog cancel re-enables it. A pinned
        // post asks through the dialog; an unpinned one is pinned directly with is_top 1.
        case R.id.post_tv_zhiding:
        	tvZhiDing.setClickable(false);
        	if (json != null) {
        		if (json.optInt("is_top", 0) == 1) {
        			stickDialog.show();
        		} else {
        			stickPost(1);
        		}
        	}
        	break;
        // Toggles essence: sends is_jing 1 when the post currently has 0, otherwise 0. The button
        // is disabled until 131087 arrives.
        case R.id.post_tv_jiajing:
        	tvJiaJing.setClickable(false);
        	new Thread(new Runnable() {
                public void run() {
                    Message msg = handler.obtainMessage(131087);
                    HashMap<String, Object> params = new HashMap<String, Object>() {
                        {
                            put("action", "setArticleJing");
                            put("userid", app.getLoginUid());
                            put("fs_art_id", fsArtID);
                            put("is_jing", json.optInt("is_jing") == 0 ? 1 : 0);
                        }
                    };
                    try {
                        msg.obj = app.getResult("http://service.example/action/json_201411/guanai_quanzi.jsp", params, "fs_art_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(msg);
                };
            }).start();
        	break;
        // Deletion runs only after the user confirms in the dialog; the cancel button just closes
        // it.
        case R.id.post_tv_delete:
        	new AlertDialog.Builder(this)
        	.setTitle("删除")
        	.setMessage("确定删除该帖子？")
        	.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(new Runnable() {
                        public void run() {
                            Message msg = handler.obtainMessage(131082);
                            HashMap<String, Object> params = new HashMap<String, Object>() {
                                {
                                    put("action", "setArticleDel");
                                    put("userid", app.getLoginUid());
                                    put("fs_art_id", fsArtID);
                                }
                            };
                            try {
                                msg.obj = app.getResult("http://service.example/action/json_201411/guanai_quanzi.jsp", params, "fs_id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
            }).setNegativeButton(R.string.cancel, null).show();
        	break;
        case R.id.post_ll_title:
        	classifyMenu.show();
        	break;
        case R.id.post_ib_share:
            shareMenu.show();
            break;
        // Like needs a loaded post and a login; otherwise the login screen opens. The result comes
        // back under 131084.
        case R.id.post_tv_like:
            if (json != null) {
                if (!app.isLogin()) {
                    Util.showToastS(this,"登录后才能操作哦~");
                    Intent intent = new Intent(this, UserLogin.class);
                    startActivity(intent);
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            Message msg = handler.obtainMessage(131084);
                            HashMap<String, Object> params = new HashMap<String, Object>() {
                                {
                                    put("action", "setArticleLoveAdd");
                                    put("userid", app.getLoginUid());
                                    put("fs_art_id", fsArtID);
                                }
                            };
                            try {
                                msg.obj = app.getResult("http://service.example/action/json_201411/guanai_quanzi.jsp", params, "now_num");
                            } catch (AppException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.sendMessage(msg);
                        };
                    }).start();
                }
            }            
            break;
        case R.id.post_tv_comment:
            if (json != null) {
                if (!app.isLogin()) {
                    Util.showToastS(this,"登录后才能操作哦~");
                    Intent intent = new Intent(this, UserLogin.class);
                    startActivity(intent);                   
                } else {
                    // Focus is requested after show so the focus listener brings up the keyboard.
                    commentDialog.show();
                    edtInput.requestFocus();
                }
            }
            break;
        // Toggles favorite: is_shoucang is 1 when mem_yi_shoucang is 0, otherwise 0.
        case R.id.post_tv_collect:
            if (json != null) {
                if (!app.isLogin()) {
                    Util.showToastS(this,"登录后才能操作哦~");
                    Intent intent = new Intent(this, UserLogin.class);
                    startActivity(intent);
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            Message msg = handler.obtainMessage(131084);
                            HashMap<String, Object> params = new HashMap<String, Object>() {
                                {
                                    put("action", "setFavoritesAdd");
                                    put("userid", app.getLoginUid());
                                    put("fs_art_id", fsArtID);
                                    put("is_shoucang", json.optInt("mem_yi_shoucang", 0) == 0 ? 1 : 0);
                                }
                            };
                            try {
                                msg.obj = app.getResult("http://service.example/action/json_201411/guanai_quanzi.jsp", params, null);
                            } catch (AppException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.sendMessage(msg);
                        };
                    }).start();
                }
            }
            break;
        case R.id.post_tv_report:
            if (json != null) {
                if (!app.isLogin()) {
                    Util.showToastS(this,"登录后才能操作哦~");
                    Intent intent = new Intent(this, UserLogin.class);
                    startActivity(intent);
                } else {
                    // A post-level report clears any comment id left over from an earlier
                    // long-press.
                    reportType = 0;
                    reportCommentID = 0;
                    reportDialog.show();
                }
            }
            break;
        default:
            break;
        }
    }

	/**
	 * The header is inflated and added only once, while the list has no header, using the post or
	 * article layout by fsType. Later calls only rebind data. Admin, pin, essence and notice views
	 * exist only in the post layout, so every use is guarded by fsType == 0.
	 */
	private void refreshView() {
		if (listView.getHeaderViewsCount()<1) {
			if (fsType == 0) {
				headView = LayoutInflater.from(PostDetails.this)
					.inflate(R.layout.post_details, null);
				tvNick = (TextView) headView.findViewById(R.id.post_tv_nick);
				tvFsName = (TextView) headView.findViewById(R.id.post_tv_fsname);
				ivIcon = (ImageView) headView.findViewById(R.id.post_iv_icon);
				tvTop = (TextView) headView.findViewById(R.id.post_tv_top);
				tvEssence = (TextView) headView.findViewById(R.id.post_tv_essence);
				tvNotice = (TextView) headView.findViewById(R.id.post_tv_notice);
				llController = (LinearLayout) headView.findViewById(R.id.post_ll_controller);
				tvZhiDing = (TextView) headView.findViewById(R.id.post_tv_zhiding);
				tvJiaJing = (TextView) headView.findViewById(R.id.post_tv_jiajing);
			} else {
				headView = LayoutInflater.from(PostDetails.this)
					.inflate(R.layout.article_details, null);
			}
			tvArtTitle = (TextView) headView.findViewById(R.id.post_tv_title);
			tvTime = (TextView) headView.findViewById(R.id.post_tv_time);
			tvLikeMore = (TextView) headView.findViewById(R.id.post_tv_like_more);
			tvArtContent = (TextView) headView.findViewById(R.id.post_tv_content);
			ivPhotos = new ImageView[photoIDs.length];
			for (int i = 0; i < photoIDs.length; i++) {
				ivPhotos[i] = (ImageView) headView.findViewById(photoIDs[i]);
			}
			
			ivIcons = new ImageView[iconIDs.length];
			for (int i = 0; i < iconIDs.length; i++) {
				ivIcons[i] = (ImageView) headView.findViewById(iconIDs[i]);
			}			
			listView.addHeaderView(headView);
		}
		
		// Every field below comes from the latest detail response.
		if (json != null) {
			if (fsType == 0) {
				tvNick.setText(json.optString("mem_name"));
				tvFsName.setText(json.optString("fs_name"));
				// Re-set on each refresh; opens the circle screen for the post's fs_id.
				tvFsName.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PostDetails.this, QuanZi.class);
						intent.putExtra("fsid", json.optInt("fs_id"));
						startActivity(intent);
					}					
				});
				String url = json.optString("mem_headpic");
				if (!StringUtils.isEmpty(url) && url.startsWith("http://"))
					bmpManager.loadBitmap(url, ivIcon);
				// Admin controls are shown when is_guanliyuan is positive and are not hidden again
				// during this activity.
				if (json.optInt("is_guanliyuan", 0) > 0) {
					llController.setVisibility(View.VISIBLE);
				}
			}
			tvArtTitle.setText(json.optString("article_title"));
			tvTime.setText(json.optString("create_time"));
			tvArtContent.setText(json.optString("content"));
			// Once the user has liked the post, the label reads as liked with the count and the
			// button is disabled. It is not re-enabled here.
			if (json.optInt("mem_yi_zan", 0) != 0) {
				tvLike.setText("已赞(" + json.optInt("love_num", 0) + ")");
				tvLike.setEnabled(false);
			} else {
				tvLike.setText("赞(" + json.optInt("love_num", 0) + ")");
			}
			tvComment.setText("评论(" + json.optInt("comment_num", 0) + ")");			
			
			if (json.optInt("mem_yi_shoucang", 0) != 0) {
				tvCollect.setText("已收藏");
				tvCollect.setSelected(true);
			} else {
				tvCollect.setText("收藏");
				tvCollect.setSelected(false);
			}
			// A reported post disables the report button; otherwise it is re-enabled so the state
			// always matches the latest response.
			if (json.optInt("mem_yi_jubao", 0) != 0) {
				tvReport.setText("已举报");
				tvReport.setEnabled(false);
			} else {
				tvReport.setText("举报");
				tvReport.setEnabled(true);
			}
			if (fsType == 0) {
				// The pin button's label and selected state mirror is_top, which onClick also uses
				// to choose between the dialog and a direct pin.
				if (json.optInt("is_top", 0) == 1) {
					tvTop.setVisibility(View.VISIBLE);
					tvZhiDing.setSelected(true);
					tvZhiDing.setText("取消置顶");
				} else {
					tvTop.setVisibility(View.GONE);
					tvZhiDing.setSelected(false);
					tvZhiDing.setText("置顶");
				}
				if (json.optInt("is_jing", 0) != 0) {
					tvEssence.setVisibility(View.VISIBLE);
					tvJiaJing.setSelected(true);
					tvJiaJing.setText("取消加精");
				} else {
					tvEssence.setVisibility(View.GONE);
					tvJiaJing.setSelected(false);
					tvJiaJing.setText("加精");
				}
				if (json.optInt("is_gong", 0) != 0) {
					tvNotice.setVisibility(View.VISIBLE);
				} else {
					tvNotice.setVisibility(View.GONE);
				}
			}
			
			String url;
			JSONArray picArray = json.optJSONArray("picArr");
			// The moment share option is visible only when the post has pictures, matching the
			// check in the share listener.
			if (picArray != null && picArray.length() > 0) {
				shareMenu.findViewById(R.id.share_pop_moment).setVisibility(View.VISIBLE);
			} else {
				shareMenu.findViewById(R.id.share_pop_moment).setVisibility(View.GONE);
			}
			// Fills at most nine slots. With exactly one picture, the _550. variant is used and
			// the view becomes full width with its aspect ratio kept.
			for (int i = 0; picArray != null && i < picArray.length() && i < photoIDs.length; i++) {
				url = picArray.optJSONObject(i).optString("file_path");
				if (picArray.length()==1 && url.contains("_100.")) {
					url = url.replace("_100.", "_550.");
				}
				if (!StringUtils.isEmpty(url) && url.startsWith("http://"))
					bmpManager.loadBitmap(url, ivPhotos[i]);
				if (picArray.length()==1) {
					ivPhotos[i].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					ivPhotos[i].setAdjustViewBounds(true);
					ivPhotos[i].setScaleType(ScaleType.FIT_CENTER);
				}
				ivPhotos[i].setVisibility(View.VISIBLE);
				// The tag holds the whole picture array so a tap on any slot can build the full
				// gallery list.
				ivPhotos[i].setTag(picArray);
				ivPhotos[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONArray array = (JSONArray) v.getTag();
						List<String> strings = new ArrayList<>();
						
						for (int i = 0; i < array.length() && i < photoIDs.length; i++) {
							String url = array.optJSONObject(i).optString("file_readme");
							if (StringUtils.isEmpty(url) || !url.startsWith("http://")){
								url = "http://service.example";
							}
							if (url.contains("_100.")) {
								strings.add(url.replace("_100.", "_550."));
							}else {
								strings.add(url);
							}
						}

						Intent intent = new Intent(PostDetails.this, ImageShower.class);
						intent.putStringArrayListExtra("images", (ArrayList<String>) strings);
						for (int i = 0; i < photoIDs.length; i++) {
							if (v.getId() == photoIDs[i]) {
								intent.putExtra("position", i);
								break;
							}
						}
						startActivity(intent);
					}					
				});
			}
			// Shows up to five liker avatars, each tagged with love_user_id. A tap opens that
			// user's homepage only for a positive id.
			JSONArray likeArray = json.optJSONArray("loveArr");
			for (int i = 0; i < likeArray.length() && i < ivIcons.length; i++) {
				JSONObject likeObject = likeArray.optJSONObject(i);
				url = likeObject.optString("mem_headpic");
				if (!StringUtils.isEmpty(url) && url.startsWith("http://"))
					bmpManager.loadBitmap(url, ivIcons[i]);
				ivIcons[i].setVisibility(View.VISIBLE);
				ivIcons[i].setTag(likeObject.optInt("love_user_id"));
				ivIcons[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int userID = (Integer) v.getTag();
						if (userID > 0){
							Intent intent = new Intent(PostDetails.this, PersonalHomepage.class);
							intent.putExtra("userID", userID);
							startActivity(intent);
						}
					}					
				});
			}
			// Counts likers beyond the five slots; with 8 entries in loveArr, 5 avatars show and
			// the label reports 3 more.
			if (likeArray.length() > ivIcons.length) {
				tvLikeMore.setText("等" + (likeArray.length() - ivIcons.length) + "人觉得很赞");
				tvLikeMore.setVisibility(View.VISIBLE);
			}
		}
		// The adapter is set on every refresh because 131073 replaces it each time.
		listView.setAdapter(listAdapter);
		long currentTime = new Date().getTime();
		// refresh_time is in seconds. When it is missing, it defaults to now, which shows the
		// current time and never triggers the staleness refresh.
		refreshTime = json.optLong("refresh_time", currentTime/1000);
		pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime * 1000)));
		// 数据超过一小时未刷新时自动刷新，最多重试三次
		if (currentTime/1000 - refreshTime > 3600 && app.isNetworkConnected() && retryTime < 3) {
			pullListView.doPullRefreshing(true, 0);
			retryTime++;
		}
		// Same page-count rule as the append path: pull-up is enabled only while pagesize exceeds
		// page.
		if (json.optInt("pagesize", page) > page) {
            pullListView.setPullLoadEnabled(true);
        } else {
            pullListView.setPullLoadEnabled(false);
        }
	}
	
	@SuppressWarnings("unused")
    private boolean iLike() {
		boolean b = false;
		JSONArray likeArray = json.optJSONArray("loveArr");
		for (int i = 0; i < likeArray.length(); i++) {
			if (likeArray.optJSONObject(i).optInt("love_user_id") == app.getLoginUid()) {
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * 置顶文章
	 * @param is_top 置顶状态参数
	 */
	private void stickPost(final int is_top) {
		// Runs on a background thread; the result arrives as 131088, which reloads the post and
		// re-enables the pin button.
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(131088);
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "setArticleTop");
						put("userid", app.getLoginUid());
						put("fs_art_id", fsArtID);
						put("is_top", is_top);
					}
				};
				try {
					msg.obj = app.getResult("http://service.example/action/json_201411/guanai_quanzi.jsp", params, "fs_art_id");
				} catch (AppException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}).start();			
	}
	
    /**
     * Fetches one page of the post detail and posts the JSON to the handler under the given code.
     * The same request serves both the first-page and the append paths. closeCache is passed
     * through to the cached request method.
     */
    private void loadData(final boolean closeCache, final int action) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = handler.obtainMessage(action);
                // page, lookType and the uid are read when this thread builds the map, not when
                // loadData is called.
                HashMap<String, Object> params = new HashMap<String, Object>() {
                    {
                        put("action", "getArticleDetail");
                        put("userid", app.getLoginUid());
                        put("fs_art_id", fsArtID);
                        put("look_type", lookType);
                        put("pages", page);
                    }
                };
                // Cache key for this user, post, filter and page; uid 12, post 345, lookType 0 and
                // page 2 give getArticleDetail123450_2.
                String key = "getArticleDetail"+app.getLoginUid() + fsArtID + lookType + "_" + page;
                try {
                	msg.obj = app.getJSONObject(key, "http://service.example/action/json_201411/guanai_quanzi.jsp", closeCache, params);;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            };
        }).start();    	
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();        
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
}
