/*
 * Hosts three child activities in a TabHost, switched with three radio buttons. onCreate makes the
 * activity the check listener of each button, adds tabs tagged radio_tab1 to radio_tab3 and shows
 * the first. onCheckedChanged maps the checked button's id to the tab with the matching tag.
 */
package net.tortavia.app.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import jk.himoli.com.cn.R;

/**
 * 动态页，分为3个标签页：
 * 1. 关注动态
 * 2. 关心我的
 * 3. 动态消息
 */
public class MomentHost extends TabActivity implements CompoundButton.OnCheckedChangeListener{

	private RadioButton rbConcern;
	private RadioButton rbCare;
	private RadioButton rbMessage;
	
	private TabHost tabHost;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.moment_host);
        
        tabHost = getTabHost();
        
        rbConcern = (RadioButton)findViewById(R.id.radio_tab1);
        rbConcern.setOnCheckedChangeListener(this);
        
        rbCare = (RadioButton)findViewById(R.id.radio_tab2);
        rbCare.setOnCheckedChangeListener(this);
        
        rbMessage = (RadioButton)findViewById(R.id.radio_tab3);
        rbMessage.setOnCheckedChangeListener(this);
     
        // Each tab's content is a separate activity started from an Intent, and the tag strings
        // here must match those in onCheckedChanged.
        tabHost.addTab(tabHost.newTabSpec("radio_tab1").setIndicator("1").setContent(
        			new Intent(this,AttenTweet.class)
        		));
        tabHost.addTab(tabHost.newTabSpec("radio_tab2").setIndicator("2").setContent(
        			new Intent(this,CareRemind.class)
        		));
        tabHost.addTab(tabHost.newTabSpec("radio_tab3").setIndicator("3").setContent(
        			new Intent(this,ShortMessageNew.class)
        		));
        
        tabHost.setCurrentTab(0);
	}
	
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isCheck) {
		// Only the newly checked button acts; uncheck callbacks return early, so each selection
		// switches the tab once.
		if(!isCheck)return;
		switch(button.getId()){
		case R.id.radio_tab1:
			tabHost.setCurrentTabByTag("radio_tab1");
			break;
		case R.id.radio_tab2:
			tabHost.setCurrentTabByTag("radio_tab2");
			break;
		case R.id.radio_tab3:
			tabHost.setCurrentTabByTag("radio_tab3");
			break;
		}
	}
	
	
	
}
