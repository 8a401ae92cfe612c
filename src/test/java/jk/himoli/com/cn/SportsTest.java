package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.SelectSportActivity;
import net.velsaro.app.bean.User;
import net.velsaro.app.widget.HealthSports;

/** Sports (issue L): the sport screen HealthSports with its input, list, wristband sync and history. */
public class SportsTest extends JobTest {

	/** Opens HealthSports as IndexActivity's sport tile does: the member in IndexActivity.currentMember. */
	private HealthSports openSports(User user) {
		IndexActivity.currentMember = new HashMap<String, String>();
		IndexActivity.currentMember.put("key_userid", "" + user.getUid());
		IndexActivity.currentMember.put("key_headpic", "");
		IndexActivity.currentMember.put("key_name", "我");
		IndexActivity.currentMember.put("key_time", "");
		HealthSports sports = Robolectric.buildActivity(HealthSports.class, new Intent(app, HealthSports.class)).setup().get();
		TextView date = (TextView) sports.findViewById(R.id.tv_sports_date);
		waitFor(() -> date.getText().length() > 0);
		return sports;
	}

	/** The rows of the day list (its header is the ring and curve). */
	private static int rows(HealthSports sports) {
		ListView list = ((PullToRefreshListView) sports.findViewById(R.id.tab2listviewRefresh)).getRefreshableView();
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	private static String rowItem(HealthSports sports, int i) {
		ListView list = ((PullToRefreshListView) sports.findViewById(R.id.tab2listviewRefresh)).getRefreshableView();
		View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		return ((TextView) row.findViewById(R.id.baogaoid)).getText().toString();
	}

	/** Chooses the sport in SelectSportActivity, which hands it back to the open HealthSports. */
	private void chooseSport(HealthSports sports, int id) {
		sports.findViewById(R.id.sport_input_ll_xm).performClick();
		Intent select = shadowOf(sports).getNextStartedActivity();
		assertEquals(SelectSportActivity.class.getName(), select.getComponent().getClassName());
		SelectSportActivity list = Robolectric.buildActivity(SelectSportActivity.class, select).setup().get();
		list.findViewById(id).performClick();
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(HealthSports.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		waitFor(() -> true);
	}

	// J19: a sport chosen in SelectSportActivity with a duration is saved and listed; deleting it removes it.
	@Test
	public void sportChosenWithDurationIsSavedListedAndDeleted() throws Exception {
		User user = login("13800000021", "secret1");
		HealthSports sports = openSports(user);
		assertEquals(0, rows(sports));

		chooseSport(sports, R.id.ll_selectsport_run);
		TextView item = (TextView) sports.findViewById(R.id.sport_input_tv_xm);
		assertEquals("跑步", item.getText().toString());
		assertEquals("00:30", ((TextView) sports.findViewById(R.id.sport_input_tv_cxtime)).getText().toString());
		sports.findViewById(R.id.btn_save_data).performClick();
		waitFor(() -> rows(sports) == 1);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("跑步", rowItem(sports, 0));

		// long press the row, confirm: the server removes it and the next refresh shows none
		ListView list = ((PullToRefreshListView) sports.findViewById(R.id.tab2listviewRefresh)).getRefreshableView();
		int pos = list.getHeaderViewsCount();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		((PullToRefreshListView) sports.findViewById(R.id.tab2listviewRefresh)).doPullRefreshing(true, 0);
		waitFor(() -> rows(sports) == 0);
	}

	// A sport saved with a duration of 00:00: the server refuses it, the screen shows its message and lists nothing.
	@Test
	public void sportWithoutDurationIsRefused() throws Exception {
		User user = login("13800000022", "secret1");
		HealthSports sports = openSports(user);
		chooseSport(sports, R.id.ll_selectsport_walk);
		sports.findViewById(R.id.sport_input_ll_cxtime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(0, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("00:00", ((TextView) sports.findViewById(R.id.sport_input_tv_cxtime)).getText().toString());
		sports.findViewById(R.id.btn_save_data).performClick();
		waitFor(() -> "请选择运动项目并输入运动时长".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(sports));
	}
}
