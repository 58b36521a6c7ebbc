package com.MiraLor.MeganTheeStallion.latestsong;

import android.databinding.ViewDataBinding;

/**
 * Shows one entry (its title and image) in an item binding.
 */
public interface ItemBindingUtils {

	void bind(ViewDataBinding binding, String title, int imageResId);
}
