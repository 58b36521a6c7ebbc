package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {

	private ActivityLauncher() {
	}

	/** Starts the screen with the given full class name. */
	public static void launch(Activity activity, String className) {
		activity.startActivity(new Intent().setClassName(activity, className));
	}
}
