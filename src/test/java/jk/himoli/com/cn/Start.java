/*
 * Starts the backend replacement, resolves the launcher activity from the manifest through the
 * PackageManager, builds it with Robolectric and drains the main looper so the first screen has
 * settled. It then walks the visible view tree to print its texts and renders the decor view at a
 * fixed size into a PNG. launch() is static and free of the backend step, so other tests such as
 * StartTest reuse it to reach the real entry screen without naming its class.
 */
package jk.himoli.com.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * Starts the program the way Android would: the backend replacement, then the manifest's launcher activity.
 * Prints the text on the screen and writes a screenshot to target/start.png.
 * Run it by name: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The backend is started before launch(), so it is already running while the activity's
		// setup and the looper drains run.
		Backend.start();
		Activity activity = launch();
		System.out.println("Screen of " + activity.getClass().getName() + ":");
		printText(activity.getWindow().getDecorView(), "  ");
		File png = new File("target/start.png");
		screenshot(activity, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** Resolves the launcher activity from the manifest and starts it. */
	static Activity launch() throws Exception {
		// setPackage limits resolution to this app, so a launcher activity of another installed
		// package cannot be chosen.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The ResolveInfo gives both the explicit component set on the intent and the class name
		// loaded reflectively below.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// Class.forName returns Class<?>; the manifest's launcher entry is expected to name an
		// Activity subclass, hence the unchecked cast.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// setup() runs create, start and resume in order, so the returned activity is already in
		// the resumed state.
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		// Idle, sleep, idle: the first idle runs posted work, the pause gives background threads
		// time, and the second idle runs what they posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void printText(View v, String indent) {
		// A view that is not VISIBLE cuts off its whole subtree, so its children are never printed
		// even if they are themselves visible.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped; the indent never grows with depth, so the output is a flat list
		// in depth-first child order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printText(g.getChildAt(i), indent);
			}
		}
	}

	static void screenshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measuring with EXACTLY and laying out at 480 by 800 gives the tree a size first; without
		// this the decor view has no size and draws nothing.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// mkdirs creates the target folder when it is missing; its result is not checked.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
