/*
 * Runs a timed Bluetooth LE scan, lists each newly seen device once in a pull-to-refresh list, and
 * on confirmation saves the chosen device locally and posts it to a server on a background thread.
 * A scan can start from the button or a pull-down; when the adapter is off, either one asks the
 * system to enable Bluetooth instead. mnScanState drives the toggle: onBtnScan flips between
 * scanning and stopped, and a delayed runnable on mHandler ends any scan after SCAN_PERIOD. Scan
 * results are added to mDeviceList on the UI thread, where the adapter reads them, and the server
 * reply comes back to mHandler as a what=3 message.
 */
package net.tortavia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tellatra.util.Util;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.Result;
import net.velsaro.app.widget.LoadingDialog;

/**
 * Lists nearby BLE devices from a pull-down or button scan. Confirming a row stores its name and
 * address in the "BLE_Device" preferences, under keys built from the "redname" extra, and adds the
 * device to the account. It then finishes with result code 1 and the same pair as extras.
 */
public class ScanBleActivity extends Activity {
	/**
	 * Preferences file; keys inside are the redname with spaces removed plus a suffix, e.g.
	 * redname "A 1" gives "A1_history_BthName" and "A1_history_BthAddress".
	 */
	private String PREFS_NAME="BLE_Device";
	private LoadingDialog loading;
	private ListView tab2listview;
	private PullToRefreshListView tab2listviewRefresh;
	private ListView_shebei_Adapter tab2_adapter;
	private ImageButton bt_fanhui;
	/**
	 * Set when a row is tapped and read later by the confirm button, so they hold the device of
	 * the last tapped row.
	 */
	String mstrSelBLEAddress;
	String mstrSelBLEName;
	private AppContext app;
	private AppContext myApp;
	String TAG="ScanBleActivity";
	/**
	 * 0 before any scan, 1 while scanning, 2 after a scan was stopped by the timer or the button;
	 * scanStateChanged maps each value to the button label.
	 */
	int mnScanState=0;
	private Context context;
	private List<Doc> mDeviceList = new ArrayList<Doc>();
	private String mstrRedName="";
	/**
	 * Delay in milliseconds before the auto-stop runnable posted by scanLeDevice runs.
	 */
	private static final long SCAN_PERIOD = 10000; // 10 seconds
	private BluetoothAdapter mBluetoothAdapter;
	Handler mHandler;
	/**
	 * Kept so a manual stop can cancel the pending auto-stop; otherwise that timer would still
	 * fire and cut short a scan restarted within the remaining 10 seconds.
	 */
	private Runnable mStopScanRunnable;
	Button mBtnScan;
	/**
	 * Checked on every start, so returning to the screen with Bluetooth off prompts again, with
	 * the same request code 3 used by the scan paths.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!mBluetoothAdapter.isEnabled()) {
		    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableIntent, 3);
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanble);
		context=this;
        app = (AppContext) this.getApplication();
        init();
	}
	@SuppressLint("NewApi")
	public void onDestroy() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mHandler.removeCallbacksAndMessages(null);
		if (loading != null) {
			loading.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Must run after setContentView because it looks up views; it also sets mBluetoothAdapter and
	 * mHandler, which onStart and onDestroy rely on.
	 */
	@SuppressLint("NewApi") private void init(){
		mstrRedName=this.getIntent().getStringExtra("redname");//获取需要操作的红名单
		ClickEvent clickevent=new ClickEvent();
		mBtnScan=(Button)findViewById(R.id.btnScan);
		bt_fanhui=(ImageButton)findViewById(R.id.bt_fanhui);
		bt_fanhui.setOnClickListener(clickevent);
		mBtnScan.setOnClickListener(clickevent);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	    mBluetoothAdapter = bluetoothManager.getAdapter();
	    // Created in onCreate on the main thread, so handleMessage runs there. Every message ends
	    // the pull refresh and closes any loading dialog. what=3 is sent by putData with the
	    // server result in obj; a refusal or a failed request is shown to the user.
	    mHandler = new Handler() {
			public void handleMessage(Message msg) {
				tab2listviewRefresh.onPullDownRefreshComplete();
				if (loading != null) {
		        	loading.dismiss();
					loading.cancel();
		        }
					
				switch (msg.what) {
				case 3:
					if (msg.obj == null)
						Util.toastS(context, R.string.connection_error);
					else if (!((Result) msg.obj).OK())
						Util.toastS(context, ((Result) msg.obj).getMessage());
					break;
				}
			}
		};
		tab2listviewRefresh = (PullToRefreshListView) findViewById(R.id.shebeilist);
		tab2listviewRefresh.setPullLoadEnabled(false);
		tab2listviewRefresh.setScrollLoadEnabled(false);
		tab2listview=tab2listviewRefresh.getRefreshableView();
		tab2_adapter = new ListView_shebei_Adapter(context,
				mDeviceList, R.layout.listview_shebei_item);
		tab2listview.setAdapter(tab2_adapter);
		tab2listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The tapped row may be the name TextView itself or a layout containing it; either
				// way the Doc sits on the name view's tag, which getView sets.
				Doc post;
				if (view instanceof TextView)
					post = (Doc) view.getTag();
				else{
					TextView tv = (TextView)view.findViewById(R.id.name);
					post = (Doc)tv.getTag();
				}
				if (post != null) {
					mstrSelBLEName=post.get("name");
					mstrSelBLEAddress=post.get("address");
					String strMsg;
					// A device with no advertised name is offered by its address instead.
					if(mstrSelBLEName == null || mstrSelBLEName.isEmpty()){
						strMsg=String.format(
								"是否添加%s蓝牙设备到本帐号内",
								mstrSelBLEAddress);
					}else{
						strMsg=String.format(
								"是否添加%s蓝牙设备到本帐号内",
								mstrSelBLEName);
					}
					new AlertDialog.Builder(context).setTitle("添加蓝牙设备")
					.setMessage(strMsg)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saved with a synchronous commit before the server request starts, so the
					// pair is stored whatever that request returns.
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(removeAllSpace(mstrRedName)+"_history_BthName", mstrSelBLEName);
					editor.putString(removeAllSpace(mstrRedName)+"_history_BthAddress", mstrSelBLEAddress);
					editor.commit();
					putData(mstrSelBLEAddress, mstrSelBLEName);
					//setResult()方法里面有两个参数
					//第一个是返回状态码，一般成功返回RESULT_OK，失败返回RESULT_CANCELED，可以直接使用默认值，也可以自定义；
					//第二个参数是用来存放返回结果的，其实是一个Intent，一个经典的用法是将选中的一些事件发回给Intent，
					//回到最开始的页面之后可以在onActivityResult()这个方法中获得并作出相应的操作。
					//Intent.putExtra()将数据存入Intent中并由里外的Activity访问
					Intent intent = new Intent();//这段代码很简单，就是先构建一个Intent，然后将选择好的数据传入extras中并将它设置成返回值
					intent.putExtra("name", mstrSelBLEName);//将结果存入intent
					intent.putExtra("address", mstrSelBLEAddress);//将结果存入intent
 				    // Result code 1 is not RESULT_OK (-1), so the calling activity must check for
 				    // 1 to read these extras.
 				    setResult(1, intent);
					finish();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
				}
			}
		});
		tab2listviewRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				System.out.println("下拉");
				if (!mBluetoothAdapter.isEnabled()) {
				    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				    startActivityForResult(enableIntent, 3);
				}
				else{
					onBtnScan();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				System.out.println("上扬");
			}
		});
	}
	/**
	 * Only state 2 also closes the loading dialog and the pull indicator, because the auto-stop
	 * timer reaches this state without passing through onBtnScan.
	 */
	private void scanStateChanged()
	{
		if(mnScanState==0)
			mBtnScan.setText(getResources().getText(R.string.scanble_scan));
		if(mnScanState==1)
			mBtnScan.setText(getResources().getText(R.string.scanble_stopscan));
		if(mnScanState==2)
		{
			if (loading != null) {
	        	loading.dismiss();
				loading.cancel();
	        }
			tab2listviewRefresh.onPullDownRefreshComplete();
			mBtnScan.setText(getResources().getText(R.string.scanble_redscan));
				
		}
		
	}
	@SuppressLint("NewApi") private void onBtnScan()
	{
		// From idle or stopped, a new scan starts. From scanning, the scan stops and the state moves to 2.
		if(mnScanState==0||mnScanState==2)
		{
			// Clearing first means each scan lists only devices seen during that scan, since
			// isDeviceExist compares against this emptied list.
			mDeviceList.clear();  
			tab2_adapter.notifyDataSetChanged();
			Scaning();
			mnScanState=1;
			scanStateChanged();
			tab2listviewRefresh.onPullDownRefreshComplete();
			if (loading != null) {
	        	loading.dismiss();
				loading.cancel();
	        }
			return;
		}
		else if(mnScanState==1)
		{
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mHandler.removeCallbacks(mStopScanRunnable);
			mnScanState=2;
			scanStateChanged();
			tab2listviewRefresh.onPullDownRefreshComplete();
			if (loading != null) {
	        	loading.dismiss();
				loading.cancel();
	        }
		}
		return;
	}
	private void Scaning() {
		scanLeDevice(true);
	}
	/**
	 * The auto-stop is posted before startLeScan, and the runnable is stored in mStopScanRunnable
	 * so onBtnScan can cancel it. Scaning, which always passes true, is the only caller.
	 */
	@SuppressLint("NewApi") private void scanLeDevice(final boolean enable) {
		if (enable) {
			System.out.println("开始搜索");
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(mStopScanRunnable = new Runnable() {
				@SuppressLint("NewApi") 
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mnScanState=2;
					scanStateChanged();
				}
			}, SCAN_PERIOD);//先定义了什么时候被调用，下面才是具体做什么事

			mBluetoothAdapter.startLeScan(mLeScanCallback);//开始搜索 每发现一个设备会回调mLeScanCallback
		} else {
			System.out.println("停止搜索");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);//停止搜索
			mnScanState=2;
			scanStateChanged();
		}
	}
	
	/**
	 * View holder stored as the row's tag so recycled rows skip findViewById.
	 */
	static class ListItemView { // 自定义控件集合
		public TextView name;
		public TextView address;
	}
	/**
	 * Shows a loading dialog, then sends the request off the main thread. If getResult throws,
	 * msg.obj stays null and the handler shows a connection error; in both cases exactly one
	 * what=3 message is sent.
	 */
	@SuppressLint("ShowToast") private void putData(final String deviceID,final String name) {
		loading = new LoadingDialog(this);
		loading.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				
				@SuppressWarnings("serial")
				HashMap<String, Object> params=new HashMap<String, Object>(){

					{
						put("action","adddeveice");
						put("userid",app.getLoginUid());
						put("add_userid",app.getLoginUid());
						put("deveicetype", 4);
						put("deveiceid", deviceID);
						put("fam_name", name);
						put("access_token", "access_token");
					}
				};
				try {
					// The handler casts this return value to Result and shows its message when
					// OK() is false.
					msg.obj = app.getResult("http://service.example/action/json/deveice.jsp",params,null);
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loading != null) {
					        	loading.dismiss();
								loading.cancel();
					        }
							tab2listviewRefresh.onPullDownRefreshComplete();
						}
					});
					e.printStackTrace();
				}
				
				msg.what=3;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Wraps mDeviceList itself rather than a copy, so callers change that list and then call
	 * notifyDataSetChanged.
	 */
	public class ListView_shebei_Adapter extends BaseAdapter {
		private LayoutInflater listContainer; // 视图容器
		private int itemViewResource; // 自定义项视图源
		private String nowtext = "";
		private Context mContext;
		private List<Doc> listItems;
		public ListView_shebei_Adapter(Context c,
				List<Doc> data, int resource) {
			mContext = c;
			this.listContainer = LayoutInflater.from(c); // 创建视图容器并设置上下文
			this.itemViewResource = resource;
			listItems = data;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position index and getItemId returns 0 for every row; the click
			// handler reads the Doc from the view tag instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = null;
			if (convertView == null) {
				convertView = listContainer.inflate(itemViewResource, null); // 创建一个ConvertView
				listItemView = new ListItemView();
				listItemView.name = (TextView) convertView.findViewById(R.id.name);
				listItemView.address = (TextView) convertView.findViewById(R.id.address);	
				convertView.setTag(listItemView);
			} else {

				listItemView = (ListItemView) convertView.getTag();
			}
			// Every field is rebound on each call because a recycled convertView still shows the
			// previous row's name, address and tag.
			Doc doc = listItems.get(position);
			listItemView.name.setTag(doc);
			listItemView.address.setText(doc.get("address"));
			listItemView.name.setText(doc.get("name"));
			return convertView;
		}
	}
	/**
	 * Shared by the scan and back buttons; the scan button applies the same Bluetooth-enabled
	 * check as the pull-down.
	 */
	class ClickEvent implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if(v==mBtnScan)
			{
				if (!mBluetoothAdapter.isEnabled()) {
				    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				    startActivityForResult(enableIntent, 3);
				}
				else{
					onBtnScan();
				}
				
			}else if(v==bt_fanhui){
				finish();
			}
		}
	}
	// Device scan callback.
	@SuppressLint("NewApi") private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {//每搜索添加一个设备就会被调用一次
	            	String strName=device.getName();
	            	System.out.println("添加设备:"+strName);
	            	if(!isDeviceExist(device.getAddress())){
	                Doc map = new Doc();
	                
	                	// The name may be null; it is stored as is, and the confirmation prompt
	                	// then falls back to the address.
	                	map.put("name",device.getName());
	                	map.put("address",device.getAddress());
	                	
                    mDeviceList.add(map);
                    tab2_adapter.notifyDataSetChanged();
	                	}
	            }
	        });
	    }
	};
	/**
	 * Linear search of the stored addresses, so a device seen again during the same scan is not
	 * added twice.
	 */
	private boolean isDeviceExist(String strAddress)
	{
		int nSize=mDeviceList.size();
		for(int i=0;i<nSize;i++)
		{
			if(mDeviceList.get(i).get("address").equals(strAddress)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Removes only the space character, e.g. "Red List 1" becomes "RedList1"; tabs and other
	 * whitespace stay.
	 */
	public String removeAllSpace(String str) {
		String tmpstr=str.replace(" ","");
		return tmpstr;
	}
}
