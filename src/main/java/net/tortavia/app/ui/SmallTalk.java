/*
 * Shows the signed-in user's post feed in a pull-to-refresh list, opens a post when its row is
 * tapped, and starts a photo post from the camera or the gallery. loadData fetches one page on a
 * worker thread and hands the JSON to the handler. The message code tells the handler whether the
 * page goes to the head (pull-down) or the tail (pull-up) of the adapter. The fields page,
 * pageCount and pageSize are shared by the refresh listener and the handler, and track pages
 * shown, pages reloaded and pages available. A broadcast receiver lets other screens force a
 * refresh or push one changed post, and onDestroy writes the merged list back to the page-1 cache
 * entry.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.SmallTalkListAdapter;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SmallTalk extends BaseActivity {

	private static final String					ARG_TWEETLIST		= "friendster";
	/**
	 * Formats the last-updated label; refreshTime is in seconds, so it is multiplied by 1000
	 * before formatting.
	 */
	private SimpleDateFormat					dateFormat			= new SimpleDateFormat( "MM-dd HH:mm" );
	private PullToRefreshListView				pullListView;
	private ListView							tweetListView;
	public Handler								handler;
	private long								refreshTime;
	private SmallTalkListAdapter				smallTalkListAdapter;
	private AppContext							app;
	/**
	 * Last successful pull-down response; only the 131081 branch assigns it, because the pull-up
	 * branch writes to a local of the same name, and onDestroy reuses it as the cache envelope.
	 */
	private JSONObject							jsonObject;
	/**
	 * pageSize is the server's page count; pageCount counts pages already reloaded during the
	 * current pull-down cycle.
	 */
	private int									pageSize, pageCount;
	private BroadcastReceiver					myRecever;
	/**
	 * Number of pages currently shown; raised before a pull-up request and lowered again if that
	 * request fails.
	 */
	private int									page;
	/**
	 * Target file for the camera shot; kept in the instance state so it survives if the activity
	 * is recreated while the camera app is open.
	 */
	private Uri									photoUri;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		if (null != savedInstanceState) photoUri = savedInstanceState.getParcelable( "photoUri" );
		app = (AppContext) getApplication();
		setContentView( R.layout.small_talk );
		handler = new Handler() {

			@Override
			public void handleMessage( Message msg ) {
				JSONObject jsonObject;
				switch (msg.what) {
					// 请求下拉刷新
					case 131073:
						// Resets the cycle so the reload starts again from page 1.
						pageCount = 0;
						loadData( 131081, true, 1 );
						break;
					// 下拉刷新结果
					case 131081:
						if (null != msg.obj) {
							SmallTalk.this.jsonObject = (JSONObject) msg.obj;
							// type is the success flag; a missing flag counts as failure.
							if (SmallTalk.this.jsonObject.optBoolean( "type", false )) {
								pageSize = SmallTalk.this.jsonObject.optInt( "pagesize", 1 );
								long refreshTime_now = (new Date().getTime());
								// refresh_time is in seconds, so now is divided by 1000; the
								// fallback equals the current time and so never passes the
								// one-hour check below.
								refreshTime = SmallTalk.this.jsonObject.optLong( "refresh_time", refreshTime_now / 1000 );
								// If the data is over 3600 s old, e.g. stamped 1000 s while now is
								// 4700 s, the current page is requested again when a network is
								// available.
								if (refreshTime_now / 1000 - refreshTime > 60 * 60) {
									if (app.isNetworkConnected()) loadData( 131081, true, page );
								}
								smallTalkListAdapter.addDataToHead( SmallTalk.this.jsonObject.optJSONArray( "artArr" ).toString() );
								pageCount++ ;
								// Reloads pages one after another until every shown page is back:
								// with page = 3, results raise pageCount to 1, 2, 3, requesting
								// pages 2 and 3 along the way, and only the third result calls
								// putTempToData.
								if (pageCount < page) {
									loadData( 131081, true, pageCount + 1 );
								} else smallTalkListAdapter.putTempToData();
								smallTalkListAdapter.notifyDataSetChanged();
								pullListView.setLastUpdatedLabel( dateFormat.format( new Date( refreshTime * 1000 ) ) );
								// Pull-up stays enabled only while more server pages remain, e.g.
								// page 2 of pageSize 5.
								if (page >= pageSize) pullListView.setPullLoadEnabled( false );
								else pullListView.setPullLoadEnabled( true );
							} else Util.toastS( SmallTalk.this, R.string.load_failed );
						} else Util.toastS( SmallTalk.this, R.string.load_failed );
						// Runs on success and on failure alike, so the pull-down indicator always
						// stops.
						pullListView.onPullDownRefreshComplete();
						break;
					// 上拉加载结果
					case 131107:
						if (null != msg.obj) {
							// Writes the handler's local variable, so the field used by onDestroy
							// keeps the pull-down response.
							jsonObject = (JSONObject) msg.obj;
							if (jsonObject.optBoolean( "type", false )) {
								pageSize = jsonObject.optInt( "pagesize", 1 );
								long refreshTime_now = (new Date().getTime());
								refreshTime = jsonObject.optLong( "refresh_time", refreshTime_now );
								if (refreshTime_now / 1000 - refreshTime > 60 * 60) {
									if (app.isNetworkConnected()) loadData( 131107, true, page );
								}
								smallTalkListAdapter.addData( jsonObject.optJSONArray( "artArr" ).toString() );
								smallTalkListAdapter.notifyDataSetChanged();
								if (page >= pageSize) pullListView.setPullLoadEnabled( false );
								else pullListView.setPullLoadEnabled( true );
							} else {
								// Undoes the page++ from onPullUpToRefresh, so the next pull-up
								// asks for the same page again.
								page-- ;
								Util.toastS( SmallTalk.this, R.string.load_failed );
							}
						} else {
							page-- ;
							Util.toastS( SmallTalk.this, R.string.load_failed );
						}
						pullListView.onPullUpRefreshComplete();
						break;
				}
				super.handleMessage( msg );
			}
		};

		pullListView = (PullToRefreshListView) findViewById( R.id.talk_pulllistview );
		pullListView.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh( PullToRefreshBase<ListView> refreshView ) {
				// 下拉刷新操作
				pageCount = 0;
				loadData( 131081, true, 1 );
			}

			@Override
			public void onPullUpToRefresh( PullToRefreshBase<ListView> refreshView ) {
				// 上拉加载操作
				page++ ;
				loadData( 131107, true, page );
			}
		} );
		tweetListView = pullListView.getRefreshableView();
		pageCount = 0;
		// Starts with an empty JSON array; rows arrive through the handler.
		smallTalkListAdapter = new SmallTalkListAdapter( this, "[]" );
		tweetListView.setAdapter( smallTalkListAdapter );
		tweetListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// Rows carry their post JSON as a String tag; rows without a tag are ignored.
				if (null != view.getTag()) {
					Intent intent = new Intent( SmallTalk.this, SmallTaklDetails.class );
					intent.putExtra( "tweet", (String) view.getTag() );
					startActivity( intent );
				}
			}
		} );
		tweetListView.setSelector( R.color.transparent );
		tweetListView.setDividerHeight( 0 );
		tweetListView.setScrollingCacheEnabled( false );
		pageCount = 0;
		pageSize = 1;
		page = 1;
		// The first load passes isRefresh false and page 1, matching the key that onDestroy
		// writes.
		loadData( 131081, false, page );

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "jk.tortavia.com.cn.MOMENT" );
		myRecever = new BroadcastReceiver() {

			@Override
			public void onReceive( Context context, Intent intent ) {
				// Codes 131082 and 131093 trigger a visible pull-down refresh; 131083 and 131084
				// merge one post sent as JSON in the "tweet" extra, redrawing only when putObject
				// returns true.
				switch (intent.getIntExtra( "action", 0 )) {
					case 131082:
						if (null != pullListView) pullListView.doPullRefreshing( true, 0 );
						break;
					case 131083:
						if (null != smallTalkListAdapter) {
							try {
								JSONObject jsonObject = new JSONObject( intent.getStringExtra( "tweet" ) );
								if (smallTalkListAdapter.putObject( jsonObject )) smallTalkListAdapter.notifyDataSetChanged();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					case 131084:
						if (null != smallTalkListAdapter) {
							try {
								JSONObject jsonObject = new JSONObject( intent.getStringExtra( "tweet" ) );
								if (smallTalkListAdapter.putObject( jsonObject )) smallTalkListAdapter.notifyDataSetChanged();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					case 131093:
						if (null != pullListView) pullListView.doPullRefreshing( true, 0 );
						break;
				}
			}
		};
		// Registered here and unregistered in onDestroy, so the receiver lives as long as this
		// activity.
		registerReceiver( myRecever, intentFilter );
	}

	/**
	 * Fetches one page on a new thread and posts the result to handler with action as the message
	 * code, so the handler knows whether to prepend or append it. The cache key is
	 * "getFriendSters" + uid + page, e.g. uid 42 and page 3 give getFriendSters423. When the
	 * request throws, msg.obj stays null and the handler shows a load-failed toast.
	 */
	public void loadData( final int action, final boolean isRefresh, final int page ) {
		new Thread( new Runnable() {

			public void run() {
				Message msg = null;
				Object object = null;
				msg = handler.obtainMessage( action );
				final String key = new StringBuffer( "getFriendSters" ).append( app.getLoginUid() ).append( page ).toString();
				HashMap<String, Object> params = new HashMap<String, Object>() {

					{
						put( "action", "getFriendSters" );
						put( "userid", app.getLoginUid() );
						put( "pages", page );
						put( "pic", "all" );
					}
				};
				try {
					object = app.getJSONObject( key, "http://api.example/action/json_201411/jigou.jsp", isRefresh, params );
				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.obj = object;
				handler.sendMessage( msg );
			}
		} ).start();
	}

	public void onClick( View v ) {
		switch (v.getId()) {
			case R.id.empty_ll_refresh:
				Util.toastS( this, "empty_ll_refresh" );
				break;
			case R.id.talk_ib_camera:
				String[] items = new String[] {
						getString( R.string.camera ), getString( R.string.media_library )
				};
				new AlertDialog.Builder( this ).setItems( items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch (which) {
							case 0: {
								Intent intent_camera = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
								if (Util.hasSdcard()) {
									SimpleDateFormat timeStampFormat = new SimpleDateFormat( "yyyyMMddHHmmss" );
									String filename = timeStampFormat.format( new java.util.Date() );
									filename = filename + ".jpg";
									// The shot goes to a JPEG in the external storage root, named
									// by the current time to the second in yyyyMMddHHmmss form.
									photoUri = Uri.fromFile( new File( Environment.getExternalStorageDirectory(), filename ) );
									intent_camera.putExtra( MediaStore.EXTRA_OUTPUT, photoUri );
									// Request code 1 marks a camera result and 0 a gallery pick in
									// onActivityResult.
									startActivityForResult( intent_camera, 1 );
								} else Util.toastS( SmallTalk.this, R.string.no_storage );
							}
								break;
							case 1: {
								final Intent intent_photo = new Intent( Intent.ACTION_GET_CONTENT );
								intent_photo.addCategory( Intent.CATEGORY_OPENABLE );
								intent_photo.setType( "image/*" );
								startActivityForResult( Intent.createChooser( intent_photo, "选择图片" ), 0 );
							}
								break;
						}
					}
				} ).show();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver( myRecever );
		super.onDestroy();
		try {
			// Replaces artArr of the last pull-down response with the adapter's full list and
			// saves it under the page-1 key that loadData builds; skipped if no pull-down response
			// was ever stored.
			if (null != smallTalkListAdapter && null != jsonObject) {
				jsonObject.put( "artArr", smallTalkListAdapter.getData() );
				final String key = new StringBuffer( "getFriendSters" ).append( app.getLoginUid() ).append( "1" ).toString();
				app.setDiskCache( key, jsonObject.toString() );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putParcelable( "photoUri", photoUri );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only RESULT_OK is handled; a cancelled pick or shot does nothing here.
		if (resultCode == Activity.RESULT_OK) switch (requestCode) {
			case 0:
				if (null != data) {
					Uri thisUri = data.getData();
					// Three resolvers are tried in turn until one gives a non-empty path; if all
					// fail, a toast is shown and no post screen opens.
					String theLarge = ImageUtils.getAbsolutePathFromNoStandardUri( thisUri );
					if (StringUtils.isEmpty( theLarge )) theLarge = ImageUtils.getAbsoluteImagePath( this, thisUri );
					if (StringUtils.isEmpty( theLarge )) theLarge = ImageUtils.getPath( this, thisUri );
					if (StringUtils.isEmpty( theLarge )) {
						Util.toastS( this, "获取数据失败!" );
						return;
					}
					Intent intent = new Intent( this, Talk.class );
					intent.putExtra( "path", theLarge );
					startActivity( intent );
				}
				break;
			case 1: {
				// The camera writes to photoUri instead of returning data, so the path comes from
				// the saved URI.
				String theLarge = photoUri.getPath();
				if (StringUtils.isEmpty( theLarge )) {
					Util.toastS( this, "获取数据失败!" );
					return;
				}
				Intent intent = new Intent( this, Talk.class );
				intent.putExtra( "path", theLarge );
				startActivity( intent );
			}
				break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
}
