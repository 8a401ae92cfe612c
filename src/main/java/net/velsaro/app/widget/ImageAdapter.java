/*
 * Shows each Doc in the list as a fixed-size square ImageView cell. The constructor decodes a
 * default logo bitmap once and hands it to a BitmapManager, which getView then asks to load the
 * Doc's "smallpic" value into each new cell. Each cell carries the Doc's "bigpic" value as its tag
 * and shares one click listener that toasts the cell's id.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import jk.himoli.com.cn.R;

import net.tellatra.util.Util;
import net.velsaro.app.api.Doc;
import net.velsaro.app.common.BitmapManager;

public class ImageAdapter extends BaseAdapter {
  
    private Context     context  ;
    private List<Doc>  listItems ;
    private BitmapManager bmpManager;
    
    public ImageAdapter(Context c,List<Doc> data) {  
    	
    	this.context = c ;  
    	this.listItems=data;
    	// The logo_default1 bitmap is decoded once here, and every getView call reuses this single
    	// BitmapManager.
    	bmpManager=new BitmapManager(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_default1));
    }  
    
    // 返回图片的个数  
    public int getCount() {
    	
    	// The list is kept by reference, not copied, so the count always follows the caller's
    	// list.
    	return listItems.size();
    }   
    
    public Object getItem(int position) {  
    	
    	return null;
    }   
    
    public long getItemId(int position) {  
    	
    	return 0;  
    }   
    
    // 返回 ImageView对象  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	
        // convertView is never reused: every call builds and fully configures a new ImageView.
        ImageView imageView = new ImageView(this.context);  
        
        Doc doc=listItems.get(position);
        System.out.println("1");
        // An empty "smallpic" value skips the load, so the cell shows only its background.
        if (!doc.get("smallpic").equals(""))
		       bmpManager.loadBitmap(doc.get("smallpic"), imageView);
    
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);  
        
        // Both sides use the same dip2px(context, 64) value, so every cell is square.
        imageView.setLayoutParams(new AbsListView.LayoutParams(Util.dip2px(context, 64),Util.dip2px(context, 64)));
        
        // mGalleryItemBackground stays 0 until the setter is called, and passing 0 to
        // setBackgroundResource removes the background.
        imageView.setBackgroundResource(mGalleryItemBackground);    // 设置背景图片  
        imageView.setOnClickListener(imageClickListener);
        
        // The tag holds the "bigpic" value for code that handles the view later; the click
        // listener below reads only the id.
        imageView.setTag(doc.get("bigpic"));
        return imageView ;          // 返回 ImageView  
    }  
    
    private Integer[] mImageIds = {  
            
    } ;
      
    /**
     * This is read on every getView call, so set it before cells are built for it to apply to all
     * of them.
     */
    int mGalleryItemBackground;    // 默认图片的背景  
   
    /** 
     * 获取Gallery的默认背景图片 
     * @return 
     */  
    public int getmGalleryItemBackground() {  
        return mGalleryItemBackground;  
    }  
  
    /** 
     * 设置Gallery的默认背景图片 
     * @param mGalleryItemBackground 
     */  
    public void setmGalleryItemBackground(int mGalleryItemBackground) {  
        this.mGalleryItemBackground = mGalleryItemBackground;  
    }  
    
    
    /**
     * One listener is shared by all cells; the cells get no id here, so they keep View.NO_ID.
     */
    private View.OnClickListener imageClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Util.toastS(context, "id:"+v.getId());
			
		}
    	
    };

}
