/*
 * Checks the launcher screen under Robolectric: the manifest's launch intent opens Dashboard_000,
 * and its list shows one entry per title, each with an image loaded through Glide. Tapping an
 * entry starts the class named at that position, with or without shared-element transition names;
 * the column grid manager adapts its span to the list width; and detaching the list clears its
 * adapter. The arrays activity_000_classes and activity_000_titles are read as matching by index.
 * Glide state is torn down after each test so loading in one test does not carry into the next.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.MiraLor.MeganTheeStallion.latestsong.databinding.DashboardItemBinding;
import com.bumptech.glide.GlideAccess;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives decoded bitmaps real pixels, which the colour check below depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Entry i starts the activity class named at index i.
	 */
	private final String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);

	@After
	public void tearDown() {
		GlideAccess.tearDown();
	}

	@Test
	public void launcherListsTheEntriesWithTheirImages() throws Exception {
		Dashboard_000 dashboard = launchDashboard();
		RecyclerView list = dashboard.findViewById(R.id.list);
		String[] titles = app.getResources().getStringArray(R.array.activity_000_titles);

		assertEquals(app.getString(R.string.Dashboard_000_activity_title), ((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle());
		// Every entry must be laid out as a child at once, so all titles fit on screen in this
		// configuration.
		assertEquals(titles.length, list.getChildCount());
		Set<Integer> colours = new HashSet<>();
		for (int i = 0; i < titles.length; i++) {
			DashboardItemBinding item = itemAt(dashboard, i);
			assertEquals(titles[i], item.itemTitle.getText().toString());
			// Images load off the main thread; the loop idles the main looper every 20 ms until a
			// GlideBitmapDrawable is set, and fails after 10 s.
			for (long end = System.currentTimeMillis() + 10000; !(item.itemImage.getDrawable() instanceof GlideBitmapDrawable); Thread.sleep(20)) {
				assertTrue("image " + i + " not loaded", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Bitmap bitmap = ((GlideBitmapDrawable) item.itemImage.getDrawable()).getBitmap();
			// Samples the centre pixel of each entry's image.
			colours.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
		}
		// One distinct centre colour per entry shows that each row got its own image rather than a
		// repeated or placeholder one.
		assertEquals(titles.length, colours.size());
		// Glide 3 prefers RGB_565 unless GlideConfiguration, named in the manifest, asks otherwise.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, GlideAccess.decodeFormat(app));
	}

	@Test
	public void tappingAnEntryStartsItsScreenWithTransitionNames() {
		Dashboard_000 dashboard = launchDashboard();
		// Turns the transition path on directly for this test.
		dashboard.transitionsEnabled = true;
		// Seeded with non-default values so the asserts below show that the click resets both.
		NavigationState.pending = true;
		NavigationState.count = 2;
		DashboardItemBinding item = itemAt(dashboard, 1);

		item.getRoot().performClick();

		assertEquals(classes[1], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		// Transition names combine the view's role and its position, for example item_root_1 for
		// position 1.
		assertEquals("item_root_1", ViewCompat.getTransitionName(item.itemRoot));
		assertEquals("item_image_1", ViewCompat.getTransitionName(item.itemImage));
		assertEquals("item_title_1", ViewCompat.getTransitionName(item.itemTitle));
		assertFalse(NavigationState.pending);
		assertEquals(0, NavigationState.count);
	}

	@Test
	public void tapWithoutTransitionsNamesNothingAndAPositionPastTheEndStartsNothing() {
		Dashboard_000 dashboard = launchDashboard();
		// The flag is off by default in this configuration.
		assertFalse(dashboard.transitionsEnabled);
		DashboardItemBinding item = itemAt(dashboard, 2);

		item.getRoot().performClick();

		assertEquals(classes[2], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		// Without transitions, the views are left unnamed.
		assertNull(ViewCompat.getTransitionName(item.itemRoot));

		NavigationState.pending = true;
		// A position equal to classes.length is one past the last class, so nothing starts and
		// pending stays set, showing the guard returns before touching state.
		dashboard.onItemClick(item.getRoot(), classes.length, classes.length, item);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertTrue(NavigationState.pending);
	}

	/**
	 * Large-screen qualifiers put the manager on the path that scales columns by the list's width.
	 */
	@Test
	@Config(qualifiers = "w1080dp-h1920dp-xlarge-mdpi")
	public void spanCountFollowsTheListWidthOnLargeScreens() {
		// The example in ColumnGridLayoutManager: screen 1080, desired 3, view 2160 gives 6.
		assertEquals(6, spanCountOfList(2160, 3));
	}

	@Test
	public void spanCountStaysOnSmallScreens() {
		// On the default small screen the desired count of 3 is kept, even for a 2160 px list.
		assertEquals(3, spanCountOfList(2160, 3));
	}

	@Test
	public void detachingTheListDropsItsAdapter() {
		Dashboard_000 dashboard = launchDashboard();
		DetachingRecyclerView list = dashboard.findViewById(R.id.list);
		assertNotNull(list.getAdapter());

		((ViewGroup) list.getParent()).removeView(list);

		// Removing the list from its parent is enough to drop the adapter; no explicit
		// setAdapter(null) runs here.
		assertNull(list.getAdapter());
	}

	private Dashboard_000 launchDashboard() {
		// Going through the manifest also checks that Dashboard_000 is the launcher activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Dashboard_000.class.getName(), launch.getComponent().getClassName());
		// setup drives create, start, resume and visible, so the list is laid out before any
		// assertion runs.
		return Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
	}

	private static DashboardItemBinding itemAt(Dashboard_000 dashboard, int position) {
		RecyclerView list = dashboard.findViewById(R.id.list);
		// The holder is null for a position not laid out; the cast assumes the adapter's holders
		// are BindingViewHolder instances.
		return (DashboardItemBinding) ((BindingViewHolder) list.findViewHolderForAdapterPosition(position)).binding;
	}

	private static int spanCountOfList(int width, int desiredSpanCount) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, desiredSpanCount);
		list.setLayoutManager(layoutManager);
		FrameLayout frame = new FrameLayout(activity);
		// A fixed width in pixels and full height, inside a frame, so the list measures to exactly
		// the width given.
		frame.addView(list, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(frame);
		// Layout happens when the looper idles, so the span count is read only afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager.getSpanCount();
	}
}
