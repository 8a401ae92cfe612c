/*
 * Hosts the app's main screen: a tab host with three activity tabs switched by radio buttons, plus
 * a sliding side menu of six entries that open other screens or share a screenshot. onCreate
 * builds views and listeners in initView, then fills the side-menu list in initData; the list
 * order must match the position switch in the item click handler. A global receiver turns
 * upload-result broadcasts into notifications and refreshes the avatar, while a local receiver
 * registered in onStart refreshes name and avatar; both are unregistered in onDestroy. The back
 * key closes the menu, hides two views owned by IndexActivity, or needs two presses within one
 * second to exit.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.jeremyfeinstein.slidingmenu.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppManager;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.SlidingMenuAdapter;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;

/**
 * Extends TabActivity so each tab's content is an activity started from an Intent; the class
 * itself receives the radio buttons' check changes to switch tabs.
 */
public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Given the bundled user drawable at construction and used from three places to load the
	 * avatar URL into mIvHeadpic.
	 */
	private BitmapManager mBitmapManager;
	
	// 侧面板
	private SlidingMenu mSlidingMenu;
	// 侧面板适配数据
	private ArrayList<Doc> marData = new ArrayList<Doc>();
	// 侧面板适配器
	private SlidingMenuAdapter mSlidingMenuAdapter;
	// 侧面板列表
	private ListView mListView;
	// 头像
	private ImageView mIvHeadpic;
	// 用户名
	private TextView mTvName;
	
	// 标签
	private TabHost mTabHost;
	
	/**
	 * Each of these three buttons maps to one tab tag in onCheckedChanged.
	 */
	private RadioButton mRbFamily;
	private RadioButton mRbTweet;
	private RadioButton mRbService;
	
	/**
	 * Reloaded from AppContext whenever an avatar or profile broadcast arrives, so it holds the
	 * latest login info.
	 */
	private User mUser;
	
	// 为 true 时返回键不触发退出处理
	public static boolean mNeedBackKey = false;
	// 是否退出标记
	private boolean mExit = false;

	private AppContext mAppContext;
	
	/**
	 * Registered at the end of initView and unregistered in onDestroy.
	 */
	private BroadcastReceiver myRecever;
	private NotificationManager nfManager;
	
	/**
	 * Used only to clear mExit one second after the first back press.
	 */
	private Handler mHandler = new Handler();
	
	public SlidingMenu getSlidingMenu(){
		return mSlidingMenu;
	}
	/**
	 * 初始化程序
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initView must run before initData, because initData sets the adapter on mListView, which
		// initView looks up.
		initView();
		initData();
		
	}
	@Override
	protected void onStart() {
		super.onStart();

		// 注册本地广播监听器
		localBroadcastManager = LocalBroadcastManager
				.getInstance(MainActivity.this);
		IntentFilter intentFilter = new IntentFilter(
				"jk.tortavia.com.cn.ModifyMyFamilyInfo");
		// Unregistering first keeps the receiver from being registered twice when onStart runs
		// again after onStop; onDestroy relies on localBroadcastManager being set here.
		localBroadcastManager.unregisterReceiver(receiver);
		localBroadcastManager.registerReceiver(receiver, intentFilter);
	}
	/**
	 * 初始化视图
	 */
	private void initView(){
		// The application context is cast to AppContext, which supplies the login info and the
		// logout helpers used later.
		mAppContext = (AppContext)getApplicationContext();
		mBitmapManager = 
				new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));
		mUser = mAppContext.getLoginInfo();
		
		//获取系统服务类
		nfManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		mTabHost = getTabHost();
		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
		mListView = (ListView) findViewById(R.id.listView);

		// 侧面板列表点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent();
				
				// Positions follow the order of entries added in initData: 0 family, 1 bind
				// device, 2 profile, 3 invite, 4 messages, 5 about.
				switch (position) {
				// 我的家人
				case 0:
					intent.setClass(mAppContext, MyFamilyActivity.class);
					startActivity(intent);
					break;
				// 绑定设备
				case 1:
					intent.setClass(mAppContext, BindDevice.class);
					startActivity(intent);
					break;
				// 个人中心
				case 2:
					intent.setClass(mAppContext, EditMyProfile.class);
					startActivity(intent);
					break;
				// 邀请好友
				case 3:
					// Invite: the current screen is captured, written as a JPEG at quality 80 to a
					// fixed file on external storage, then attached to a send intent.
					Bitmap bitmap = ImageUtils.takeScreenShot(MainActivity.this); 
					String strPath = Environment.getExternalStorageDirectory()+"/tmp_yishihu_icon.jpg";
					File file = new File(strPath);  
					FileOutputStream outputStream = null;
					try { 
					outputStream = new FileOutputStream(file); 
					// The bitmap is compressed into memory first, then written to the file in one
					// call.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos); 
					outputStream.write(baos.toByteArray()); 
					} catch (FileNotFoundException e) { 
						e.printStackTrace(); 
					} catch (IOException e) { 
						e.printStackTrace(); 
					} finally {
						// The stream is closed here whether writing succeeded or threw.
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					String sharetMsg = "http://app.example/download.html";
					
					// The share text is also put on the clipboard, and a toast tells the user so
					// after the chooser opens.
					ClipboardManager c = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
					c.setText(sharetMsg);
					intent=new Intent(Intent.ACTION_SEND);  
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_SUBJECT, "Hi.茉莉"); 
					intent.putExtra(Intent.EXTRA_TEXT, sharetMsg);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The chooser lets the user pick a target app each time, titled with this
					// activity's title.
					startActivity(Intent.createChooser(intent, getTitle()));
					
					Util.toastL(mAppContext,"内容已复制到剪贴板");
					
					break;
					
				// 我的消息
				case 4:
					intent.setClass(MainActivity.this, SystemMessage.class);
					startActivity(intent);
					break;
				// 关于
				case 5:
					intent.setClass(MainActivity.this, About.class);
					startActivity(intent);
					break;
				}

			}
		});

		mTvName = (TextView) findViewById(R.id.tv_name);
		mIvHeadpic = (ImageView) findViewById(R.id.iv_headpic);
		
		// The name label shows the account; the avatar loads only when the face URL is non-empty,
		// otherwise the layout's image stays.
		mTvName.setText(mUser.getAccount());
		
		String url = mUser.getFace();
		
		if (!StringUtils.isEmpty(url)) {
			mBitmapManager.loadBitmap(url, mIvHeadpic);
		}

		mRbFamily = (RadioButton) findViewById(R.id.mainhost_rb_family);
		mRbTweet = (RadioButton) findViewById(R.id.mainhost_rb_tweet);
		mRbService = (RadioButton) findViewById(R.id.mainhost_rb_service);
		
		mRbFamily.setOnCheckedChangeListener(this);
		mRbTweet.setOnCheckedChangeListener(this);
		mRbService.setOnCheckedChangeListener(this);
		
		// The tags family, tweet and service added here are the ones onCheckedChanged switches to.
		mTabHost.addTab(mTabHost
				.newTabSpec("family")
				.setIndicator("1")
				.setContent(new Intent(this, IndexActivity.class)));
		
		mTabHost.addTab(mTabHost
				.newTabSpec("tweet")
				.setIndicator("2")
				.setContent(new Intent(this, Guanai.class)));
		
		mTabHost.addTab(mTabHost
				.newTabSpec("service")
				.setIndicator("3")
				.setContent(new Intent(this, HealthService.class)));

		// The family tab is selected first.
		mTabHost.setCurrentTab(0);

		// 设置极光推送服务
		JPushInterface.init(getApplicationContext());
		// Push init and resume run on every creation of this activity.
		JPushInterface.resumePush(getApplicationContext());
		
		
		//设置广播接收动作
		IntentFilter filter=new IntentFilter();
		filter.addAction("jk.tortavia.com.cn.MOMENT");
		filter.addAction("jk.tortavia.com.cn.PROFILE");
		myRecever=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action is read from an int extra defaulting to 0, which matches no case, so
				// broadcasts without it do nothing.
				int action=intent.getIntExtra("action", 0);
				switch(action){
				// 上传成功
				case 131093:
					//首先取消之前的 Notification  
			        nfManager.cancelAll();
					
					//创建一个Notification
					Notification nf = new Notification(R.drawable.ic_launcher,"上传成功",System.currentTimeMillis());
					//设置LED闪光及默认声音、震动
					nf.flags |= Notification.FLAG_SHOW_LIGHTS;
					// DEFAULT_ALL turns on the default sound, vibration and lights, together with
					// the blue LED set below, which stays on for 5000 ms.
					nf.defaults = Notification.DEFAULT_ALL;
					//设置LED灯的颜色和闪光时长
					nf.ledARGB = Color.BLUE;
					nf.ledOnMS = 5000;
					//设置通知标题
					CharSequence contentTitle="Hi.茉莉";
					//设置通知内容
					CharSequence contentText="上传照片成功";
					//创建要执行的Intent
					Intent notificationIntent=new Intent(MainActivity.this,MainHost.class);
					// Tapping the notification opens MainHost; with request code 0 and flags 0,
					// success and failure build the same kind of PendingIntent.
					PendingIntent contentItent=PendingIntent.getActivity(MainActivity.this, 0, notificationIntent, 0);
					
					nf.setLatestEventInfo(MainActivity.this, contentTitle, contentText, contentItent);
					// Id 0 is shared with the failure notification, and cancelAll runs first, so
					// each new result replaces the previous one.
					nfManager.notify(0, nf);
					
					break;
				// 上传失败
				case 131094:
					
					//首先取消之前的 Notification  
			        nfManager.cancelAll();
			        
					// Built like the success notification, differing only in the ticker and
					// content text.
					Notification nf_fail = 
					new Notification(R.drawable.ic_launcher,"上传失败",System.currentTimeMillis());
					
					//设置LED闪光及默认声音、震动
					nf_fail.flags |= Notification.FLAG_SHOW_LIGHTS;
					nf_fail.defaults = Notification.DEFAULT_ALL;
					//设置LED灯的颜色和闪光时长
					nf_fail.ledARGB = Color.BLUE;
					nf_fail.ledOnMS = 5000;

					CharSequence Title="Hi.茉莉";
					//设置通知内容
					CharSequence Text="上传照片失败";
					Intent NotifyIntent=new Intent(MainActivity.this,MainHost.class);
					
					PendingIntent ItentFail=PendingIntent.getActivity(MainActivity.this, 0, NotifyIntent, 0);
					
					nf_fail.setLatestEventInfo(MainActivity.this, Title, Text, ItentFail);
					
					nfManager.notify(0, nf_fail);
					break;
				// 更新头像
				case 131080:
					// Reloads the user and the avatar image; unlike the local receiver, this path
					// leaves the name label unchanged.
					mUser = mAppContext.getLoginInfo();
					
					String url = mUser.getFace();
					if (!StringUtils.isEmpty(url)) {
						Log.i("", "url222:"+url);
						mBitmapManager.loadBitmap(url, mIvHeadpic);
						
					}
					break;
				}
					

			}
		};
		//注册广播
		registerReceiver(myRecever, filter);
		
		}
		
	/**
	 * Builds six menu entries, each a Doc holding an image resource, a label and a red flag that
	 * starts at 0 and that hasNewMsg toggles.
	 */
	private void initData(){
		
		Doc doc1 = new Doc();
		doc1.putI("img", R.drawable.my_family);
		doc1.put("name", "我的家人　");
		doc1.putI("red", 0);
		marData.add(doc1);
		
		Doc doc2 = new Doc();
		doc2.putI("img", R.drawable.binding_equipment);
		doc2.put("name", "绑定设备　");
		doc2.putI("red", 0);
		marData.add(doc2);
		
		Doc doc4 = new Doc();
		doc4.putI("img", R.drawable.my_center);
		doc4.put("name", "个人中心　");
		doc4.putI("red", 0);
		marData.add(doc4);
		
		Doc doc5 = new Doc();
		doc5.putI("img", R.drawable.invite_friends);
		doc5.put("name", "邀请好友　");
		doc5.putI("red", 0);
		marData.add(doc5);
		
		Doc doc6 = new Doc();
		doc6.putI("img", R.drawable.message_center);
		doc6.put("name", "我的消息　");
		doc6.putI("red", 0);
		marData.add(doc6);
		
		Doc doc7 = new Doc();
		doc7.putI("img", R.drawable.about_app);
		doc7.put("name", "关于Hi.茉莉");
		doc7.putI("red", 0);
		marData.add(doc7);
		
		mSlidingMenuAdapter = 
				new SlidingMenuAdapter(this, marData, R.layout.main_menu_list_item);
		mListView.setAdapter(mSlidingMenuAdapter);
		
	}
	
	/**
	 * Sets the red flag of entry 4, the messages item, to 1 or 0 and redraws the list; initData
	 * must have run, so that the list has at least five entries.
	 */
	public void hasNewMsg(boolean has) {
		Doc doc = marData.get(4);
		doc.putI("red", has?1:0);
		mSlidingMenuAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 处理物理按键事件
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Every back-key event ends up returning true, so super never sees it; all other keys go
		// through the default dispatch.
		boolean ret = true;
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
		{
			// Both views come from the IndexActivity instance that AppManager tracks, the first
			// tab's content.
			LinearLayout linearLayout= ((IndexActivity)(AppManager.getAppManager().getActivity(IndexActivity.class))).getLinearLayout();  
			TextView textView=((IndexActivity)(AppManager.getAppManager().getActivity(IndexActivity.class))).getTextView();
			// The back key is handled in this order: close an open menu, else hide IndexActivity's
			// two views if either is visible, else count it as an exit press.
			if(mSlidingMenu.isMenuShowing())
			{
				mSlidingMenu.showContent();
			}
			else
			{
				if(!(linearLayout.getVisibility()==View.VISIBLE)&&!(textView.getVisibility()==View.VISIBLE))
				{
					// Only the first down event counts, so key-up and auto-repeat events do not
					// advance the two-press exit; when the public static mNeedBackKey is true this
					// step is skipped.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getRepeatCount() == 0
							&& !mNeedBackKey) {
						// Example: a first press at t=0 shows a toast and sets mExit; a second
						// press before t=1000 ms calls AppExit; after that the handler has cleared
						// mExit and the cycle starts over.
						if (mExit) 
							AppManager.getAppManager().AppExit(this);
						else {
							Util.toastS(getApplicationContext(), "再按一次 退出程序");
							mExit = true;
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {

									mExit = false;
								}
							}, 1000);
						}
						return true;
					}
				}
				else
				{
					// linearLayout becomes INVISIBLE, keeping its space, while textView becomes
					// GONE.
					linearLayout.setVisibility(View.INVISIBLE);
					textView.setVisibility(View.GONE);
				}
			}
		}
		else{
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts and the unchecked one's callback is ignored, so each
		// switch changes the tab once.
		if(isChecked)
			switch (buttonView.getId()) {
			case R.id.mainhost_rb_family:
				mTabHost.setCurrentTabByTag("family");
				break;
			case R.id.mainhost_rb_tweet:
				mTabHost.setCurrentTabByTag("tweet");
				break;
			case R.id.mainhost_rb_service:
				mTabHost.setCurrentTabByTag("service");
				break;
			}
	}
	
	/**
	 * setting and exitApp take a View, the signature Android uses for onClick handlers declared in
	 * layout XML.
	 */
	public void setting(View view){
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}
	
	public void exitApp(View view){
		new AlertDialog.Builder(
				this).setTitle("退出")
				.setMessage("退出帐号无法了解家人状况")
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// 关闭程序
						mAppContext.Logout();// 注销
						mAppContext.cleanLoginInfo();// 清除登录信息
						mAppContext.cleanCookie();// 清除cookie
						mAppContext.clearAppCache();// 清除缓存
						mAppContext.clearSharedPreferences();// 清除登录信息
						// After the session data is cleared, the login screen is started, and then
						// AppManager.AppExit is called with this activity.
						startActivity(new Intent(MainActivity.this,UserLogin.class));
						AppManager.getAppManager().AppExit(MainActivity.this);// 退出程序
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
	
	
	/**
	 * 本地广播接收器，收到后刷新用户名和头像
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Runs on the profile-changed local broadcast and refreshes both the name and the
			// avatar from the reloaded user.
			mUser = mAppContext.getLoginInfo();
			mTvName.setText(mUser.getAccount());
			String url = mUser.getFace();
			if (!StringUtils.isEmpty(url)) {
				mBitmapManager.loadBitmap(url, mIvHeadpic);
			}
		}
	};
	
	/**
	 * Set in onStart and used again in onDestroy.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause, so the push library is told of each period this activity spends in
		// the foreground.
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Both receivers are unregistered before super.onDestroy; the global one was registered in
		// initView, the local one in onStart.
		unregisterReceiver(myRecever);
		localBroadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
	}
	
}
