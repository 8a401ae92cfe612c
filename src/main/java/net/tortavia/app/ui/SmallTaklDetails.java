/*
 * Shows the details of one moment post: its author, text, first picture, like avatars and
 * comments, and lets the user comment on it, like it, delete it or share it. The post arrives as a
 * JSON string in the intent and is drawn at once in onCreate. loadData then fetches a fresh copy
 * on a worker thread, and refreshView redraws the screen from it. Every network call runs on its
 * own thread and posts its result to the shared handler, which updates the UI on the main thread.
 * For a delete, comment or like, the handler also broadcasts the change with the post's fs_id.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博详情界面
 */
public class SmallTaklDetails extends BaseActivity {

    public static final String TAG = "TweetDetails";

    /**
     * Current post JSON. It starts as the intent extra and is replaced whole when a load succeeds.
     * Click listeners read it when tapped, so they always see the latest copy.
     */
    private JSONObject tweet;
    /**
     * Set once in onCreate from "art_id" (0 if absent) and sent as fs_art_id in every request and
     * broadcast, so onCreate must set it before the first loadData call.
     */
    private int tweetID;
    private AppContext app;
    /**
     * Bitmap managers differ only in the placeholder they are built with: imgBmpManager loads post
     * pictures and icoBmpManager loads avatars.
     */
    private BitmapManager imgBmpManager;
    private BitmapManager icoBmpManager;

    private PullToRefreshScrollView pullScrollView;
    /**
     * Seconds since the epoch, read from the post's refresh_time. The staleness check uses it, and
     * refreshView multiplies it by 1000 for the last-updated label.
     */
    private long refreshTime;
    private View contentView;
    /**
     * Holds one inflated row per comment; refreshView empties it before rebuilding.
     */
    private ViewGroup viewContainer;
    private ImageView imgIcon;
    private TextView txtDel;
    private TextView txtNick;
    private TextView txtTime;
    private TextView txtContent;
    private TextView txtComment;
    private TextView txtLove;
    /**
     * View ids for the like avatar slots. The like loop stops at index 4 so it stays inside this
     * array, and a tapped avatar's position is found by searching it.
     */
    private int[] imgLoveIcoIDs = new int[]{R.id.tweet_details_ico_one, R.id.tweet_details_ico_two,
            R.id.tweet_details_ico_three, R.id.tweet_details_ico_four, R.id.tweet_details_ico_five};

