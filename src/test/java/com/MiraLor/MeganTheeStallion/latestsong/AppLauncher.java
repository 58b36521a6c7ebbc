/*
 * Starts the activity the manifest marks as the launcher under Robolectric. It then polls until
 * every visible item's image has replaced its placeholder, or ten seconds pass, before printing
 * the screen and drawing it to a PNG. Native graphics mode makes the drawing produce real pixels
 * rather than blank stubs.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GlideAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: runs the activity the manifest marks MAIN/LAUNCHER, prints what its screen
 * shows and saves it as target/screen.png.
 * mvn -B -o test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// This is null if no activity is marked as launcher, and the next line then fails with a
		// NullPointerException.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, postCreate, resume and visible, so the
		// list is laid out.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		RecyclerView list = activity.findViewById(R.id.list);
		// Each pass idles the main looper so that posted image results and layout run, then sleeps
		// 20 ms so background loads can progress. After ten seconds it stops regardless, and the
		// output may still show placeholders.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !imagesLoaded(list); ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		System.out.println("Screen: " + launcher.getName());
		System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows the RecyclerView has laid out are children, so entries off screen are not
			// printed.
			System.out.println("Entry " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.itemTitle)).getText());
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which under Maven is the module root;
		// FileOutputStream throws if target is missing.
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
		GlideAccess.tearDown();
	}

	/**
	 * A ColorDrawable means the light grey placeholder from DashboardItemBindingUtils still shows.
	 * The method answers true only when the list has at least one child and none of them shows it.
	 */
	private static boolean imagesLoaded(RecyclerView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((ImageView) list.getChildAt(i).findViewById(R.id.itemImage)).getDrawable() instanceof ColorDrawable) {
				return false;
			}
		}
		return list.getChildCount() > 0;
	}
}
