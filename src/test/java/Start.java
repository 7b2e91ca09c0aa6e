/*
 * Drives the app as a single Robolectric test: it resolves what to start, starts it, lets queued
 * work run, replays taps and captures the result. The target is found in this order: an explicit
 * component, then the activity the intent resolves to, then the service. With neither, the class
 * becomes Object and the intent is sent as a broadcast. The helpers views, collect, text and
 * idName serve both the tap matching and the final text dump.
 */
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric with the stub server up. Starts the launcher activity,
 * or the activity, service or broadcast named by -Dstart=&lt;intent URI&gt;; lets the main looper
 * run for -Dwait seconds (default 5); taps the views named in -Dtap (texts or view id names,
 * comma-separated, e.g. cb_clear_alert,同意) and waits again; then saves the screen to
 * target/screens/&lt;name&gt;.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		stub.StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		String uri = System.getProperty("start");
		Intent intent = uri == null || uri.isEmpty()
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()) : Intent.parseUri(uri, 0);
		ComponentName component = intent.getComponent();
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (component == null && info != null)
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		// The service lookup runs even when an activity matched, but its result is used only while
		// component is still null, so activities win.
		info = app.getPackageManager().resolveService(intent, 0);
		if (component == null && info != null)
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		Class<?> type = component == null ? Object.class : Class.forName(component.getClassName());
		Activity activity = null;
		// setup takes an activity through create, start, resume and visible, so its views are laid
		// out before the first tap. A service instead gets create and then startCommand with flags
		// 0 and start id 1.
		if (Activity.class.isAssignableFrom(type))
			activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent.setComponent(component)).setup().get();
		else if (Service.class.isAssignableFrom(type))
			Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
		else
			app.sendBroadcast(intent);
		run();
		// Each non-empty name is matched against the views shown at that moment, so a tap that
		// opens a dialog lets the next name find views inside it. Only the first match is clicked,
		// ids of 0 or less are never looked up by name, and the looper runs again whether or not
		// anything matched.
		for (String tap : System.getProperty("tap", "").split(",")) {
			if (tap.isEmpty())
				continue;
			for (View view : views(activity))
				if (view.isShown() && (tap.equals(text(view)) || (view.getId() > 0 && tap.equals(idName(view))))) {
					System.out.println("tap " + tap);
					view.performClick();
					break;
				}
			run();
		}
		// A service or broadcast start has no window to capture, so the test ends after the taps.
		if (activity == null)
			return;
		View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so a window not yet laid out still gets a 1
		// by 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			// Centres the dialog over the activity; for example, a 1280 by 800 screen and a 600 by
			// 400 dialog shift the canvas by 340 and 200.
			canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		// Named by the activity's simple class name, so a later run on the same activity
		// overwrites the file.
		File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
		// Newlines become spaces so that each view's text prints on one line.
		for (View view : views(activity))
			if (view.isShown() && text(view) != null && !text(view).trim().isEmpty())
				System.out.println("  " + text(view).replace('\n', ' '));
	}

	/** Lets the main looper run for -Dwait seconds while the app's threads work. */
	private static void run() throws InterruptedException {
		// Integer.getInteger reads the wait property as a number, 5 when it is absent. For
		// example, 5 gives 5000 ms, about 50 rounds of idle plus a 100 ms sleep; the sleep lets
		// background threads post work for the next idle to run.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wait", 5);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/** The activity's views, then those of the dialog on top. */
	private static List<View> views(Activity activity) {
		// With no activity, only a showing dialog's views are collected.
		List<View> views = new ArrayList<View>();
		if (activity != null)
			collect(activity.getWindow().getDecorView(), views);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			collect(dialog.getWindow().getDecorView(), views);
		return views;
	}

	private static void collect(View view, List<View> views) {
		// Walks depth-first, parent before children, so the text dump follows the layout's
		// nesting.
		views.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), views);
	}

	private static String text(View view) {
		// Buttons and edit fields are TextViews too, so they match by their label.
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}

	private static String idName(View view) {
		try {
			// getResourceEntryName throws for an id that has no resource entry, such as a
			// generated one, and such a view then matches by text only.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return null;
		}
	}
}