    private Dialog dialog;
    private Window window;
    private EditText edtInput;
    private Button btnSend;
    /**
     * Month-day hour:minute text for the pull view's last-updated label.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * 处理加载详情、发布评论、点赞和删除结果的Handler
     */
    private Handler handler = new Handler() {
        // Shared by all cases and overwritten by each incoming message; it holds only the latest
        // delete, comment or like result.
        private Result result;

        @Override
        public void handleMessage(Message msg) {
            // The handler is created on the activity's thread, so these UI changes run on the main
            // thread. Each code has one producer: loadData sends 131081, delete sends 131082, the
            // comment send button sends 131083 and the like button sends 131084.
            switch (msg.what) {
                case 131081:
                    // Called before any check so the pull indicator stops on failure too.
                    pullScrollView.onPullDownRefreshComplete();
                    if (msg.obj != null) {
                        JSONObject loaded = (JSONObject) msg.obj;
                        // A true "type" marks a good load. Otherwise the server's "msg" is toasted
                        // and the old tweet stays on screen.
                        if (loaded.optBoolean("type", false)) {
                            tweet = loaded;
                            long nowDate = new Date().getTime();
                            // A missing refresh_time defaults to now, which makes the staleness
                            // check below false.
                            refreshTime = tweet.optLong("refresh_time", nowDate / 1000);
                            // For example, with now = 10000 s and refresh_time = 6000 s the gap is
                            // 4000 > 3600, so when the network is connected a pull refresh starts
                            // and triggers loadData with isRefresh true.
                            if (nowDate / 1000 - refreshTime > 3600){
                                if(app.isNetworkConnected()) pullScrollView.doPullRefreshing(true, 0);
                            }

                            // Redraws every part of the screen from the newly loaded tweet.
                            refreshView();

                        } else {
                            Util.toastS(SmallTaklDetails.this, loaded.optString("msg"));
                        }
                    } else {
                        Util.toastS(SmallTaklDetails.this, R.string.load_failed);
                    }
                    break;
                case 131082:
                    // Delete result. On success the change is broadcast and the screen closes,
                    // since the post no longer exists.
                    result = (Result) msg.obj;
                    Util.toastS(SmallTaklDetails.this, result.getMessage());
                    if (result.OK()) {
                        Intent intent = new Intent();
                        intent.setAction("jk.tortavia.com.cn.MOMENT");
                        // Receivers tell the delete, comment and like broadcasts apart by the
                        // message code passed as "action".
                        intent.putExtra("action", msg.what);
                        intent.putExtra("fsid", tweet.optInt("fs_id", 0));
                        intent.putExtra("tweetid", tweetID);
                        sendBroadcast(intent);

                        finish();
                    }
                    break;
                case 131083:
                    result = (Result) msg.obj;
                    // Null when postResult threw in the send thread, since msg.obj was never set.
                    if (result != null) Util.toastS(SmallTaklDetails.this, result.getMessage());
                    if (result != null && result.OK()) {
                        // Reloads with isRefresh true so the new comment appears in the rebuilt
                        // list.
                        loadData(tweetID, true);
                        // Clearing focus also goes through edtInput's focus listener, which hides
                        // the keyboard; the explicit hide below covers it too.
                        edtInput.clearFocus();
                        btnSend.requestFocus();
                        // 隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        dialog.dismiss();

                        // The result's object is forwarded as a string extra "tweet" so receivers
                        // can update their own copy.
                        JSONObject artJson = (JSONObject) result.getObject();
                        Intent intent = new Intent();
                        intent.setAction("jk.tortavia.com.cn.MOMENT");
                        intent.putExtra("action", msg.what);
                        intent.putExtra("fsid", tweet.optInt("fs_id", 0));
                        intent.putExtra("tweet", artJson.toString());
                        sendBroadcast(intent);
                    }
                    // Runs for success, failure and null alike, undoing the sending state the send
                    // button set, so the user can try again.
                    btnSend.setText("\u53d1\u9001");
                    btnSend.setClickable(true);
                    break;
                case 131084:
                    result = (Result) msg.obj;
                    if (result != null) Util.toastS(SmallTaklDetails.this, result.getMessage());
                    if (result != null && result.OK()) {

                        // Like result: on success the post is reloaded to show the new like and
                        // avatars, then the change is broadcast.
                        loadData(tweetID, true);

                        JSONObject artJson = (JSONObject) result.getObject();
                        Intent intent = new Intent();
                        intent.setAction("jk.tortavia.com.cn.MOMENT");
                        intent.putExtra("action", msg.what);
                        intent.putExtra("fsid", tweet.optInt("fs_id", 0));
                        intent.putExtra("tweet", artJson.toString());
                        sendBroadcast(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Largest width or height, in pixels, for the WeChat share thumbnail.
     */
    private static final int THUMB_SIZE = 150;
    private IWXAPI api;
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppContext) getApplication();

        // WeChat API handle; only the timeline share path in onClick uses it.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        try {
            // The caller must pass the post as a JSON string in the "tweet" extra. A parse error
            // is only printed.
            tweet = new JSONObject(getIntent().getStringExtra("tweet"));
            tweetID = tweet.optInt("art_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each manager shows its decoded resource as a placeholder while a remote image loads.
        imgBmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.ico_share_up));
        icoBmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.logo_default1));

        setContentView(R.layout.small_talk_details);

        pullScrollView = (PullToRefreshScrollView) findViewById(R.id.tweet_details_pullview);
        ScrollView scrollView = pullScrollView.getRefreshableView();
        // With a non-null root, inflate attaches the layout to the scroll view and returns that
        // root. contentView is therefore the ScrollView, and later lookups search inside it.
        contentView = getLayoutInflater().inflate(R.layout.small_talk_details_content, scrollView);

        // Pull-down reloads with isRefresh true; pull-up does nothing.
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData(tweetID, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        viewContainer = (ViewGroup) contentView.findViewById(R.id.tweet_details_comment_container);

        imgIcon = (ImageView) contentView.findViewById(R.id.tweet_details_img_icon);
        // The delete control is shown only for the logged-in user's own post. A missing mem_userid
        // reads as 0 and is excluded by the first test.
        if (tweet.optInt("mem_userid", 0) != 0 && tweet.optInt("mem_userid", 0) == app.getLoginUid()) {
            txtDel = (TextView) contentView.findViewById(R.id.tweet_details_img_del);
            txtDel.setVisibility(View.VISIBLE);
        }

        txtNick = (TextView) contentView.findViewById(R.id.tweet_details_txt_nick);
        txtTime = (TextView) contentView.findViewById(R.id.tweet_details_txt_time);
        txtContent = (TextView) contentView.findViewById(R.id.tweet_details_txt_content);

        // These two counters are looked up on the activity, not on contentView, so they live in
        // the outer layout.
        txtComment = (TextView) findViewById(R.id.tweet_list_item_txt_comment);
        txtLove = (TextView) findViewById(R.id.tweet_list_item_txt_love);

        // 初始化对话框
        dialog = new Dialog(this, R.style.TransparentDialog);
        // The comment box is a separate dialog, cancelable by back or an outside touch. Its window
        // is set below to full width and anchored at the bottom.
        dialog.setContentView(R.layout.comment_input_item);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Clearing focus on show runs the focus listener below and hides the keyboard.
                edtInput.clearFocus();
            }
        });

        window = dialog.getWindow();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);

        edtInput = (EditText) dialog.findViewById(R.id.comment_edit_input);
        // Ties the soft keyboard to the input's focus: gaining focus shows it and losing focus
        // hides it.
        edtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

        btnSend = (Button) dialog.findViewById(R.id.comment_btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            // Written on the main thread and read by the worker thread. The button stays
            // unclickable until the handler's comment case, so a second tap can't replace it
            // mid-request.
            private String content;

            @Override
            public void onClick(View v) {
                content = edtInput.getText().toString().trim();
                // Trimmed empty or whitespace-only input sends nothing.
                if (content != null && content.length() > 0) {
                    btnSend.setText("\u53d1\u9001\u4e2d");
                    btnSend.setClickable(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // msg.obj stays null if postResult throws, and the handler's comment
                            // case checks for that.
                            Message msg = handler.obtainMessage(131083);
                            HashMap<String, Object> params = new HashMap<String, Object>() {
                                {
                                    put("action", "addarticlecomm");
                                    put("userid", app.getLoginUid());
                                    put("fs_art_id", tweetID);
                                    put("content", content);
                                }
                            };
                            try {
                                // The comment is sent with postResult, with "artJson" as an extra
                                // argument.
                                msg.obj = app.postResult("http://moments.example/action/json_201411/jigou.jsp", params, "artJson");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
            }
        });

        //匹配图片链接地址,加载内容
        String string = tweet.optString("mem_headpic");
        if (string != null && !string.equals("") && string.length() >= 7 && string.startsWith("http://")) {
            // 显示图片
            icoBmpManager.loadBitmap(string, imgIcon);
        } else {
            imgIcon.setImageResource(R.drawable.logo_default1);
        }

        string = tweet.optString("mem_name");
        if (string != null && !string.equals("")) {
            txtNick.setText(string);
        }

        string = tweet.optString("create_time");
        if (string != null && !string.equals("")) {
            txtTime.setText(string);
        }

        string = tweet.optString("content");
        if (string != null && !string.equals("")) {
            txtContent.setText(string);
        }

        //匹配文章评论数
        int count = tweet.optInt("comment_num", 0);
        // Counts are written only when positive; zero or missing leaves the layout's own text.
        if (count > 0) {
            txtComment.setText(count + "");
        }
        //赞的人数目
        count = tweet.optInt("love_num", 0);
        if (count > 0) {
            txtLove.setText(count + "");
        }

        // Only the first entry of picArr is shown on this screen.
        JSONArray imgArray = tweet.optJSONArray("picArr");
        if (imgArray != null && imgArray.length() > 0) {
            JSONObject jsonObject = imgArray.optJSONObject(0);
            ImageView imageView = (ImageView) contentView.findViewById(R.id.tweet_list_item_image);
            String imgUrl = jsonObject.optString("file_path");
            if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
                imgBmpManager.loadBitmap(imgUrl, imageView);
            }
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray imgs;
                    // Reads tweet at tap time, so after a reload the viewer gets the new picture
                    // list.
                    if (tweet != null && tweet.has("picArr")) {
                        imgs = tweet.optJSONArray("picArr");
                    } else {
                        imgs = tweet.optJSONArray("picArr");
                    }
                    List<String> imgsUrl = new ArrayList<String>();
                    if (imgs != null && imgs.length() > 0) {
                        String imgUrl = imgs.optJSONObject(0).optString("file_path");
                        if (StringUtils.isEmpty(imgUrl) || !imgUrl.startsWith("http://")) {
                            // A missing or non-http path falls back to the server base URL.
                            imgUrl = "http://moments.example";
                        }
                        // String.replace swaps every "_100." in the URL, e.g. "p/a_100.jpg"
                        // becomes "p/a_550.jpg", so the viewer gets the "_550." file.
                        if (imgUrl.contains("_100.")) {
                            imgsUrl.add(imgUrl.replace("_100.", "_550."));
                        } else {
                            imgsUrl.add(imgUrl);
                        }
                    }
                    Intent intent = new Intent(SmallTaklDetails.this, ImageShower.class);
                    intent.putStringArrayListExtra("images", (ArrayList<String>) imgsUrl);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
            });
        }

        // Fetched with isRefresh false after the screen is filled from the intent JSON; the reply
        // then redraws it through the handler.
        loadData(tweetID, false);
    }

    /**
     * @param v 具体监听某个点击事件
     */
    public void onClick(View v) {
        // Dispatches on the id of the tapped view.
        switch (v.getId()) {
            case R.id.tv_title:
                finish();
                break;
            case R.id.tweet_details_item_share:

                // The dialog item index decides the target: 0 opens the in-app post screen, 1
                // shares the first picture to the WeChat timeline.
                String[] items = new String[]{getString(R.string.share_to_miao_moment), getString(R.string.share_to_weichat)};
                new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(SmallTaklDetails.this, PostMoment.class);
                                intent.putExtra("isShare", true);
                                // The post is converted into a Tweet bean before it is passed to
                                // PostMoment.
                                intent.putExtra("tweet", Tweet.fromJSONObject(tweet));
                                startActivity(intent);
                                break;
                            case 1:
                                JSONArray imgs;
                                if (tweet != null && tweet.has("picArr")) {
                                    imgs = tweet.optJSONArray("picArr");
                                } else {
                                    imgs = tweet.optJSONArray("picArr");
                                }
                                // WeChat sharing here needs at least one picture; a text-only post
                                // just gets a toast.
                                if (imgs == null || imgs.length() < 1) {
                                    Util.toastS(SmallTaklDetails.this, "只能分享图片哦");
                                    return;
                                }
                                // Reading the cache and downloading run off the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap thumb;

                                        JSONArray imgs;
                                        if (tweet != null && tweet.has("picArr")) {
                                            imgs = tweet.optJSONArray("picArr");
                                        } else {
                                            imgs = tweet.optJSONArray("picArr");
                                        }
                                        String url = imgs.optJSONObject(0).optString("file_path");
                                        if (url == null || url.equals("") || url.length() < 7 || !url.startsWith("http://")) {
                                            url = "http://moments.example";
                                        }
                                        // Tries the picture manager's cache first, then downloads
                                        // and decodes the URL. If both give nothing the thread
                                        // returns silently, after the toast below has already been
                                        // shown.
                                        thumb = imgBmpManager.getBitmapFromCache(url);
                                        if (thumb == null) {
                                            try {
                                                InputStream in = new URL(url).openStream();
                                                try {
                                                    thumb = BitmapFactory.decodeStream(in);
                                                } finally {
                                                    in.close();
                                                }
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            if (thumb == null) {
                                                return;
                                            }
                                        }
                                        // The two passes keep the aspect ratio and bound both
                                        // edges by 150. For example, 600x300 becomes 300x150
                                        // (height first), then 150x75 (width).
                                        if (thumb.getHeight() > THUMB_SIZE) {
                                            thumb = Bitmap.createScaledBitmap(thumb, (int) (THUMB_SIZE / (double) thumb.getHeight() * thumb.getWidth()), THUMB_SIZE, true);
                                        }
                                        if (thumb.getWidth() > THUMB_SIZE) {
                                            thumb = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, (int) (THUMB_SIZE / (double) thumb.getWidth() * thumb.getHeight()), true);
                                        }

                                        // The image object holds both the bitmap and its URL; the
                                        // scaled bitmap is also encoded into thumbData.
                                        WXImageObject imgObj = new WXImageObject(thumb);
                                        imgObj.imageUrl = url;

                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;
                                        msg.thumbData = Util.bmpToByteArray(thumb, true);

                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = Util.buildTransaction("img");
                                        req.message = msg;
                                        // Targets the WeChat timeline, not a chat.
                                        req.scene = SendMessageToWX.Req.WXSceneTimeline;

                                        api.sendReq(req);
                                    }
                                }).start();
                                // Shown at once while the worker thread is still downloading.
                                Util.toastS(SmallTaklDetails.this, "正在下载图片，请稍后。");
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
                break;
            case R.id.tweet_details_item_love:
                // The like request uses getResult where commenting uses postResult, and it reports
                // to the handler's 131084 case.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // msg.obj stays null if the request throws, and the handler's like case
                        // checks for that.
                        Message msg = handler.obtainMessage(131084);
                        HashMap<String, Object> params = new HashMap<String, Object>() {
                            {
                                put("action", "addarticleclove");
                                put("userid", app.getLoginUid());
                                put("fs_art_id", tweetID);
                            }
                        };
                        try {
                            msg.obj = app.getResult("http://moments.example/action/json_201411/jigou.jsp", params, "artJson");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendMessage(msg);
                    }
                }).start();
                break;
            case R.id.tweet_details_img_icon:
                // Tapping the author's avatar opens the viewer with that single URL at position 0,
                // applying the same fallback and "_100." to "_550." swap as the picture tap.
                List<String> imgsUrl = new ArrayList<String>();
                String ico;
                if (tweet != null && tweet.has("mem_headpic")) {
                    ico = tweet.optString("mem_headpic");
                } else {
                    ico = tweet.optString("mem_headpic");
                }
                if (ico == null || ico.equals("") || ico.length() < 7 || !ico.startsWith("http://")) {
                    ico = "http://moments.example";
                }
                if (ico.contains("_100.")) {
                    imgsUrl.add(ico.replace("_100.", "_550."));
                } else {
                    imgsUrl.add(ico);
                }

                Intent intent = new Intent(SmallTaklDetails.this, ImageShower.class);
                intent.putStringArrayListExtra("images", (ArrayList<String>) imgsUrl);
                intent.putExtra("position", 0);
                startActivity(intent);
                break;
            case R.id.tweet_details_item_comment:
                // Requesting focus after show lets the focus listener bring up the keyboard.
                dialog.show();
                edtInput.requestFocus();
                break;
            case R.id.tweet_details_img_del:
                new AlertDialog.Builder(this)
                        .setMessage("确认删除？")
                        .setPositiveButton(R.string.confirm,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Deletion runs on a plain worker thread and reports back
                                        // through the handler.
                                        new Thread() {
                                            public void run() {
                                                Message msg = new Message();
                                                // Starts as -1, which the handler ignores. Only a
                                                // deleteTweet call that doesn't throw sets 131082,
                                                // so a failed delete gives no toast and no
                                                // broadcast.
                                                msg.what = -1;
                                                try {
                                                    msg.obj = ApiClient.deleteTweet(app,
                                                            app.getLoginUid(), tweetID);
                                                    msg.what = 131082;
                                                } catch (AppException e) {
                                                    e.printStackTrace();
                                                }
                                                handler.sendMessage(msg);
                                            }
                                        }.start();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }
                        )
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * 加载微博内容
     */
    public void loadData(final int fsArtId, final boolean isRefresh) {
        // Fetches the post detail on a worker thread and hands the JSON (or null on error) to the
        // handler's 131081 case. The handler then either redraws or toasts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //传参
                HashMap<String, Object> params = new HashMap<String, Object>() {
                    {
                        put("action", "getartdetail");
                        put("userid", app.getLoginUid());
                        put("fs_art_id", fsArtId);
                        put("pic", "all");
                    }
                };
                // 缓存键
                String key = "getartdetail" + app.getLoginUid() + fsArtId;
                Message msg = handler.obtainMessage(131081);
                try {
                    // isRefresh is passed through as given: pull-to-refresh and post-change
                    // reloads use true, the first load uses false.
                    msg.obj = app.getJSONObject(key, "http://moments.example/action/json_201411/jigou.jsp", isRefresh, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Rebuilds the whole screen from tweet; it is called only from the handler, so it runs on the
     * main thread.
     */
    public void refreshView() {
        // refreshTime is in seconds, so it is multiplied into milliseconds for Date.
        pullScrollView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime * 1000)));

        // Unlike onCreate, an invalid avatar URL here loads the server base URL instead of setting
        // the default logo.
        String ico = tweet.optString("mem_headpic", "http://moments.example");
        if (ico == null || ico.equals("") || ico.length() < 7 || !ico.startsWith("http://")) {
            ico = "http://moments.example";
        }
        icoBmpManager.loadBitmap(ico, imgIcon);
        // Unlike onCreate, empty fields are written too, so they clear the old text.
        txtNick.setText(tweet.optString("mem_name"));
        txtTime.setText(tweet.optString("create_time"));
        txtContent.setText(tweet.optString("content"));
        //评论数目
        int count = tweet.optInt("comment_num", 0);
        if (count > 0) {
            txtComment.setText(count + "");
        }
        //喜欢的数目
        count = tweet.optInt("love_num", 0);
        if (count > 0) {
            txtLove.setText(count + "");
        }

        JSONArray imgsArray = tweet.optJSONArray("picArr");
        if (imgsArray != null && imgsArray.length() > 0) {
            // 显示图片
            JSONObject jsonObject = imgsArray.optJSONObject(0);
            ImageView imageView = (ImageView) contentView.findViewById(R.id.tweet_list_item_image);
            String imgUrl = jsonObject.optString("file_path");
            if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
                imgBmpManager.loadBitmap(imgUrl, imageView);
            }
            imageView.setVisibility(View.VISIBLE);
            // Setting the listener again replaces the one set in onCreate.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray imgs;
                    if (tweet != null && tweet.has("picArr")) {
                        imgs = tweet.optJSONArray("picArr");
                    } else {
                        imgs = tweet.optJSONArray("picArr");
                    }
                    List<String> imgsUrl = new ArrayList<String>();
                    if (imgs != null && imgs.length() > 0) {
                        String imgUrl = imgs.optJSONObject(0).optString("file_path");
                        if (StringUtils.isEmpty(imgUrl) || !imgUrl.startsWith("http://")) {
                            imgUrl = "http://moments.example";
                        }
                        if (imgUrl.contains("_100.")) {
                            imgsUrl.add(imgUrl.replace("_100.", "_550."));
                        } else {
                            imgsUrl.add(imgUrl);
                        }
                    }
                    Intent intent = new Intent(SmallTaklDetails.this, ImageShower.class);
                    intent.putStringArrayListExtra("images", (ArrayList<String>) imgsUrl);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
            });
        }

        // Fills at most five like avatar slots, in order; index i picks the view id from
        // imgLoveIcoIDs.
        JSONArray loveArray = tweet.optJSONArray("loveArr");
        for (int i = 0; i < loveArray.length() && i < 5; i++) {
            JSONObject jsonObject = loveArray.optJSONObject(i);
            String imgUrl = jsonObject.optString("mem_headpic", "http://moments.example");
            if (imgUrl == null || imgUrl.equals("") || imgUrl.length() < 7 || !imgUrl.startsWith("http://")) {
                imgUrl = "http://moments.example";
            }
            ImageView imageView = (ImageView) contentView.findViewById(imgLoveIcoIDs[i]);
            icoBmpManager.loadBitmap(imgUrl, imageView);
            imageView.setVisibility(View.VISIBLE);
            // Tapping any like avatar opens the viewer with up to nine liker URLs. The position is
            // the tapped view's index in imgLoveIcoIDs, so the third slot opens at position 2.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray imgs = tweet.optJSONArray("loveArr");
                    List<String> imgsUrl = new ArrayList<String>();

                    for (int i = 0; i < imgs.length() && i < 9; i++) {
                        String imgUrl = imgs.optJSONObject(i).optString("mem_headpic", "http://moments.example");
                        if (imgUrl == null || imgUrl.equals("") || !imgUrl.startsWith("http://")) {
                            imgUrl = "http://moments.example";
                        }
                        if (imgUrl.contains("_100.")) {
                            imgsUrl.add(imgUrl.replace("_100.", "_550."));
                        } else {
                            imgsUrl.add(imgUrl);
                        }
                    }
                    Intent intent = new Intent(SmallTaklDetails.this, ImageShower.class);
                    intent.putStringArrayListExtra("images", (ArrayList<String>) imgsUrl);
                    for (int i = 0; i < imgLoveIcoIDs.length; i++) {
                        if (v.getId() == imgLoveIcoIDs[i]) {
                            intent.putExtra("position", i);
                            break;
                        }
                    }
                    startActivity(intent);
                }
            });
        }
        // Emptied first so each reload replaces the comment rows rather than appending duplicates.
        viewContainer.removeAllViews();

        //评论内容
        JSONArray comArray = tweet.optJSONArray("comArr");
        // Adds one inflated row per comment, in the array's order.
        for (int i = 0; i < comArray.length(); i++) {
            JSONObject jsonObject = comArray.optJSONObject(i);
            String imgUrl = jsonObject.optString("mem_headpic", "http://moments.example");
            if (imgUrl == null || imgUrl.equals("") || imgUrl.length() < 7 || !imgUrl.startsWith("http://")) {
                imgUrl = "http://moments.example";
            }
            // Inflated without a parent, then added to viewContainer at the end of the loop.
            View comItem = LayoutInflater.from(this).inflate(R.layout.comment_list_item, null);
            ImageView imgIcon = (ImageView) comItem.findViewById(R.id.comment_list_img);
            icoBmpManager.loadBitmap(imgUrl, imgIcon);
            // The URL is stored in the view's tag so the listener reads the tapped avatar's own
            // URL. This local imgIcon shadows the field.
            imgIcon.setTag(imgUrl);
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> imgsUrl = new ArrayList<String>();

                    String imgUrl = (String) v.getTag();
                    if (imgUrl.contains("_100.")) {
                        imgsUrl.add(imgUrl.replace("_100.", "_550."));
                    } else {
                        imgsUrl.add(imgUrl);
                    }

                    Intent intent = new Intent(SmallTaklDetails.this, ImageShower.class);
                    intent.putStringArrayListExtra("images", (ArrayList<String>) imgsUrl);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
            });
            // These locals shadow the header fields of the same names; they belong to the comment
            // row only.
            TextView txtNick = (TextView) comItem.findViewById(R.id.comment_list_txt_nick);
            txtNick.setText(jsonObject.optString("mem_name"));
            TextView txtTime = (TextView) comItem.findViewById(R.id.comment_list_txt_time);
            txtTime.setText(jsonObject.optString("create_time"));
            TextView txtContent = (TextView) comItem.findViewById(R.id.comment_list_txt_content);
            txtContent.setText(jsonObject.optString("content"));
            viewContainer.addView(comItem);
        }

    }

    /**
     * Back is reported as handled and closes the screen; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
