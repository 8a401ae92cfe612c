/*
 * Renders a chat thread of Doc entries, picking one of the eight layouts in `res` for each row by
 * message kind and sender. getView sets a type by precedence: picture (post_pic_url), file
 * (file_url), a rating entry (no isuser key), and otherwise text or voice. `user` offsets into the
 * right/left layout pairs for the picture, file and text types. Text rows may show a voice marker,
 * a title with codes rendered by StringUtil.getSpannableString using `pattern`, and images. Those
 * images come either from a local content URI or from a comma-separated URL list whose thumbnails
 * open ImageShower. RecordTimeTask stops an animation on a timer thread and posts the play icon to
 * `handle`, which swaps its background on the handler's thread.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.ImageShower;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.Doc;
import net.velsaro.app.api.StringUtil;
import net.velsaro.app.common.BitmapManager;

public class DoctorChatContentAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater listContainer;
    private List<Doc> listItems;
    private BitmapManager bmpManager;
    /**
     * imageview, imageviews, linearlayout and textView are scratch fields shared by all getView
     * calls; after a call they point at the last row's views.
     */
    ImageView imageview;
    ImageView[] imageviews;
    LinearLayout linearlayout;
    private int[] res;
    TextView textView;
    private String nowtext = "";
    private AppContext app;
    Button button;
    /**
     * Matches "f0" followed by two digits, or f100 through f107; it is the code set passed to
     * getSpannableString for problem_title text.
     */
    String pattern = "f0[0-9]{2}|f10[0-7]";
  /**
   * The no-argument Handler binds to the Looper of the thread that builds the adapter. arg1 0
   * selects the outgoing (chatto) playing drawable; any other value selects the incoming
   * (chatfrom) one.
   */
  private   Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageView ivPlay = (ImageView) msg.obj;
            int type = msg.arg1;
            if (type == 0) {
                ivPlay.setBackgroundResource(R.drawable.chatto_voice_playing);
            } else {
                ivPlay.setBackgroundResource(R.drawable.chatfrom_voice_playing);
            }

        }
    };
    public DoctorChatContentAdapter(Context c, List<Doc> data) {
        mContext = c;
        listContainer = LayoutInflater.from(c);
        listItems = data;
        bmpManager = new BitmapManager(BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.logo_default1));
        // Order matters: indices 0/1 are text right/left, 2/3 file, 4/5 picture, 6 the rating row,
        // and 7 the image child added to a text row's image strip.
        res = new int[]{
                R.layout.appxiaoxi_chatting_item_msg_text_right,
                R.layout.appxiaoxi_chatting_item_msg_text_left,
                R.layout.appxiaoxi_chatting_item_msg_file_right,
                R.layout.appxiaoxi_chatting_item_msg_file_left,
                R.layout.appxiaoxi_chatting_item_msg_pic_right,
                R.layout.appxiaoxi_chatting_item_msg_pic_left,
                R.layout.appxiaoxi_chatting_item_msg_sm,
                R.layout.appxiaoxi_chatting_item_msg_image};

    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns an index counted from the end, e.g. 10 items and position 0 give 9. getView does
        // not use it and reads listItems.get(position) directly.
        return listItems.size() - position - 1;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        listContainer.inflate(res[0], null);
        Doc doc = listItems.get(position);
        View view ;
        int user;
        System.out.println("getView>>>"+position);
        System.out.println("doc>>>"+doc.toString());
        // Any positive mem_userid is clamped to 1. That value is added to 0, 2 or 4, so for a
        // picture message 0 gives res[4] (right) and 1 gives res[5] (left).
        user = doc.getIn("mem_userid");
        if(user > 0 )
            user = 1;
        int type = 0;
        view = null;

        // The first matching branch wins, so a doc with both post_pic_url and file_url is rendered
        // as a picture.
        if (doc.containsKey("post_pic_url") && !doc.get("post_pic_url").equals("")) {
            type = 2;
            view = listContainer.inflate(res[user + 4], null);
        } else if (doc.containsKey("file_url") && !doc.get("file_url").equals("")) {
            //表示文件
            type = 1;
            view = listContainer.inflate(res[user + 2], null);
        } else if(!doc.containsKey("isuser")){
            // 说明是专家评价消息
            type = 3;
            view = listContainer.inflate(res[6],null);
        }else{
            type = 0;
            view = listContainer.inflate(res[user + 0], null);
        }

        // Rating rows skip the avatar and send-time handling; their layout is filled only in case
        // 3.
        if(type != 3){
            // The avatar is set here only for user 0 rows; other rows keep whatever image their
            // layout defines.
            if (user == 0) {

                imageview = (ImageView) view.findViewById(R.id.iv_userhead);
                String image = AjaxXml.getString(doc.get("doctor_image"));

                if (!image.equals("")) {

                    bmpManager.loadBitmap(image, imageview);
                } else {
                    if(user==1){

                        imageview.setImageResource(R.drawable.logo_default1);
                    }else{

                        imageview.setImageResource(R.drawable.doctor_def);
                    }
                }

            }

            textView = (TextView) view.findViewById(R.id.tv_sendtime);

            // The time label is shown only for a non-empty time_str. Otherwise it is GONE, so it
            // takes no space in the row.
            if (doc.containsKey("time_str") && !doc.get("time_str").equals("")) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(doc.get("time_str"));
            } else {
                textView.setVisibility(View.GONE);
            }

        }


        switch (type) {
            case 0://文字和图片
                imageview = (ImageView) view.findViewById(R.id.iv_answer_audio);
                textView = (TextView) view.findViewById(R.id.tv_chatcontent);
                //语音布局或文字
                if (doc.containsKey("audio_url") && !doc.get("audio_url").equals("")) {
                    imageview.setVisibility(View.VISIBLE);
                    textView.setText("语言回复");


                } else {
                    imageview.setVisibility(View.GONE);
                    //显示文字表情
                   if(doc.containsKey("problem_title") && !doc.get("problem_title").equals("")){
                       SpannableString spannableString = StringUtil.getSpannableString(mContext,doc.get("problem_title"),pattern);
                       System.out.println("problem_title>>>"+spannableString);
                       textView.setText(spannableString);

                   }else{

                       textView.setVisibility(View.GONE);
                   }

                    linearlayout = (LinearLayout) view.findViewById(R.id.ll_problem_image);
                    // Clears the image strip before any child is added, so each call starts from
                    // an empty container.
                    linearlayout.removeAllViews();


                    //判断是否有本地图片数据
                    if(doc.containsKey("uri_image") && !doc.get("uri_image").equals("")){

                        Uri uri = Uri.parse(doc.get("uri_image"));
                        try {
                                View childView = listContainer.inflate(res[7], null);
                                imageview = (ImageView) childView.findViewById(R.id.iv_images);
                                // MediaStore decodes the full bitmap synchronously on the calling
                                // thread.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(),uri);
                                imageview.setImageBitmap(bitmap);
                                linearlayout.addView(childView);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }else if(doc.containsKey("problem_image") && !doc.get("problem_image").equals("")) {
                      // For example, "a.jpg,b.jpg" yields two children, each loaded through
                      // bmpManager and each opening only its own URL when tapped.
                      final String str_imgs[] = doc.get("problem_image").split(",");

                        imageviews = new ImageView[str_imgs.length];
                        for(int i=0;i<str_imgs.length;i++){
                            View childView = listContainer.inflate(res[7], null);
                            imageviews[i] = (ImageView) childView.findViewById(R.id.iv_images);
                            bmpManager.loadBitmap(str_imgs[i],imageviews[i]);
                            // A final per-iteration copy of i, so each listener reads its own URL
                            // from str_imgs.
                            final int img_position = i;
                            imageviews[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    System.out.println("imageview.setOnClick>>>>>>>>");
                                    //图片显示
                                    List<String> strings = new ArrayList<String>();
                                    String url = str_imgs[img_position];
                                    strings.add(url);
                                    // ImageShower receives a one-element list and position 0, so
                                    // it shows only the tapped image.
                                    Intent intent = new Intent(mContext, ImageShower.class);
                                    intent.putStringArrayListExtra("images", (ArrayList<String>) strings);
                                    intent.putExtra("position", 0);
                                    mContext.startActivity(intent);
                                }
                            });

                            linearlayout.addView(childView);
                        }


                    }else {

                        imageview.setVisibility(View.GONE);
                    }

                }

                break;
            case 3://专家评分布局
                textView = (TextView) view.findViewById(R.id.tv_chatcontent);
                // Rating rows prepend "提问者评价：" to problem_title.
                textView.setText("提问者评价："+doc.get("problem_title"));
                break;
            case 2://图片显示


                ImageView mLogo = (ImageView) view.findViewById(R.id.iv_chatcontent);


                // The image is loaded from the "url" key, while the type was chosen by
                // post_pic_url.
                bmpManager.loadBitmap(doc.get("url"), mLogo);
                break;
            // File rows bind no data; they show only the inflated layout.
            case 1://文件附件上传
                break;
        }


        return view;
    }






    private void playAudia(final String path) {
        if (path != null && !"".equals(path)) {




        }
    }

/**
 * Meant to run on a Timer thread. It stops the animation there, then hands the view and the sender
 * type to `handle` so the background change runs on the handler's thread.
 */
private final class RecordTimeTask extends TimerTask {

    private AnimationDrawable animation;
    private ImageView ivPlay;
    private int type;
    public RecordTimeTask(AnimationDrawable animation, ImageView ivPlay, int type) {
        this.animation = animation;
        this.ivPlay = ivPlay;
        this.type = type;
    }

    @Override
    public void run() {
        animation.stop();
        // obtainMessage takes a pooled Message already targeted at `handle`.
        Message msg = handle.obtainMessage();
        msg.obj = ivPlay;
        msg.arg1 = type;
        handle.sendMessage(msg);
    }
}
}
