package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * The base of the app's screens: puts the app bar layout that the screen's theme names
 * (attribute app_bar_layout) above the content and makes its toolbar the action bar.
 */
public class AndromoActivity
			extends AppCompatActivity {

	protected Toolbar toolbar;
	protected boolean transitionsEnabled;

	@Override
	public void setContentView(int layoutResID) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = getLayoutInflater();
		int appBarLayout = ScreenUtils.getAttributeResourceId(getTheme(), R.attr.app_bar_layout);
		if (appBarLayout != 0) {
			inflater.inflate(appBarLayout, root);
		}
		root.addView(inflater.inflate(layoutResID, root, false),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		super.setContentView(root);

		transitionsEnabled = getWindow().hasFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
	}

	public void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
		if (toolbar != null) {
			toolbar.setTitle(titleResId);
		}
	}

	public static class ActivityHelper {

		/**
		 * Whether the name of the theme the manifest gives this activity contains the style name,
		 * e.g. "material".
		 */
		public boolean hasStyle(Context context, String style) {
			int themeResId = ScreenUtils.getActivityThemeResId(context, context.getClass().getName());
			return themeResId != 0 && context.getResources().getResourceEntryName(themeResId)
					.toLowerCase(Locale.ROOT).contains(style.toLowerCase(Locale.ROOT));
		}
	}
}
