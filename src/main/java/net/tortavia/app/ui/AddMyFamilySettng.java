/*
 * Shows the user's family members as a row of avatar tiles followed by one plus tile for adding a
 * member. Each onResume starts LoadDataRunnable on a new thread, and loadFamily rebuilds the row
 * from a JSON object holding "fs_id" and "familyArray", keeping items, familyObjects and
 * avatarViews in step by index. Each member tile gets a MemberClickListener built with its avatar
 * view and JSON. openMemberDetail marks that avatar as the only selected one and opens
 * AddServiceDetailActivity with the member's id, picture and relation.
 */
package net.tortavia.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.tortavia.app.AppContext;
import jk.himoli.com.cn.R;
import net.tortavia.app.ui.util.BodyMetrics;
import net.velsaro.app.common.BitmapManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMyFamilySettng extends BaseActivity implements View.OnClickListener {

	private LinearLayout listContainer;

	/**
	 * Holds one map per member, then a final entry for the plus tile. The render loop treats only
	 * the last index as the plus tile.
	 */
	private ArrayList items;

	private BitmapManager imageLoader;

	private int itemWidth;

	AppContext appContext;
	private String currentUserId;
	private ProgressDialog progressDialog;
	/**
	 * Holds the avatar views of the tiles now on screen, so openMemberDetail can deselect every
	 * other one.
	 */
	private ArrayList<TextView> avatarViews = new ArrayList<TextView>();
	private ArrayList familyObjects;
	private boolean firstLoad = true;
	int fsId;
	private void initViews() {
		imageLoader = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.little_default_avatar));
		appContext = (AppContext)getApplicationContext();
		listContainer = (LinearLayout) this
				.findViewById(R.id.addMyFmilySettingsListContainer);

		progressDialog = ProgressDialog.show(this, "", "玩命加载中...");

	}

	void openMemberDetail(TextView currentView, JSONObject obj) {
		for(TextView view:avatarViews){
			if(view != currentView){
				view.setSelected(false);
			}else{
				view.setSelected(true);
			}
		}
		Intent intent;
		intent = new Intent(this, AddServiceDetailActivity.class);
		try {
			// getString throws when a key is missing, so in that case the detail screen is not
			// opened at all.
			intent.putExtra("mem_userid", obj.getString("mem_userid"));
			intent.putExtra("mem_headpic", obj.getString("mem_headpic"));
			intent.putExtra("guanxi", obj.getString("guanxi"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	final void loadFamily(JSONObject json) {
		
		fsId = json.optInt("fs_id");

		JSONArray familyArray = json.optJSONArray("familyArray");
		
		items = new ArrayList();
		HashMap map = null;
		
		// E.g. two members give three entries: indices 0 and 1 for the members and 2 for the plus
		// tile, which reuses the last member's map with an extra empty key. With no members, only
		// the plus entry exists.
		if (familyArray != null && familyArray.length() > 0) {
			familyObjects = new ArrayList();
			for (int i = 0; i < familyArray.length(); i++) {
				
				JSONObject obj = familyArray.optJSONObject(i);

				map = new HashMap();
				map.put("mem_userid", currentUserId);
				map.put("fs_name", obj.optString("fs_name", ""));
				map.put("key_headpic", obj.optString("mem_headpic", ""));
				map.put("key_relation", obj.optString("guanxi", ""));
				familyObjects.add(obj);
				items.add(map);
			}
			
			// 为最后一个加上加号
			map.put("", "");
			items.add(map);
		} else {
			map = new HashMap();
			
			map.put("", "");
			items.add(map);
		}

		// Clearing both lists first keeps the repeated loads from each onResume from stacking
		// duplicate tiles.
		listContainer.removeAllViews();
		avatarViews.clear();

		for (int i = 0; i < items.size(); i++) {

			map = (HashMap) items.get(i);
			RelativeLayout itemLayout = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.list_item_myfamily, null);

			TextView txtWrapper = (TextView) itemLayout
					.findViewById(R.id.txtWrapper);
			txtWrapper.getLayoutParams().width = itemWidth;

			TextView txtAvatar = (TextView) itemLayout
					.findViewById(R.id.txtAvatar);
			// The list is cleared before each reload, so it holds only the current views. The check
			// only skips a view that is already present.
			if(!avatarViews.contains(txtAvatar)){
				avatarViews.add(txtAvatar);
			}
			ImageView imgAvatar = (ImageView) itemLayout.findViewById(R.id.avatar);
			TextView txtStatus = (TextView) itemLayout.findViewById(R.id.txtStatus);
			TextView txtName = (TextView) itemLayout.findViewById(R.id.txtAvatar);
			TextView txtRelation = (TextView) itemLayout.findViewById(R.id.txtRelation);
			
			txtStatus.setVisibility(View.GONE);

			if (i + 1 == items.size()) {
				// 最后一个加号

				imgAvatar.setImageResource(R.drawable.ico_add_user);
				txtName.setVisibility(View.INVISIBLE);
				txtStatus.setVisibility(View.GONE);
				itemLayout.setOnClickListener(new AddMemberClickListener(this));
			} else {

				imageLoader.loadBitmap(

						(String) map.get("key_headpic"), imgAvatar);

				setRelationText((String) map.get("key_relation"),
						txtRelation);

				final TextView currentView;
				currentView = txtAvatar;
				
				  // Members come first in items, so index i here matches the same index in
				  // familyObjects.
				  final JSONObject obj = (JSONObject)familyObjects.get(i);
				  itemLayout.setOnClickListener(new
				  MemberClickListener(this,currentView, obj));
				 
			}

			listContainer.addView(itemLayout);
			progressDialog.dismiss();
		}

	}

	private void loadData() {
		
			new Thread(new LoadDataRunnable(this)).start();

	}

	public void setRelationText(String relation_str, TextView relationTxt) {
	
		// The uid is compared as a decimal string, and a relation equal to it or to the login name
		// is shown as "我".
		if(!(String.valueOf(appContext.getLoginUid()).equals(relation_str) || appContext.getLoginInfo().getName().equals(relation_str))){
			// Short relations are padded to align: one character gets four leading spaces, two get
			// one, three show as they are. An empty string takes the two-character branch and
			// shows a single space. loadFamily passes relations through optString with a default
			// of "".
			if (relation_str.length() <=2) {
				if (relation_str.length()==1) {
					relationTxt.setText("    "+relation_str);
				} else {
					relationTxt.setText(" " + relation_str);
				}
	
			}else if (relation_str.length()==3) {
				relationTxt.setText(relation_str);
			}else if (!BodyMetrics.matches(relation_str)) {
				if (relation_str.length() <= 4) {
					relationTxt.setText(" " + relation_str.substring(0, 4));
				} else {
					relationTxt.setText(relation_str.substring(0, 4) + "..");
				}
	
			} else {
				relationTxt.setText(".." + relation_str.substring(2, 4));
			}
		} else {
			relationTxt.setText("   我");
		}
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_family);
		findViewById(R.id.back_home).setOnClickListener(this);
		initViews();
		

	}

	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the detail screen reloads the family.
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_home:
			this.finish();
			break;
		
		}

	}

	Handler handler = new FamilyHandler(this);
}
