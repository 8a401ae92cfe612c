/*
 * Shows one MyImage as a pager page, in a FrameLayout that holds an inflated ImageView. setData
 * stores the item and picks the image source from iswai: 1 loads the small URL over the network
 * through AsyncImageLoader, 2 reads a local file at the address, and any other value uses the
 * resource id picid. setData then picks a click listener from ison. reload repeats only the image
 * step for the stored item, so setData must come first, and recycle removes the drawable.
 */
package net.tellatra.viewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;

import jk.himoli.com.cn.R;

import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.UIHelper;

public class ViewPagerItemView extends FrameLayout {
	private ImageView mAlbumImageView;
	private MyImage myImage;	
	private Context mContext;
	/**
	 * Measured in milliseconds, since it is compared with a difference of Calendar.getTimeInMillis
	 * values.
	 */
	static final int DOUBLE_CLICK_TIME_SPACE = 300;// 双击时间间隔
	int oldIndex = 0;
	/**
	 * Time of the pending first tap of a double tap, or 0 when no first tap is pending.
	 */
	private long nowtimee = 0;
	private long lasttime = 0;
	private Calendar cld = null;
	
	private class ImageOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}
	
	private class ImageOnbigClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The single-tap zoom passes the address field, while the double-tap zoom passes the
			// small image URL.
			UIHelper.showImageZoomDialog(v.getContext(),myImage.getAddress());
		}
	}
	
	private class ImageshuangjibigClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			cld = Calendar.getInstance();
			System.out.println("nowtimee:" + nowtimee);
			// A tap at 1000 ms is stored. A second tap at 1250 ms (250 ≤ 300) opens the zoom
			// dialog and resets to 0, while one at 1400 ms (400 > 300) becomes the new first tap.
			if (nowtimee == 0) {
				nowtimee = cld.getTimeInMillis();
			} else {
				if ((cld.getTimeInMillis() - nowtimee) <= DOUBLE_CLICK_TIME_SPACE) {
					UIHelper.showImageZoomDialog(v.getContext(), myImage.getImgSmall());
					nowtimee = 0;
				} else {
					nowtimee = cld.getTimeInMillis();
				}
			}
		}
	}

	public ViewPagerItemView(Context context) {
		super(context);
		mContext = context;
		setupViews();  
	}

	public ViewPagerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setupViews();
	}
	
	private void setupViews() {
		View view = LayoutInflater.from(getContext())
				.inflate(R.layout.viewpager_itemview, null);
		mAlbumImageView = (ImageView) view.findViewById(R.id.album_imgview);
		addView(view);
	}
	
	public void setData(MyImage item,int position) {
		myImage = item;
		try {
			String imageurl = myImage.getImgSmall();
			if (myImage.getiswai()==1) { 
				AsyncImageLoader ail=new AsyncImageLoader(mContext);
				Drawable drawable = ail.loadDrawable(imageurl,mAlbumImageView, new AsyncImageLoader.ImageCallback(){
		            public void imageLoaded(Drawable imageDrawable, ImageView iv,String imageUrl) {
		                 iv.setImageDrawable(imageDrawable);
		            }
			    });
				// While a download is pending the loader returns null, so the view stays empty
				// until the callback sets the downloaded drawable on this same ImageView.
				mAlbumImageView.setImageDrawable(drawable);
			}else if (myImage.getiswai()==2){
				Bitmap bitmap = ImageUtils.getBitmapByPath(String.valueOf(myImage.getAddress()));
				mAlbumImageView.setImageBitmap(bitmap);
			}else {
				// Unboxes picid, so a null picid throws here, and the exception is caught and
				// printed below.
				mAlbumImageView.setImageResource(myImage.getpicid());
			}
			
			// Listeners are set only for ison 1, 2 or 3; any other value leaves whatever listener
			// the ImageView already had.
			if (myImage.getison() == 3) {
				mAlbumImageView.setOnClickListener(new ImageshuangjibigClickListener());
			}
			if (myImage.getison() == 2) {
				mAlbumImageView.setOnClickListener(new ImageOnbigClickListener());
			}
			if (myImage.getison() == 1) {
				mAlbumImageView.setOnClickListener(new ImageOnClickListener());
			}
			if (position!=0) {
				oldIndex = position;
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void recycle() {
		mAlbumImageView.setImageDrawable(null);
	}
	
	public void reload() {
		try {
			// If setData was never called, myImage is null; the resulting exception is caught and
			// printed, and the view is left unchanged.
			String imageurl = myImage.getImgSmall();
			if (myImage.getiswai()==1) {
				AsyncImageLoader ail=new AsyncImageLoader(mContext);
				Drawable drawable = ail.loadDrawable(imageurl,mAlbumImageView, new AsyncImageLoader.ImageCallback(){
		            public void imageLoaded(Drawable imageDrawable, ImageView iv,String imageUrl) {
		                 iv.setImageDrawable(imageDrawable);
		            }
			    });
				mAlbumImageView.setImageDrawable(drawable);
			}else if (myImage.getiswai()==2){
				Bitmap bitmap = ImageUtils.getBitmapByPath(String.valueOf(myImage.getAddress()));
				mAlbumImageView.setImageBitmap(bitmap);
			}else {
				mAlbumImageView.setImageResource(myImage.getpicid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
