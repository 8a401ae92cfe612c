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
 * The body water card of MyFamily. The app has no device for it and no water call on
 * the server, and the member data MyFamily holds has no water value, so the card shows its empty
 * ring and says there is no reading.
 */
public class FragmentShuifen extends Fragment {
	private Context context;
	private TextView tvTime, tvStatus;
	private DrawChart drawChart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = inflater.getContext();
		View v = inflater.inflate(R.layout.my_family_shuifen, null);
		tvTime = (TextView) v.findViewById(R.id.family_shuifen_tv_time);
		tvStatus = (TextView) v.findViewById(R.id.family_shuifen_tv_status);
		drawChart = (DrawChart) v.findViewById(R.id.family_shuifen_drawchart);
		Resources res = context.getResources();
		drawChart.setBkgndArcColor(res.getColor(R.color.light10));
		drawChart.setProgressColor(res.getColor(R.color.transparent));
		tvTime.setText("--");
		tvStatus.setText(R.string.shuifen_no_data);
		drawChart.setPos(0);
		return v;
	}
}
