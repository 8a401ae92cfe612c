package net.velsaro.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jk.himoli.com.cn.R;

/**
 * The body temperature card of MyFamily. The app has no thermometer and no temperature call on
 * the server, and the member data MyFamily holds has no temperature, so the card shows its empty
 * ring and says there is no reading.
 */
public class FragmentTiwen extends Fragment {
	private Context context;
	private TextView tvTime, tvStatus;
	private DrawChart drawChart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = inflater.getContext();
		View v = inflater.inflate(R.layout.my_family_tiwen, null);
		tvTime = (TextView) v.findViewById(R.id.family_tiwen_tv_time);
		tvStatus = (TextView) v.findViewById(R.id.family_tiwen_tv_status);
		drawChart = (DrawChart) v.findViewById(R.id.family_tiwen_drawchart);
		Resources res = context.getResources();
		drawChart.setBkgndArcColor(res.getColor(R.color.light10));
		drawChart.setProgressColor(res.getColor(R.color.transparent));
		tvTime.setText("--");
		tvStatus.setText(R.string.tiwen_no_data);
		drawChart.setPos(0);
		return v;
	}
}
