/*
 * Asks the package manager for the activity that answers a MAIN/LAUNCHER intent in this package,
 * builds it with that same intent and idles the main looper. It then prints the title and walks
 * the decor view depth first, one line per view, to standard output.
 */
package com.soltelor.lexikrydsord;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the manifest's MAIN/LAUNCHER activity under Robolectric and
 * prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws if the manifest declares no launcher activity.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started " + info.activityInfo.name + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private void print(View view, String indent) {
		// A view with no positive id prints no id; any other view prints its resource entry name.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String what = "";
		if (view instanceof TextView) what = " \"" + ((TextView) view).getText() + "\"";
		// An image view prints its drawable's intrinsic size, and only when it has a drawable.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			what = " image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight();
		}
		// Each line gives the class name, id, text or image size, then the laid-out width x
		// height; children are indented by two more spaces.
		System.out.println(indent + view.getClass().getSimpleName() + id + what + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
