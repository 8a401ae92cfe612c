/*
 * Checks the entry screen reached through Start.launch: the manifest's launcher must be AppAdPic
 * with a three-page picture pager, and its start button must open UserLogin while the picture
 * screen finishes itself.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.tortavia.app.AppAdPic;
import net.tortavia.app.ui.UserLogin;

/** The launcher from the manifest shows the start pictures and, with nobody logged in, leads to UserLogin. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsPicturesAndOpensLoginWhenNobodyIsLoggedIn() throws Exception {
		Activity start = Start.launch();
		assertTrue(start instanceof AppAdPic);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) start.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());

		start.findViewById(R.id.startbutton).performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), next.getComponent().getClassName());
		// isFinishing shows AppAdPic called finish(), so going back from the login screen does not
		// return to the pictures.
		assertTrue(start.isFinishing());
	}
}
