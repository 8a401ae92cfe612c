package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import net.tortavia.app.ui.HistoryShuimianActivity;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MyFamilyHealthActivity;
import net.tortavia.app.ui.MyFamilySleepActivity;
import net.velsaro.app.bean.User;

/** Sleep and weight (issue M). */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SleepTest extends JobTest {

	/** MyFamilyHealthActivity as IndexActivity opens it for a member (goMyFamilyHealth), then its "睡眠管家" row. */
	private MyFamilySleepActivity openSleep(User user) {
		HashMap<String, String> member = new HashMap<String, String>();
		member.put("key_userid", "" + user.getUid());
		member.put("key_name", "我");
		member.put("key_headpic", "");
		member.put("key_time", "");
		IndexActivity.currentMember = member;
		Intent intent = new Intent(app, MyFamilyHealthActivity.class);
		intent.putExtra("key_userid", member.get("key_userid"));
		intent.putExtra("key_name", member.get("key_name"));
		intent.putExtra("key_headpic", member.get("key_headpic"));
		intent.putExtra("key_time", "");
		MyFamilyHealthActivity health = Robolectric.buildActivity(MyFamilyHealthActivity.class, intent).setup().get();
		ListView stewards = (ListView) health.findViewById(R.id.lv_steward);
		stewards.performItemClick(stewards.getAdapter().getView(3, null, stewards), 3, 3);
		Intent next = shadowOf(health).getNextStartedActivity();
		assertEquals(MyFamilySleepActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MyFamilySleepActivity.class, next).setup().get();
	}

	private static void pickTime(View field, int hour, int minute) {
		field.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	// J21: a night entered in the record tab (bedtime before midnight, so it ends the next day) is stored and shows
	// with its duration in the behaviour tab, the history list and its report.
	@Test
	public void nightEnteredShowsInBehaviourHistoryAndReport() throws Exception {
		User user = login("13800000031", "secret1");
		MyFamilySleepActivity sleep = openSleep(user);
		View root = sleep.getWindow().getDecorView();
		waitFor(() -> "--".equals(text(root, R.id.family_sports_tv_distance)));

		((RadioButton) sleep.findViewById(R.id.radio_tab3)).setChecked(true);
		waitFor(() -> root.findViewById(R.id.btn_save_data) != null);
		// without times the server refuses the night
		root.findViewById(R.id.btn_save_data).performClick();
		waitFor(() -> "请输入入睡和起床时间".equals(ShadowToast.getTextOfLatestToast()));

		pickTime(root.findViewById(R.id.sports_input_tv_date), 23, 30);
		pickTime(root.findViewById(R.id.sport_input_tv_time), 7, 0);
		assertEquals("23:30", text(root, R.id.sports_input_tv_date));
		assertEquals("07:00", text(root, R.id.sport_input_tv_time));
		root.findViewById(R.id.btn_save_data).performClick();
		waitFor(() -> "7.5".equals(text(root, R.id.family_sports_tv_distance)));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(true, ((RadioButton) sleep.findViewById(R.id.radio_tab1)).isChecked());
		assertEquals("23:30", text(root, R.id.textView4));
		assertEquals("07:00", text(root, R.id.textView6));
		assertEquals("睡眠质量高", text(root, R.id.textView1));

		((RadioButton) sleep.findViewById(R.id.radio_tab4)).setChecked(true);
		waitFor(() -> root.findViewById(R.id.tab4listviewRefresh) != null);
		ListView history = ((PullToRefreshListView) root.findViewById(R.id.tab4listviewRefresh)).getRefreshableView();
		waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
		View row = history.getAdapter().getView(0, null, history);
		Start.printText(row, " ");
		root.findViewById(R.id.btn_history).performClick();
		Intent report = shadowOf(sleep).getNextStartedActivity();
		assertEquals(HistoryShuimianActivity.class.getName(), report.getComponent().getClassName());
		HistoryShuimianActivity chart = Robolectric.buildActivity(HistoryShuimianActivity.class, report).setup().get();
		XYSeries hours = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chart, "dataset")).getSeriesAt(0);
		assertEquals(1, hours.getItemCount());
		assertEquals(8.0, hours.getY(0), 0.01);
		Start.screenshot(sleep, new java.io.File("target/sleep-history.png"));
	}
}
