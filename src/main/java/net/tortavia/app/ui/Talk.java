/*
 * Composes a text post with an optional photo given as the "path" extra. A photo path is decoded
 * into a downsampled preview and its file is attached to a new Tweet. The post button sets the
 * typed text as the body and passes the tweet to AppService via startService, then closes without
 * waiting.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppService;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.common.FileUtils;
import net.velsaro.app.common.MediaUtils;
import net.velsaro.app.common.StringUtils;

public class Talk extends BaseActivity {

	private EditText etMoment;
	private Tweet tweet;
	private AppContext app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.talk);
		etMoment = (EditText) findViewById(R.id.talk_et_moment);
		tweet = new Tweet();
		// New posts start with these fields at 0 and the logged-in user as author.
		tweet.setFsid(0);
		tweet.setShareArtID(0);
		tweet.setIsShare(0);
		tweet.setIsPlaza(0);
		tweet.setAuthorId(app.getLoginUid());
		String path = getIntent().getStringExtra("path");
		if (!StringUtils.isEmpty(path)) {
			// A path whose format is not a photo shows a toast and closes the screen.
			if(!"photo".equals(MediaUtils.getContentType((FileUtils.getFileFormat(path)))))
			{
				Util.toastS(this,R.string.choose_image);
				finish();
			}
			else
			{
				File file = new File(path);
				
				BitmapFactory.Options newOpts = new BitmapFactory.Options();  
				//开始读入图片，此时把options.inJustDecodeBounds 设回true了  
				newOpts.inJustDecodeBounds = true;  
				// With inJustDecodeBounds set, this call fills only outWidth and outHeight and
				// loads no pixels.
				BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);  
				newOpts.inJustDecodeBounds = false; 
				int w = newOpts.outWidth;  
				int h = newOpts.outHeight;
				float whRate = (float)w/(float)h;
				float ww = 196;
				float hh = 196;
				if (whRate > 1) {
					ww = 196 * whRate; 
				}else{
					hh = 196 / whRate;
				}
				// Either branch sets be to roughly the shorter side divided by 196. For 3000x2000,
				// whRate is 1.5 and ww is 294, so be = 3000/294 = 10 (2000/196). A square image
				// takes the width branch.
				int be = 1;//be=1表示不缩放  
				if (w >= h && w > ww) {//如果宽度大的话根据宽度固定大小缩放  
				    be = (int) (newOpts.outWidth / ww);  
				} else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放  
				    be = (int) (newOpts.outHeight / hh);  
				}  
				if (be <= 0)  
				    be = 1;  
				newOpts.inSampleSize = be;//设置缩放比例  
				newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888; 
				newOpts.inPurgeable = true;// 同时设置才会有效  
				newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收  
				
				//重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false哦  
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);  
				// The file is attached only when decoding succeeds, so an unreadable image posts
				// text alone.
				if (bitmap != null) {
					((ImageView) findViewById(R.id.talk_iv_photo))
							.setImageBitmap(bitmap);
					tweet.addFile(file);
				}
			}
		}
	}
	
	/**
	 * Title cancels, and post sends. The post branch requires non-empty text, even when a photo is
	 * attached.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.talk_tv_title://取消
			finish();
			break;
		case R.id.talk_tv_post:
			String content = etMoment.getText().toString();
			if (content == null || content.length()<=0) {
				Util.toastS(this,"写点什么吧...");
				return;
			}
			tweet.setBody(content);
			Intent intent = new Intent(this, AppService.class);
			intent.putExtra("tweet", tweet);
			// AppService does the sending, and this screen finishes right after starting it.
			startService(intent);
			finish();
			break;
		
		}
	}
}
