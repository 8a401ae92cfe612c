/*
 * Backs a list of moment posts held in one JSONArray of row objects, each keyed by an integer
 * art_id, and inflates each row with its author, text, counters, first picture and inline
 * comments. Loaders merge server JSON through addData, addDataToHead or the tempData swap, and
 * containsTweet makes each merge replace a row with the same art_id instead of duplicating it. Row
 * taps set the shared tweet field, then open the comment dialog, send a like, or offer sharing to
 * a post screen or to the IWXAPI timeline. Worker threads post their results to handler, which
 * applies the returned row through putObject and refreshes the list.
 */
package net.velsaro.app.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.ImageShower;
import net.tortavia.app.ui.MyProfile;
import net.tortavia.app.ui.PostMoment;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmallTalkListAdapter extends BaseAdapter {

    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    /**
     * Upper bound in pixels for each side of the share thumbnail.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Window of the comment dialog, set in the constructor to full width, content height and
     * bottom gravity.
     */
    private Window window;
    private Context context;
    /**
     * One comment-input dialog shared by all rows; a row's comment tap points tweet at that row
     * before showing it.
     */
    private Dialog dialog;
    private EditText edtInput;
    private Button btnSend;

    private AppContext app;

    private BitmapManager icoBmpManager;
    private BitmapManager imgBmpManager;

    private IWXAPI api;

    /**
     * Rows in display order; getCount, getItem and getItemId all read this array, and art_id is
     * used as each row's id.
     */
    private JSONArray tweets;
    /**
     * Staging array that addDataToHead fills with each batch in server order; putTempToData swaps
     * it in as tweets and starts a new empty one.
     */
    private JSONArray tempData;

    /**
     * Holds the row last tapped. The worker threads take its art_id at tap time, before they start,
     * so a later tap on another row does not change what they send.
     */
    private JSONObject tweet;

    /**
     * Parses the initial response into tweets, creates the two bitmap managers, registers the
     * IWXAPI client, and builds the comment dialog with its show, focus and send listeners.
     */
    @SuppressLint("NewApi")
    public SmallTalkListAdapter(Context context, String response) {
        this.context = context;
        this.app = ((AppContext) (context).getApplicationContext());
        try {
            this.tweets = new JSONArray(response);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Post pictures and avatars use separate BitmapManager instances, each built from a
        // different decoded drawable.
        this.imgBmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.pic1));

        this.icoBmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.logo_default1));
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);

        // The dialog can be dismissed with back or by touching outside, so a comment can be
        // abandoned without sending.
        dialog = new Dialog(context, R.style.TransparentDialog);
        dialog.setContentView(R.layout.comment_input_item);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Clearing focus and requesting it again on show makes the focus listener below open
        // the keyboard once the dialog is visible.
        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                edtInput.clearFocus();
                edtInput.requestFocus();
            }
        });
        // The layout params go on the dialog's window after setContentView, so the dialog spans
        // the screen width, sizes to its content and sits at the bottom.
        window = dialog.getWindow();
        LayoutParams params = new LayoutParams();

        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);

        // The show listener above reads edtInput; it only runs on dialog.show(), long after this
        // assignment.
        edtInput = (EditText) dialog.findViewById(R.id.comment_edit_input);
        edtInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the soft keyboard for the input and losing it hides it;
                // HIDE_NOT_ALWAYS leaves a keyboard that was forced open.
                InputMethodManager inputManager = (InputMethodManager) SmallTalkListAdapter.this.context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    inputManager.showSoftInput(v, 0);
                } else {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

            }
        });
        btnSend = (Button) dialog.findViewById(R.id.comment_btn_send);
        btnSend.setOnClickListener(new OnClickListener() {

            // Kept as a listener field so the worker thread's parameter map can read the trimmed
            // text; each accepted click overwrites it.
            private String content;

            @Override
            public void onClick(View v) {
                content = edtInput.getText().toString().trim();
                // Empty or whitespace-only input sends nothing and leaves the button enabled.
                if (StringUtils.isEmpty(content)) {
                    return;
                }
                // The button stays disabled until handler case 131083 runs, which re-enables it
                // whatever the outcome, so one comment cannot be sent twice.
                btnSend.setClickable(false);
                (btnSend).setText("发送中");
                final int artId = tweet.optInt("art_id");
                // 发送到服务器
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // 131083: result of adding a comment
                        Message msg = handler.obtainMessage(131083);
                        // Parameters are the action name, the logged-in user id from AppContext,
                        // the article id taken at tap time and the comment text.
                        HashMap<String, Object> params = new HashMap<String, Object>() {
                            {
                                put("action", "addarticlecomm");
                                put("userid", app.getLoginUid());
                                put("fs_art_id", artId);
                                put("content", content);
                            }
                        };
                        try {
                            // On any exception msg.obj stays null; the message is still sent, so
                            // the handler can restore the button.
                            msg.obj = app.postResult("http://api.example/action/json_201411/jigou.jsp", params, "artJson");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendMessage(msg);
                    }
                });
                t.start();
            }
        });


        try {
            // tempData starts empty so addDataToHead can append to it.
            tempData = new JSONArray("[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a newer batch at the top: each object goes to tempData in server order and, walking
     * from last to first, into tweets through putObjectToHead, so the batch's first item ends on
     * top. Example: batch [A,B,C] with none listed gives tweets [A,B,C, old rows]; an item whose
     * art_id is already listed replaces that row in place instead.
     */
    public void addDataToHead(String response) {
        try {
            JSONArray jData = new JSONArray(response);
            JSONObject jsonObject;
            for (int i = 0; i < jData.length(); i++) {
                jsonObject = jData.optJSONObject(i);
                tempData.put(jsonObject);
            }
            for (int i = jData.length() - 1; i >= 0; i--) {
                putObjectToHead(jData.optJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds tweets without every row whose art_id equals tweetid, also dropping null entries;
     * tweets is replaced only when a row matched, so a miss leaves the array as it was. Returns
     * whether a row was removed and does not call notifyDataSetChanged itself.
     */
    public boolean removeObject(int tweetid) {
        boolean success = false;
        JSONArray tmp = new JSONArray();
        for (int i = 0; i < tweets.length(); i++) {
            JSONObject o = tweets.optJSONObject(i);
            if (o != null) {
                if (o.optInt("art_id", 0) == tweetid) {
                    success = true;
                    continue;
                }
                tmp.put(o);
            }
        }
        if (success)
            tweets = tmp;
        return success;
    }

    /**
     * Replaces the row whose art_id matches obj's; when no row matches it returns false and
     * changes nothing, so a result for a row no longer listed is dropped. The handler refreshes
     * only on true.
     */
    public boolean putObject(JSONObject obj) {
        int position = containsTweet(obj.optInt("art_id"));
        if (position != -1) {
            try {
                tweets.put(position, obj);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Replaces a listed row with the same art_id in place, otherwise prepends obj by rebuilding
     * the array through addObjectToHead.
     */
    public void putObjectToHead(JSONObject obj) {
        int position = containsTweet(obj.optInt("art_id"));
        try {
            if (position != -1) {
                tweets.put(position, obj);
            } else {
                tweets = addObjectToHead(tweets, obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONArray offers no insert at an index, so the elements pass through a list with object
     * added at index 0 and are copied into a fresh array that is returned; each prepend costs a
     * full copy.
     */
    public JSONArray addObjectToHead(JSONArray tweetss, JSONObject object) {
        List<JSONObject> tmp = Util.asList(tweetss);
        tmp.add(0, object);
        JSONArray ret = new JSONArray();
        for (JSONObject o : tmp) {
            ret.put(o);
        }
        return ret;
    }

    /**
     * Appends a batch of older rows at the end, except that a row whose art_id is already listed
     * overwrites that row in place, so overlapping pages do not duplicate rows. Example: tweets
     * ids [5,4] and batch [4,3] give [5, new 4, 3].
     */
    public void addData(String response) {
        try {
            JSONArray jData = new JSONArray(response);
            for (int i = 0; i < jData.length(); i++) {
                JSONObject jsonObject = jData.optJSONObject(i);
                int position = containsTweet(jsonObject.optInt("art_id"));
                if (position != -1) {
                    tweets.put(position, jsonObject);
                } else {
                    tweets.put(jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole list with the rows collected by addDataToHead since the last swap,
     * dropping all others, then resets the staging array.
     */
    public void putTempToData() {
        tweets = tempData;
        try {
            tempData = new JSONArray("[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearData() {
        try {
            tweets = new JSONArray("[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search through getItemId, which reads art_id, returning the first matching index or
     * -1. A row without art_id reads as 0, so an id of 0 matches the first such row.
     */
    public int containsTweet(long tweetid) {
        for (int i = 0; i < tweets.length(); i++) {
            if (getItemId(i) == tweetid)
                return i;
        }
        return -1;
    }

    public JSONArray getData() {
        return tweets;
    }

    @Override
    public int getCount() {
        return tweets.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return tweets.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // art_id serves as the row id; a missing value gives 0.
        return getItem(position).optInt("art_id");
    }

    /**
     * Inflates a fresh row on every call instead of reusing convertView, so the listeners and
     * comment views added below never pile up on an old row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final JSONObject gne = getItem(position);
        View view = LayoutInflater.from(context).inflate(R.layout.small_talk_item, null);
        TextView data = (TextView) view.findViewById(R.id.tweet_list_item_txt_nick);
        data.setText(gne.optString("mem_name"));
        // Tapping the nickname opens MyProfile for the row's mem_userid; the avatar tap further
        // down does the same.
        data.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyProfile.class);
                intent.putExtra("userid", getItem(position).optInt("mem_userid"));
                context.startActivity(intent);
            }
        });


        data = (TextView) view.findViewById(R.id.tweet_list_item_txt_time);


        data.setText(gne.optString("create_time"));

        data = (TextView) view.findViewById(R.id.tweet_list_item_txt_content);
        data.setText(gne.optString("content"));

        // Each counter is written only when positive, leaving the layout's own text for zero or
        // missing values.
        int count = gne.optInt("share_num");
        if (count > 0) {
            data = (TextView) view.findViewById(R.id.tweet_list_item_txt_share);
            data.setText("" + count);
        }
        count = gne.optInt("comment_num");
        if (count > 0) {
            data = (TextView) view.findViewById(R.id.tweet_list_item_txt_comment);
            data.setText("" + count);
        }
        count = gne.optInt("love_num");
        if (count > 0) {
            data = (TextView) view.findViewById(R.id.tweet_list_item_txt_love);
            data.setText("" + count);
        }

        // Comment tap points the shared tweet at this row, then shows the shared dialog; the send
        // listener reads its art_id when Send is tapped.
        view.findViewById(R.id.tweet_list_item_tv_comment).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tweet = getItem(position);
                        dialog.show();
                        edtInput.requestFocus();
                    }
                });

        view.findViewById(R.id.tweet_list_item_tv_love).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // item captures this row, so the like request uses its art_id even if tweet later
                // changes; handler case 131084 applies the returned row.
                final JSONObject item = getItem(position);
                tweet = item;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // 131084: result of liking an article
                        Message msg = handler.obtainMessage(131084);
                        HashMap<String, Object> params = new HashMap<String, Object>() {
                            {
                                put("action", "addarticleclove");
                                put("userid", app.getLoginUid());

                                put("fs_art_id", item.optInt("art_id"));
                            }
                        };
                        try {
                            // Likes go through getResult, whereas comments go through postResult.
                            msg.obj = app.getResult("http://api.example/action/json_201411/jigou.jsp", params,
                                    "artJson");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendMessage(msg);
                    }
                });
                t.start();
            }

        });

        // Share choice 0 opens PostMoment with the row converted to a Tweet; choice 1 shares the
        // first picture to the timeline scene, and a row without picArr entries only gets a toast.
        view.findViewById(R.id.tweet_list_item_tv_share).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tweet = getItem(position);
                String[] items = new String[]{context.getString(R.string.share_to_miao_moment),
                        context.getString(R.string.share_to_weichat)};
                new AlertDialog.Builder(context).setItems(items,
                        new DialogInterface.OnClickListener() {

                            // A field rather than a local so the worker thread can read it; it is
                            // set from tweet just before the thread starts.
                            private JSONArray imageArray;

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(context, PostMoment.class);
                                        intent.putExtra("isShare", true);
                                        intent.putExtra("tweet", Tweet
                                                .fromJSONObject(tweet));
                                        context.startActivity(intent);
                                        break;
                                    case 1:
                                        imageArray = tweet.optJSONArray("picArr");
                                        if (imageArray == null || imageArray.length() < 1) {
                                            Util.toastS(context, "只能分享图片哦");
                                            return;
                                        }
                                        Thread t = new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                String imagePath = imageArray.optJSONObject(0)
                                                        .optString("file_path",
                                                                "http://api.example");

                                                if (imagePath == null
                                                        || imagePath.equals("")
                                                        || !imagePath.startsWith("http://")) {
                                                    imagePath = "http://api.example";
                                                }
                                                // The launcher icon survives only if
                                                // getBitmapFromCache throws, since the cache lookup
                                                // below overwrites bmp otherwise.
                                                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                                                try {
                                                    bmp = imgBmpManager
                                                            .getBitmapFromCache(imagePath);
                                                    // On a cache miss the picture is downloaded and
                                                    // decoded on this worker thread, with the stream
                                                    // closed in finally; if nothing decodes, the share
                                                    // ends silently.
                                                    if (bmp == null) {
                                                        try {
                                                            InputStream is = new URL(imagePath).openStream();
                                                            try {
                                                                bmp = BitmapFactory.decodeStream(is);
                                                            } finally {
                                                                is.close();
                                                            }
                                                        } catch (MalformedURLException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (bmp == null) {
                                                            return;
                                                        }
                                                    }
                                                    // 缩放为缩略图
                                                    if (bmp.getHeight() > THUMB_SIZE) {
                                                        // Fits the bitmap into a THUMB_SIZE box while
                                                        // keeping its aspect ratio, checking height first
                                                        // and then width. Example: 600x300 (width x height)
                                                        // becomes 300x150 after the height step, then 150x75
                                                        // after the width step; 100x400 becomes 37x150,
                                                        // since 150/400*100 = 37.5 is truncated.
                                                        bmp = Bitmap.createScaledBitmap(
                                                                bmp,
                                                                (int) (THUMB_SIZE / (double) bmp
                                                                        .getHeight() * bmp
                                                                        .getWidth()),
                                                                THUMB_SIZE, true);
                                                    }
                                                    if (bmp.getWidth() > THUMB_SIZE) {
                                                        bmp = Bitmap.createScaledBitmap(
                                                                bmp,
                                                                THUMB_SIZE,
                                                                (int) (THUMB_SIZE / (double) bmp
                                                                        .getWidth() * bmp
                                                                        .getHeight()), true);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The scaled bitmap serves both as the image object
                                                // and, through bmpToByteArray, as the thumbnail
                                                // data, with the source path set as imageUrl.
                                                WXImageObject imgObj = new WXImageObject(bmp);
                                                imgObj.imageUrl = imagePath;
                                                WXMediaMessage msg = new WXMediaMessage();
                                                msg.mediaObject = imgObj;

                                                msg.thumbData = Util.bmpToByteArray(
                                                        bmp, true);

                                                // buildTransaction tags the request with img, and
                                                // WXSceneTimeline picks the timeline scene rather
                                                // than a chat.
                                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                                req.transaction = Util.buildTransaction("img");
                                                req.message = msg;
                                                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                                api.sendReq(req);
                                            }
                                        });
                                        t.start();
                                        // The toast shows at once while the download runs in the
                                        // background.
                                        Util.toastS(context, "正在下载图片，请稍后。");
                                        break;
                                }
                            }
                        }).show();
            }
        });


        // 显示缩略图
        ImageView mLogo = (ImageView) view.findViewById(R.id.tweet_list_item_image_icon);
        String mLogoUrl = gne.optString("mem_headpic");

        if (mLogoUrl == null || mLogoUrl.equals("") || !mLogoUrl.startsWith("http://")) {
            mLogo.setImageResource(R.drawable.logo_default1);
        } else {
            icoBmpManager.loadBitmap(mLogoUrl, mLogo);
        }
        mLogo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyProfile.class);
                intent.putExtra("userid", getItem(position).optInt("mem_userid"));
                context.startActivity(intent);
            }
        });
        // Only the first picture is shown, and its view becomes visible whenever picArr has an
        // entry, even if no bitmap is loaded into it.
        JSONArray imageArray = gne.optJSONArray("picArr");
        if (imageArray != null && imageArray.length() > 0) {

            String imageSmall = imageArray.optJSONObject(0).optString("file_path");
            ImageView imageView = (ImageView) view.findViewById(R.id.tweet_list_item_image);
            if (!StringUtils.isEmpty(imageSmall) && imageSmall.startsWith("http://")) {
                imgBmpManager.loadBitmap(imageSmall, imageView);
            }
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tap reads the URL again from the current row; a path containing _100.
                    // has it replaced by _550., so a_100.jpg becomes a_550.jpg.
                    JSONArray imageArray = getItem(position).optJSONArray("picArr");
                    List<String> urls = new ArrayList<String>();
                    if (imageArray != null && imageArray.length() > 0) {
                        String imageSmall = imageArray.optJSONObject(0).optString("file_path");
                        if (StringUtils.isEmpty(imageSmall) || !imageSmall.startsWith("http://")) {
                            imageSmall = "http://api.example";
                        }
                        if (imageSmall.contains("_100.")) {
                            urls.add(imageSmall.replace("_100.", "_550."));
                        } else {
                            urls.add(imageSmall);
                        }
                    }
                    Intent intent = new Intent(context, ImageShower.class);
                    // ImageShower receives a one-item list and opens at index 0.
                    intent.putStringArrayListExtra("images", (ArrayList<String>) urls);
                    intent.putExtra("position", 0);
                    context.startActivity(intent);
                }
            });
        }

        // Each comArr entry adds a list_comment_item view with the nickname, a fixed default when
        // mem_name is missing, and the text. When comment_num exceeds the number shown, the
        // more-comments label gives the difference: comment_num 7 with 3 inline shows 4.
        JSONArray comments = gne.optJSONArray("comArr");
        if (comments != null) {
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.tweet_item_ll_photo);
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.optJSONObject(i);
                View commentModel = LayoutInflater.from(context).inflate(R.layout.list_comment_item, null);
                TextView tv = (TextView) commentModel.findViewById(R.id.comment_tv_nick);
                tv.setText(comment.optString("mem_name", "游客") + "：");
                tv = (TextView) commentModel.findViewById(R.id.comment_tv_content);
                tv.setText(comment.optString("content"));
                ll.addView(commentModel);
            }
            count = gne.optInt("comment_num") - comments.length();
            if (count > 0) {
                TextView tv = (TextView) view.findViewById(R.id.tweet_list_tv_morecomment);
                tv.setText("查看更多" + count + "条");
                tv.setVisibility(View.VISIBLE);
            }
        }
        data = (TextView) view.findViewById(R.id.tweet_list_item_txt_time);

        data.setText(gne.optString("create_time", ""));

        // The tag holds the row's JSON as a string, so the row's data can be read back from the
        // View alone.
        view.setTag(gne.toString());
        return view;
    }

    /**
     * Built while the adapter is constructed, so it is bound to that thread's Looper, and
     * handleMessage runs there and can touch views and the list. res is overwritten by each
     * message.
     */
    private Handler handler = new Handler() {
        private Result res;

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // On an OK result a broadcast goes out carrying this code and the two ids from
                // arg1 and arg2.
                case 131082:
                    res = (Result) msg.obj;
                    Util.toastS(context, res.getMessage());
                    if (res.OK()) {
                        Intent intent = new Intent();
                        intent.setAction("jk.tortavia.com.cn.MOMENT");
                        intent.putExtra("action", 131082);
                        intent.putExtra("tweetid", msg.arg1);
                        intent.putExtra("fsid", msg.arg2);
                        context.sendBroadcast(intent);
                    }
                    break;
                case 131083:
                    // Comment result: toast the server message and, on success, put the returned
                    // row in place, refreshing only if it is still listed, and close the dialog.
                    // The button is restored in every case, including a null result.
                    res = (Result) msg.obj;
                    if (res != null) {
                        Util.toastS(context, res.getMessage());
                    }
                    if (res != null && res.OK()) {
                        if (putObject((JSONObject) res.getObject())) {
                            notifyDataSetChanged();
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    btnSend.setText("发送");
                    btnSend.setClickable(true);

                    break;
                case 131084:
                    // Like result: nothing happens when the result is null or its message is
                    // empty; otherwise the message is toasted and, on success, the returned row is
                    // applied as above.
                    res = (Result) msg.obj;
                    if (res != null && !StringUtils.isEmpty(res.getMessage())) {
                        Util.toastS(context, res.getMessage());
                        if (res.OK() && putObject((JSONObject) res.getObject())) {
                            notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

}
