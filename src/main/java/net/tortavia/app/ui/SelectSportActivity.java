/*
 * Lists nine sports as tappable rows, plus a back button. A tap on a row opens HealthSports with
 * the sport number 1 to 9 in the select extra and also posts message 1000 plus that number to the
 * static HealthSports.mHandler. The intent flags make an existing HealthSports in the task receive
 * the intent instead of a new copy being stacked on top. The back button only finishes this
 * screen.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jk.himoli.com.cn.R;

import net.velsaro.app.widget.HealthSports;

/**
 * 选择运动项目页面
 */
public class SelectSportActivity extends BaseActivity implements View.OnClickListener {
	//LinearLayout
	private LinearLayout ll_selectsport_walk,ll_selectsport_run,ll_selectsport_bike,ll_selectsport_stairs,ll_selectsport_swimming,ll_selectsport_mountain,
							ll_selectsport_pingpong,ll_selectsport_badminton,ll_selectsport_basketball;
	//ImageButton
	private ImageButton ib_selectsport_back;// 返回按钮
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initview looks up the rows by id.
		setContentView(R.layout.selectsport);
		init();
		initview();
		initdate();
	}

	private void initdate() {

	}


	private void initview() {
		//LinearLayout
		ll_selectsport_walk = (LinearLayout) findViewById(R.id.ll_selectsport_walk);
		ll_selectsport_run = (LinearLayout) findViewById(R.id.ll_selectsport_run);
		ll_selectsport_bike = (LinearLayout) findViewById(R.id.ll_selectsport_bike);
		ll_selectsport_stairs = (LinearLayout) findViewById(R.id.ll_selectsport_stairs);
		ll_selectsport_swimming = (LinearLayout) findViewById(R.id.ll_selectsport_swimming);
		ll_selectsport_mountain = (LinearLayout) findViewById(R.id.ll_selectsport_mountain);
		ll_selectsport_pingpong = (LinearLayout) findViewById(R.id.ll_selectsport_pingpong);
		ll_selectsport_badminton = (LinearLayout) findViewById(R.id.ll_selectsport_badminton);
		ll_selectsport_basketball = (LinearLayout) findViewById(R.id.ll_selectsport_basketball);
		//ImageButton
		ib_selectsport_back = (ImageButton) findViewById(R.id.ib_selectsport_back);// 返回按钮
		
		//监听
		//LinearLayout
		ll_selectsport_walk.setOnClickListener(this);
		ll_selectsport_run.setOnClickListener(this);
		ll_selectsport_bike.setOnClickListener(this);
		ll_selectsport_stairs.setOnClickListener(this);
		ll_selectsport_swimming.setOnClickListener(this);
		ll_selectsport_mountain.setOnClickListener(this);
		ll_selectsport_pingpong.setOnClickListener(this);
		ll_selectsport_badminton.setOnClickListener(this);
		ll_selectsport_basketball.setOnClickListener(this);
		// One listener, this activity, serves all ten views; onClick tells them apart by id.
		ib_selectsport_back.setOnClickListener(this);
	}

	/**
	 * 初始化
	 */
	private void init() {

	}

	@Override
	public void onClick(View v) {
		// Built on every tap; the back button path finishes without using it.
		Intent intent=new Intent(this,HealthSports.class);
		// Back to the HealthSports that opened this list, whose mHandler gets the choice below.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Each sport row sends the same number two ways: for example, basketball puts 9 in the
		// select extra and posts message 1009.
		switch (v.getId()) {
		case R.id.ib_selectsport_back:
			finish();
			break;
		case R.id.ll_selectsport_walk:
			intent.putExtra("select", 1);  //1步行2跑步3自行车4楼梯5游泳6登山7乓乓球8羽毛球9篮球
			startActivity(intent);
			// The handler message goes straight to the static mHandler, separate from the intent
			// that startActivity delivers.
			HealthSports.mHandler.sendEmptyMessage(1001);
			break;
		case R.id.ll_selectsport_run:
			intent.putExtra("select", 2);  //1步行2跑步3自行车4楼梯5游泳6登山7乓乓球8羽毛球9篮球
			startActivity(intent);
			HealthSports.mHandler.sendEmptyMessage(1002);
			break;
		case R.id.ll_selectsport_bike:
			intent.putExtra("select", 3);  //1步行2跑步3自行车4楼梯5游泳6登山7乓乓球8羽毛球9篮球
			startActivity(intent);
			HealthSports.mHandler.sendEmptyMessage(1003);
			break;
		case R.id.ll_selectsport_stairs:
			intent.putExtra("select", 4);  //1步行2跑步3自行车4楼梯5游泳6登山7乓乓球8羽毛球9篮球
			startActivity(intent);
			HealthSports.mHandler.sendEmptyMessage(1004);
			break;
		case R.id.ll_selectsport_swimming:
			intent.putExtra("select", 5);  //1步行2跑步3自行车4楼梯5游泳6登山7乓乓球8羽毛球9篮球
			startActivity(intent);
			HealthSports.mHandler.sendEmptyMessage(1005);
			break;
		case R.id.ll_selectsport_mountain:
			intent.putExtra("select", 6);  //1步行2跑步3自行车4楼梯5游泳6登山7乓乓球8羽毛球9篮球
			startActivity(intent);
			HealthSports.mHandler.sendEmptyMessage(1006);
			break;
		case R.id.ll_selectsport_pingpong:
			intent.putExtra("select", 7);  //1步行2跑步3自行车4楼梯5游泳6登山7乓乓球8羽毛球9篮球
			startActivity(intent);
			HealthSports.mHandler.sendEmptyMessage(1007);
			break;
		case R.id.ll_selectsport_badminton:
			intent.putExtra("select", 8);  //1步行2跑步3自行车4楼梯5游泳6登山7乓乓球8羽毛球9篮球
			startActivity(intent);
			HealthSports.mHandler.sendEmptyMessage(1008);
			break;
		case R.id.ll_selectsport_basketball:
			intent.putExtra("select", 9);  //1步行2跑步3自行车4楼梯5游泳6登山7乓乓球8羽毛球9篮球
			startActivity(intent);
			HealthSports.mHandler.sendEmptyMessage(1009);
			break;

		// Any other id is ignored.
		default:
			break;
		}
		
	}

}
