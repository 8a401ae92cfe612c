/*
 * Full-screen pager over the image addresses passed in the "images" extra, opened at the
 * "position" extra or at 0 if that extra is absent. Tapping the pager closes the screen, and the
 * item-change listener does nothing.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import jk.himoli.com.cn.R;

import net.velsaro.app.adapter.BasePagerAdapter;
import net.velsaro.app.adapter.UrlPagerAdapter;
import net.velsaro.app.widget.GalleryViewPager;

/**
 *图片浏览器
 */
public class ImageShower extends Activity {
    public static final String TAG = "ImageShower";
    private UrlPagerAdapter pagerAdapter;
    private GalleryViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageshower);
        mViewPager = (GalleryViewPager)findViewById(R.id.image_shower_viewpager);
        // Two pages on each side of the current one stay built, so swiping to a neighbour does not
        // rebuild it.
        mViewPager.setOffscreenPageLimit(2);
        List<String> images = getIntent().getStringArrayListExtra("images");
        pagerAdapter = new UrlPagerAdapter(ImageShower.this, images);
        mViewPager.setAdapter(pagerAdapter);
        // The position is set after the adapter so the pager knows its page count, and it must be
        // a valid index into images.
        mViewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {

            }
        });
        mViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageShower.this.finish();
            }
        });
    }

}
