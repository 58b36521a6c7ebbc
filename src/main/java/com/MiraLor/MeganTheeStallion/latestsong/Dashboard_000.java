/*
 * A dashboard activity that overrides the hooks of DashboardActivity with fixed layout, toolbar,
 * ad and analytics values, and launches the activity whose class name sits at the tapped position
 * in the activity_000_classes string array. A tap arrives through the holder overload of
 * onItemClick, which forwards the adapter position, item id and binding to the four-argument
 * overload. When transitions are on, that overload reads the target activity's app bar layout from
 * its theme and gives the tapped card's views transition names that carry the item id. After any
 * launch it resets the static NavigationState counters.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.MiraLor.MeganTheeStallion.latestsong.databinding.DashboardItemBinding;

/**
 * The dashboard
 */

public class Dashboard_000
			extends DashboardActivity
			implements ItemClickListener, ItemBindingProvider {

	/**
	 * Because this is true, isParentReachable short-circuits to false and never asks the style
	 * helper.
	 */
	private static final boolean ROOT_DASHBOARD = true;

	/**
	 * A static field, so the instance created by the first getItemBindingUtils call is shared by
	 * every instance of this activity.
	 */
	private static DashboardItemBindingUtils itemBindingUtils;

	private static final AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();


	private boolean showAdsFlag = true;
	private boolean adsEnabled = true;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP means that if a Dashboard_000 is already in the task, the activities
	 * above it are finished and it comes to the front, so no second copy is stacked on top.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Works depth first. It detaches the background drawable's callback on each view and recurses
	 * into the children before removeAllViews, so the loop indices stay valid while it walks the
	 * child list.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	protected DashboardAdapter createAdapter() {
		// This activity is passed as both of the first two arguments because it implements
		// ItemClickListener and ItemBindingProvider.
		return new DashboardAdapter(this, this, "16:9");
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	protected     int getBackgroundImageDrawableId() {
		return 0;
	}

	protected     boolean getBackgroundImageEnabled() {
		return false;
	}

	protected int getDecorationType() {
		return 1;
	}

	protected float getDecorationSize() {
		return 4;
	}

	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	protected int getLayoutColumns() {
		return 4;
	}

	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	protected int getLayoutMinSpans() {
		return 4;
	}

	protected float getLayoutMinSpanSize() {
		return 180;
	}

	protected float getLayoutMaxSpanSize() {
		return 0;
	}

	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	protected int getLayoutStyle() {
		return 0;
	}

	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	protected boolean isShareActionEnabled() {
		return true;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isHiddenActivity() {
		return false;
	}

	/**
	 * With ROOT_DASHBOARD true, the && stops at the first operand and this always returns false.
	 */
	protected boolean isParentReachable() {
		return !isRootDashboard() && activityHelper.hasStyle(this, "material");
	}

	protected boolean isRootDashboard() {
		return ROOT_DASHBOARD;
	}

	public DashboardItemBinding getBinding(ViewDataBinding binding) {
		// Class.cast throws ClassCastException for any other binding type and passes null through
		// unchanged.
		return DashboardItemBinding.class.cast(binding);
	}

	/**
	 * Reads the same array as getParentClassNamesArray, but through the context it is given rather
	 * than this activity's resources.
	 */
	public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	// Protected Methods
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	public ItemBindingUtils getItemBindingUtils() {
		// Created lazily on the first call; every later call returns that same object.
		if (itemBindingUtils == null) {
			itemBindingUtils = new DashboardItemBindingUtils();
		}
		return itemBindingUtils;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Public Methods
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
		String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

		// No position (-1, while the list is relaid out) and positions past the end of the
		// class-name array launch nothing and leave the navigation state untouched.
		if (position >= 0 && position < classNames.length) {
			if (transitionsEnabled) {
				// The app bar layout is resolved from the destination activity's theme, so the
				// transition setup matches the screen that is about to open.
				final int appBarResId = ScreenUtils.getAttributeResourceId(
						ScreenUtils.getActivityTheme(this, classNames[position]),
						R.attr.app_bar_layout
				);

				// Worked cases: collapsing_app_bar_no_image sets both flags,
				// collapsing_app_bar_with_image sets only collapsingFlag, and
				// standard_app_bar_no_image sets only noImageFlag.
				final boolean collapsingFlag = (appBarResId == R.layout.collapsing_app_bar_no_image || appBarResId == R.layout.collapsing_app_bar_with_image);
				final boolean noImageFlag = (appBarResId == R.layout.collapsing_app_bar_no_image || appBarResId == R.layout.standard_app_bar_no_image);

				final DashboardItemBinding itemBinding = DashboardItemBinding.class.cast(binding);

				final CardView cardView = itemBinding.itemRoot;
				if (cardView != null) {
					// The item id makes each name unique per card; for id 7 this gives
					// "item_root_7".
					ViewCompat.setTransitionName(cardView, "item_root_".concat(String.valueOf(id)));
				}
				final View imageView = itemBinding.itemImage;
				if (imageView != null) {
					ViewCompat.setTransitionName(imageView, "item_image_".concat(String.valueOf(id)));
				}
				final View statusBar = this.findViewById(android.R.id.statusBarBackground);
				final View navigationBar = this.findViewById(android.R.id.navigationBarBackground);
				// The pairs are built but not handed on; only the transition names on the views take effect
				final Pair<View, String>[] pairs = new Pair[8];
				// At most five of the eight slots are filled: image, title, status bar, navigation
				// bar and toolbar.
				int pairIndex = 0;


				if (imageView != null) {
					// The cast assumes itemImage is an ImageView. The image is paired with
					// "activity_image" only when its drawable is not a plain ColorDrawable and the
					// target app bar has an image; otherwise it is paired with "app_bar_layout".
					boolean useImageTransition = !(((ImageView) imageView).getDrawable() instanceof ColorDrawable) && !noImageFlag;

					pairs[pairIndex++] = Pair.create(
							imageView,
							useImageTransition ? "activity_image" : "app_bar_layout"
					);
				}
				final View textView = itemBinding.itemTitle;
				if (textView != null) {
					ViewCompat.setTransitionName(textView, "item_title_".concat(String.valueOf(id)));

					// Collapsing app bars get the "collapsing_toolbar" name and all others get
					// "toolbar".
					pairs[pairIndex++] = Pair.create(
							textView,
							collapsingFlag ? "collapsing_toolbar" : "toolbar"
					);
				}

				pairs[pairIndex++] = Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
				pairs[pairIndex++] = Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME);
				pairs[pairIndex++] = Pair.create(toolbar, "toolbar");

				ActivityLauncher.launch(
						this,
						classNames[position]
				);
			} else {
				ActivityLauncher.launch(this, classNames[position]);
			}

			// This reset runs only after a launch at a valid position, whether or not transitions
			// are on.
			NavigationState.pending = false;
			NavigationState.count = 0;
		}
	}

	public void onItemClick(View view, BindingViewHolder holder) {
		// getAdapterPosition can return -1 during a relayout, which the position guard in the
		// four-argument overload then ignores.
		onItemClick(
				view,
				holder.getAdapterPosition(),
				holder.getItemId(),
				holder.binding
		);
	}
}
