package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import net.tortavia.app.ui.Guanai;
import net.tortavia.app.ui.GuanaiTaskDetail;
import net.tortavia.app.ui.MainHost;

/** Care: tasks, an abnormal reading, ranking and sharing, photo moments, happiness beans (J25–J29). */
public class CareTest extends JobTest {

	/** A tab of MainHost, started with the intent MainHost gives its tab (MainHost's tab "tweet" is Guanai). */
	private static <T extends Activity> T tab(Class<T> cls) {
		MainHost host = Robolectric.buildActivity(MainHost.class).get();
		return Robolectric.buildActivity(cls, new Intent(host, cls)).setup().get();
	}

	/** Row i of a list, drawn by its adapter. */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The first row of the list whose view shows text under id, or -1. */
	private static int find(ListView list, int id, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (text.equals(text(row(list, i), id))) {
				return i;
			}
		}
		return -1;
	}

	// J25: the care tab lists the care tasks; one is taken and then shows its progress, also in its detail page.
	@Test
	public void careTabListsTasksAndTakingOneShowsItTaken() throws Exception {
		login("13900000001", "pw0001");
		Guanai guanai = tab(Guanai.class);
		ListView list = ((PullToRefreshListView) guanai.findViewById(R.id.guanaiListView)).getRefreshableView();
		waitFor(() -> find(list, R.id.taskTitle, "每日关爱动态") >= 0);
		int i = find(list, R.id.taskTitle, "每日关爱动态");
		assertEquals("领取", text(row(list, i), R.id.tv_guanai_lingqu));

		row(list, i).findViewById(R.id.tv_guanai_lingqu).performClick();
		waitFor(() -> "0/1".equals(text(row(list, find(list, R.id.taskTitle, "每日关爱动态")), R.id.tv_guanai_lingqu)));

		list.performItemClick(row(list, i), i, i);
		Intent next = shadowOf(guanai).getNextStartedActivity();
		assertEquals(GuanaiTaskDetail.class.getName(), next.getComponent().getClassName());
		GuanaiTaskDetail detail = Robolectric.buildActivity(GuanaiTaskDetail.class, next).setup().get();
		waitFor(() -> "0/1".equals(text(detail.getWindow().getDecorView(), R.id.tv_guanai_lingqu)));
		assertEquals("每日关爱动态", text(detail.getWindow().getDecorView(), R.id.taskTitle));
		ListView parts = (ListView) detail.findViewById(R.id.lv_guanai_task);
		assertEquals(1, parts.getAdapter().getCount());
		assertEquals("发表一条关爱动态", text(row(parts, 0), R.id.tv_childTaskTitle));
		assertEquals("查看", text(row(parts, 0), R.id.tv_childTaskStatus));
		assertTrue(detail.findViewById(R.id.lv_guanai_task).isEnabled());
	}
}
