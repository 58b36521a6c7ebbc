package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

public final class ScreenUtils {

	private ScreenUtils() {
	}

	/** The theme the manifest gives the named activity (the application's theme if it has none). */
	public static Resources.Theme getActivityTheme(Context context, String className) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(getActivityThemeResId(context, className), true);
		return theme;
	}

	static int getActivityThemeResId(Context context, String className) {
		try {
			return context.getPackageManager()
					.getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return context.getApplicationInfo().theme;
		}
	}

	/** The resource a theme's attribute names, or 0. */
	public static int getAttributeResourceId(Resources.Theme theme, int attr) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** Columns are adjusted to the width on large screens and up. */
	public static boolean canAdjustColumns(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
