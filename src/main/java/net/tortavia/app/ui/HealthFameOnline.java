package net.tortavia.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONObject;

public class HealthFameOnline extends BaseActivity{
	
	View cell;
	/**
	 * The single child of the scroll view; every time row and bubble is added here, at index 0
	 * when isAddHead is true, otherwise at the end.
	 */
	LinearLayout linearLayout;
	TextView[] toolTextView = new TextView[3];
	LinearLayout tool1,tool2;
	ScrollView mScrollView;
	PullToRefreshScrollView mPullRefreshScrollView;
	private String[] items;
	private Uri photoUri;
	private String theLarge;
	String theThumbnail;
	File imgFile;
	ImageView cutButton;
	static final int UPDATA_IMAGE = 101;
	AppContext mAppContext;
	User user;
    String id;	
	static final int REF_TOOL = 102;
	static final int REF_DINGYUE = 103;
	/**
	 * Built in onCreate with the loading_image_def drawable as its bitmap, then used to fill the
	 * avatar views from the user's face URL.
	 */
	BitmapManager bitmapManager;
	EditText mEditText;
	Button mSandButton;
	private BitmapManager bmpManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAppContext = (AppContext) getApplication();
        // Both addOneselfSay methods call user.getFace() with no null check, so this screen relies
        // on getLoginInfo returning a user.
        user = mAppContext.getLoginInfo();
        bitmapManager = new BitmapManager(
				BitmapFactory.decodeResource(this.getResources(),R.drawable.loading_image_def));
        setContentView(R.layout.health_fame_online);
        // Runs before initView so that mScrollView and linearLayout are assigned before the send
        // handler can use them.
        intiPullRefreshScrollView();
        initView();
	}
	
	private void initView() {
		mSandButton = (Button) findViewById(R.id.comment_btn_send);
		mEditText = (EditText) findViewById(R.id.comment_edit_input);
		mEditText.setHint("请输入你想说的话！");
		Intent intent = getIntent();
		String newstitle = intent.getStringExtra("newstitle");
		intent.getStringExtra("jg_id");
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(newstitle);
		
		// Empty input only shows a toast. Otherwise the text is appended at the bottom as a text
		// bubble (islocal false, no bitmap), and the input box is cleared.
		mSandButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the length is tested, so a message made only of spaces is accepted.
				if(mEditText.getText().toString().length()==0){
					Util.showToastS(getApplicationContext(), "消息内容不能为空");
				}else{
					addOneselfSay("", mEditText.getText().toString(), false, null, false);
					mEditText.setText("");
					// The scroll is posted rather than run at once so that it happens after the
					// new rows are laid out; run directly, it would stop short of them.
					mScrollView.post(new Runnable() {           
			            @Override
			            public void run() {
			            	 mScrollView.fullScroll(View.FOCUS_DOWN);
			            }
			        });
				}
				
			}
		});
		// This is the same tv_title view that holds the news title; tapping it closes the screen.
		TextView title=(TextView)findViewById(R.id.tv_title);
		title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void intiPullRefreshScrollView (){
		mPullRefreshScrollView=(PullToRefreshScrollView)this.findViewById(R.id.my_famil_PullToRefreshScrollView);
        // Pulling is switched off and both refresh callbacks below are empty, so the wrapper
        // behaves as a plain scroll view.
        mPullRefreshScrollView.setPullRefreshEnabled(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mScrollView=mPullRefreshScrollView.getRefreshableView();
        linearLayout=(LinearLayout) this.getLayoutInflater().inflate(R.layout.subscribe_tool_popu, null);
        // A ScrollView takes one direct child, so all rows go into this container rather than into
        // mScrollView.
        mScrollView.addView(linearLayout);
		 mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView){
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				}});
	}
	
	// 按服务器返回的消息添加一条自己的发言
	private void addOneselfSay(JSONObject json, boolean isAddHead) {
        String imaString = user.getFace();
        if(!StringUtils.isEmpty(imaString))
        {
        	if (imaString.startsWith("http://")) {
			}
        }
        // The timestamp is the device's current time, not a value taken from json.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		String format = dateFormat.format(new Date());
		addTiemText(format, isAddHead);
		if(json.optString("content", "").length()>0)
		{
			LinearLayout cell=(LinearLayout) this.getLayoutInflater().inflate(R.layout.subscribe_cout_cell5, null);
			if (isAddHead) {
				linearLayout.addView(cell, 0);
				
			} else {
				linearLayout.addView(cell);
				
			}
	        ImageView imageView1=(ImageView)cell.findViewById(R.id.textView1);
	        ImageView imageView3=(ImageView)cell.findViewById(R.id.imageView1);
	        if(!StringUtils.isEmpty(imaString))
	        {
	        	if (imaString.startsWith("http://")) {
	        		bitmapManager.loadBitmap(imaString,imageView3);
				}
	        }
	        bitmapManager.loadBitmap(json.optString("pic_path",""),imageView1);
		}
		if(json.optString("pic_path", "").length()>0)
		{
			LinearLayout cell=(LinearLayout) this.getLayoutInflater().inflate(R.layout.subscribe_cout_cell2, null);
	        
			if (isAddHead) {
				linearLayout.addView(cell, 0);
				
			} else {
				linearLayout.addView(cell);
				
			}
			TextView textView1=(TextView)cell.findViewById(R.id.textView1);
			ImageView imageView2=(ImageView)cell.findViewById(R.id.imageView1);
	        if(!StringUtils.isEmpty(imaString))
	        {
	        	if (imaString.startsWith("http://")) {
        			bitmapManager.loadBitmap(imaString,imageView2);
				}
	        }
	        textView1.setText(json.optString("content",""));
		}
    }
	// 添加一条自己的发言，islocal 为 true 时显示图片，否则显示文字
	private void addOneselfSay(String time,String text,boolean islocal,Bitmap map, boolean isAddHead) {
		String imaString = user.getFace();
		
		// The time row shows the current device time as MM-dd HH:mm, e.g. 03-07 14:05.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		String format = dateFormat.format(new Date());
		addTiemText(format, isAddHead);
		// When islocal is true, a cell5 row shows map in its textView1 view, which is an ImageView
		// in that layout. Otherwise a cell2 row shows text.
		if (islocal) {
			LinearLayout cell=(LinearLayout) this.getLayoutInflater().inflate(R.layout.subscribe_cout_cell5, null);
			// With isAddHead, the time row goes to index 0 first and then this bubble goes to
			// index 0, so the bubble ends up above its own time row.
			if (isAddHead) {
				linearLayout.addView(cell, 0);
				
			} else {
				linearLayout.addView(cell);
				
			}
			ImageView textView1=(ImageView)cell.findViewById(R.id.textView1);
			textView1.setImageBitmap(map);
			ImageView imageView3=(ImageView)cell.findViewById(R.id.imageView1);
	        if(!StringUtils.isEmpty(imaString))
	        {
	        	if (imaString.startsWith("http://")) {
        			bitmapManager.loadBitmap(imaString,imageView3);
				}
	        }
		}else{
			LinearLayout cell=(LinearLayout) this.getLayoutInflater().inflate(R.layout.subscribe_cout_cell2, null);
	        
			if (isAddHead) {
				linearLayout.addView(cell, 0);
				
			} else {
				linearLayout.addView(cell);
				
			}
			TextView textView1=(TextView)cell.findViewById(R.id.textView1);
			textView1.setText(text);
			ImageView imageView2=(ImageView)cell.findViewById(R.id.imageView1);
	        if(!StringUtils.isEmpty(imaString))
	        {
	        	if (imaString.startsWith("http://")) {
        			bitmapManager.loadBitmap(imaString,imageView2);
				}
	        }
		}
	}
	/**
	 * Inflates one cell_cell1 row and writes s into its textView2; both addOneselfSay methods call
	 * this before adding each bubble.
	 */
	private void addTiemText(String s, boolean isAddHead) {
		LinearLayout cell=(LinearLayout) this.getLayoutInflater().inflate(R.layout.subscribe_cout_cell_cell1, null);
        
		if (isAddHead) {
			linearLayout.addView(cell, 0);
			
		} else {
			linearLayout.addView(cell);
			
		}
		TextView textView2=(TextView)cell.findViewById(R.id.textView2);
		textView2.setText(s);
	}
}
