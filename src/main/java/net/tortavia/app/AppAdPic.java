/*
 * Shows a paged banner of three bundled images with a row of indicator dots, then sends the user
 * on to the main screen or the login screen. onCreate fills the image list and finds the views,
 * and initData then starts a worker thread whose message, handled on the UI thread, builds the
 * pager adapter and the dots. The dot array and the title view are shared with the page listener,
 * which moves the highlight as pages change.
 */
package net.tortavia.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.ui.BaseActivity;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.UserLogin;
import net.tellatra.viewpager.MyImage;
import net.tellatra.viewpager.ViewPagerAdapter;

public class AppAdPic  extends BaseActivity{
	private AppContext app;
	private Handler ccHandler;
	private ViewGroup group;
	private ImageView imageView;
	private ImageView imageView1;
	
	
	private ImageView[] imageViews;
	private TextView adtext;
	
	 ViewPagerAdapter mViewPagerAdapter;  
     //滚动图片   本地图片调试  
     MyImage myimg=new MyImage();  
     /**
      * Shared by the adapter, the dot builder and the page listener. initview fills it before the
      * handler reads it, so the order in onCreate matters.
      */
     List<MyImage> myimages = new ArrayList<MyImage>();  
       
     ViewPager mViewPager = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.appadpic);
		initview();
		initData();
	}
	private void initview(){
		
		// Each entry is a fresh MyImage, so the list holds three distinct items rather than one
		// object added three times.
		myimg=new MyImage();  
	     myimg.setTitle("");  
	     myimg.setAddress("连接3");  
	     myimg.setpicid(R.drawable.w01);
	     myimg.setiswai(0);
		 myimg.setison(1);
	     myimages.add(myimg);  
	     myimg=new MyImage();  
	     myimg.setTitle("");  
	     myimg.setAddress("连接3");  
	     myimg.setpicid(R.drawable.w02);
	     myimg.setiswai(0);
		 myimg.setison(1);
	     myimages.add(myimg);  
	     myimg=new MyImage();  
	     myimg.setTitle("");  
	     myimg.setAddress("连接3");  
	     myimg.setpicid(R.drawable.w03);
	     myimg.setiswai(0);
		 myimg.setison(1);
	     myimages.add(myimg);  
		
		adtext = (TextView) findViewById(R.id.ad_text);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		group = (ViewGroup) findViewById(R.id.viewGroup);

	}
	/**
	 * Takes a View so it can serve as a click handler. It picks the next screen by login state and
	 * finishes this activity, so Back does not return to the banner.
	 */
	public void startbutton(View v){
		if(app.isLogin()){
			Intent intent=new Intent(); 
			intent.setClass(this, MainHost.class); 
			startActivity(intent);
		}else{
			Intent intent=new Intent(); 
			intent.setClass(this, UserLogin.class); 
			startActivity(intent);
		}
		finish();
	}
	private void initData() {
		// Created inside onCreate with the no-argument constructor, so it is bound to the main
		// looper and handleMessage may touch views.
		ccHandler = new Handler() {
			public void handleMessage(Message msg) {
				// loadData sends what 0 on success and -1 with the exception as obj on failure;
				// only non-negative values build the pager.
				if (msg.what >= 0) {
					   mViewPagerAdapter = new ViewPagerAdapter(AppAdPic.this,myimages);  
			              mViewPager.setAdapter(mViewPagerAdapter);  
			              mViewPager.setOnPageChangeListener( new GuidePageChangeListener());  
			              imageViews = new ImageView[myimages.size()];  
			              // get(0) needs a non-empty list; initview always adds three entries.
			              adtext.setText(myimages.get(0).getTitle());  
			              for ( int i = 0; i<myimages.size(); i++) {  
			                  imageView = new ImageView(AppAdPic.this);  
			                  // LayoutParams sizes are in pixels, so each dot is 10 by 10 with 7
			                  // pixels on each side.
			                  LinearLayout.LayoutParams    lp=   new   LinearLayout.LayoutParams(10,10);   
			                  lp.setMargins(7,0,7,0);   
			                  imageView.setLayoutParams(lp);  
			                  imageViews[i] = imageView;  
			                  
			                  if (i == 0) {  
			                      imageViews[i].setBackgroundResource(R.drawable.dot_focused);  
			                  } else  {  
			                      imageViews[i].setBackgroundResource(R.drawable.dot_normal);  
			                  }  
			                  group.addView(imageViews[i]);  
			              }  
				}
			}
		};
			loadData(ccHandler);
	}
	/**
	 * Builds the request map on a worker thread, then always sends one message to handler: what 0
	 * normally, or what -1 if the try block throws.
	 */
	private void loadData(Handler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					final HashMap<String, Object>
					dataparams = new HashMap<String, Object>() {
						{
							put("pageIndex", "0");
							put("action", "ad");
							put("waibao_id", "0");
						}
					};
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	 
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {  
  
        @Override  
        public void onPageScrollStateChanged(int state) {  
        }  
  
        @Override  
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  
        }  
  
        @Override  
        public void onPageSelected(int position) {  
             // Marks the selected dot focused and every other dot normal. For example, position 1
             // of 3 leaves dot 1 focused and dots 0 and 2 normal.
             for (int i = 0; i < imageViews.length; i++) {  
                  imageViews[position].setBackgroundResource(R.drawable.dot_focused);  
                  adtext.setText(myimages.get(position).getTitle());  
                  if (position != i) {                        
                       imageViews[i].setBackgroundResource(R.drawable.dot_normal);  
                  }  
             }  
        }  
    }
}
