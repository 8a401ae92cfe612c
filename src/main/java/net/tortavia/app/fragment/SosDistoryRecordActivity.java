/*
 * Lists SOS records and plays their voice recordings. onAttach rejects a host that is not an
 * ActivityCallback. onCreateView inflates the layout, then initViews wires the back button,
 * creates the VoicePlayer and starts RecordLoader on a background thread. handleResponse turns a
 * successful JSON reply into records and only then installs the adapter and item listener;
 * otherwise the empty view stays. The player is released whenever the view is destroyed.
 */
package net.tortavia.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jk.himoli.com.cn.R;
import net.tortavia.app.AppContext;
import net.tortavia.app.adapter.RecordAdapter;
import net.tortavia.app.callback.ActivityCallback;
import net.tortavia.app.callback.RecordListener;
import net.tortavia.app.ui.model.RecordParser;
import net.tortavia.app.ui.util.VoicePlayer;
import net.tellatra.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class SosDistoryRecordActivity extends Fragment implements RecordListener, View.OnClickListener {
	Handler handler = null;
	private View rootView;
	private Activity activity;
	private ListView listView;
	private TextView emptyView;
	List records;
	ActivityCallback callbacks;
	private VoicePlayer voicePlayer;
	private RecordAdapter recordAdapter;
	private static String TMP_DIR_NAME = "sosVoiceTmp";
	private String voicePath = null;
	AppContext appContext;

	{
		// Runs for each instance before the constructor body; the trailing slash lets a file name
		// be appended directly.
		voicePath = Environment.getExternalStorageDirectory() + "/"
				+ TMP_DIR_NAME + "/";
		handler = new RecordHandler(this);
	}

	private void initPlayer() {
		voicePlayer = new VoicePlayer();
	}

	private void initViews(Bundle savedInstanceState) {

		listView = (ListView) rootView.findViewById(R.id.record_list);
		emptyView = (TextView) rootView.findViewById(R.id.empty_list);
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		initPlayer();
		loadRecords();
	}

	/**
	 * Changes views, so it must run on the UI thread. Only a reply with "type": true and a
	 * non-empty "sos" array that parses to at least one record hides the empty view; anything else
	 * leaves the screen unchanged.
	 */
	void handleResponse(JSONObject json) {
		if (json != null) {
			boolean isSuccess = json.optBoolean("type", false);
			if (isSuccess) {
				JSONArray array = json.optJSONArray("sos");
				if (array != null && array.length() > 0) {
					records = new RecordParser().parseList(array);

					if (records != null && records.size() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setOnItemClickListener(new RecordItemClickListener(this));
						recordAdapter = new RecordAdapter(activity, records,this);
						listView.setAdapter(recordAdapter);

					}
				}
			}
		}
	}

	private void loadRecords() {
		Thread loadThread = new Thread(new RecordLoader(this));
		loadThread.start();
	}

	@Override
	public void onPlayClick(View v, int position, int id) {
		switch (id) {
		case R.id.btn_voice:

			if (records != null) {
				RecordParser record = (RecordParser) records.get(position);
				if (record != null) {
					String path=record.getVoicePath();
					String[] temp=path.split("/");
					String filename=temp[temp.length-1];
					Util.d("DistoryRecordActivity", "=========> sosVoicePlayPath = "+ voicePath+filename);
					voicePlayer.setPath(path);
					voicePlayer.play();
				}
			}

			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time when the host lacks the callback interface.
		if (!(activity instanceof ActivityCallback)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		callbacks = (ActivityCallback) activity;
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:
			// Closes the whole host activity, not just this fragment.
			activity.finish();
			break;

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout root's own layout parameters are not applied; rootView
		// must be set before initViews searches it.
		rootView = inflater.inflate(R.layout.activity_sos_distory_record, null);
		activity = getActivity();
		appContext = (AppContext) activity.getApplication();
		initViews(savedInstanceState);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Null if the view was never created; a later onCreateView makes a new player through
		// initPlayer.
		if (voicePlayer != null) {
			voicePlayer.release();
		}
	}
}
