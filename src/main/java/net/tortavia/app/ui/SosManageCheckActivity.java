package net.tortavia.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import jk.himoli.com.cn.R;
import net.tortavia.app.callback.ActivityCallback;
import net.tortavia.app.fragment.SosDistoryRecordActivity;
import net.tortavia.app.fragment.SosHealthPosition;
import net.tortavia.app.ui.model.RecordParser;
import net.velsaro.app.widget.BaseFragmentActivity;

/**
 * Activity with tabs, like CardiographManageCheck: the SOS alarm's position first, the list of
 * earlier alarms on the second tab. Opened with one alarm's fields in its intent, it shows that
 * alarm alone (entryType 1); otherwise the current member's alarms (entryType 0).
 */
public class SosManageCheckActivity extends BaseFragmentActivity implements ActivityCallback,
		RadioGroup.OnCheckedChangeListener {

	public static int entryType;
	private static final String[] SOS_KEYS = { "key_time", "sos_address", "sos_linkman",
			"sos_phone", "sos_mobile", "lat", "lng" };
	private RadioGroup tabGroup;
	SosHealthPosition positionFragment;
	SosDistoryRecordActivity historyFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		entryType = extras != null && extras.containsKey("key_time") ? 1 : 0;
		if (entryType == 1) {
			IndexActivity.sosInfo.clear();
			for (String key : SOS_KEYS)
				IndexActivity.sosInfo.put(key, extras.getString(key));
		}
		setContentView(R.layout.ecg_tab_check);
		if (IndexActivity.currentMember != null)
			((TextView) findViewById(R.id.text_header_name)).setText(IndexActivity.currentMember.get("key_name"));
		tabGroup = (RadioGroup) findViewById(R.id.tab_group);
		// One alarm has no list of earlier ones.
		tabGroup.setVisibility(entryType == 1 ? View.GONE : View.VISIBLE);
		tabGroup.setOnCheckedChangeListener(this);
		if (savedInstanceState != null) {
			positionFragment = (SosHealthPosition) getSupportFragmentManager().findFragmentByTag("position");
			historyFragment = (SosDistoryRecordActivity) getSupportFragmentManager().findFragmentByTag("history");
		}
		if (positionFragment == null) {
			positionFragment = new SosHealthPosition();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.tab_content_fragment, positionFragment, "position").commit();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		boolean history = checkedId == R.id.rb_ecg_history;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (historyFragment == null) {
			historyFragment = new SosDistoryRecordActivity();
			transaction.add(R.id.tab_content_fragment, historyFragment, "history");
		}
		transaction.hide(history ? positionFragment : historyFragment)
				.show(history ? historyFragment : positionFragment).commit();
	}

	/** An alarm chosen in the list shows on the position page. */
	@Override
	public void onItemSelected(RecordParser record) {
		tabGroup.check(R.id.rb_ecg_state);
		positionFragment.showSosItem(record);
	}

	public void back(View view) {
		finish();
	}
}
