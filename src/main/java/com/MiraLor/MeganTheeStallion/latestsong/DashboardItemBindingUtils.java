/*
 * Shows one dashboard item: sets the title text and has Glide load the image resource into the
 * image view, showing a light grey ColorDrawable placeholder meanwhile and no fade.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.MiraLor.MeganTheeStallion.latestsong.databinding.DashboardItemBinding;
import com.bumptech.glide.Glide;

public class DashboardItemBindingUtils
			implements ItemBindingUtils {

	@Override
	public void bind(ViewDataBinding binding, String title, int imageResId) {
		// Any binding other than a DashboardItemBinding throws ClassCastException here.
		DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
		itemBinding.itemTitle.setText(title);
		Glide.with(itemBinding.itemImage.getContext())
				.load(imageResId)
				.placeholder(new ColorDrawable(Color.LTGRAY))
				.dontAnimate()
				.into(itemBinding.itemImage);
	}
}
