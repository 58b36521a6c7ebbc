/*
 * Told which item view was tapped, together with its view holder.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.view.View;

public interface ItemClickListener {

	void onItemClick(View view, BindingViewHolder holder);
}
