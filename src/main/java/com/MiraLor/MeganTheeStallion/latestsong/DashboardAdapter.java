/*
 * Shows a fixed list of titled images in a RecyclerView. The constructor reads the titles and
 * image resource ids once from array resources and parses the aspect ratio. onCreateViewHolder
 * inflates each item, wires its click and keeps its image height in step with its width.
 * onBindViewHolder hands the entry at a position to whatever ItemBindingUtils the context
 * supplies.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.MiraLor.MeganTheeStallion.latestsong.databinding.DashboardItemBinding;

/**
 * One item per entry of activity_000_titles (image from activity_000_images), bound by the
 * ItemBindingProvider's ItemBindingUtils; the item id is its position.
 */
public class DashboardAdapter
			extends RecyclerView.Adapter<BindingViewHolder> {

	private final ItemBindingProvider itemBindingProvider;
	private final ItemClickListener itemClickListener;
	private final String[] titles;
	private final int[] imageResIds;
	private final int ratioWidth;
	private final int ratioHeight;

	public DashboardAdapter(Context context, ItemClickListener itemClickListener, String aspectRatio) {
		// The context must implement ItemBindingProvider, or this cast throws ClassCastException.
		this.itemBindingProvider = (ItemBindingProvider) context;
		this.itemClickListener = itemClickListener;
		this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
		TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
		// Sized by the titles so both arrays share indices; an entry that is not a resource reads
		// as 0.
		this.imageResIds = new int[titles.length];
		for (int i = 0; i < titles.length; i++) {
			imageResIds[i] = images.getResourceId(i, 0);
		}
		// The TypedArray is released here and must not be read afterwards.
		images.recycle();
		// Expects "W:H"; for example "16:9" gives ratioWidth 16 and ratioHeight 9.
		String[] ratio = aspectRatio.split(":");
		this.ratioWidth = Integer.parseInt(ratio[0]);
		this.ratioHeight = Integer.parseInt(ratio[1]);
		// Matches getItemId, which returns the position; the list never changes, so a position
		// always names the same entry.
		setHasStableIds(true);
	}

	@Override
	public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
		final BindingViewHolder holder = new BindingViewHolder(binding);
		// The holder is captured so the listener can learn which entry was tapped.
		binding.getRoot().setOnClickListener(view -> itemClickListener.onItemClick(view, holder));
		// The image is as high as the aspect ratio makes its width.
		binding.itemImage.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			// For example, a width of 320 px at 16:9 gives 320 * 9 / 16 = 180 px.
			int height = (right - left) * ratioHeight / ratioWidth;
			// Setting the height only when it differs stops the relayout from re-triggering this
			// listener endlessly.
			if (view.getLayoutParams().height != height) {
				view.getLayoutParams().height = height;
				// Posted, because the listener runs inside a layout pass.
				view.post(view::requestLayout);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(BindingViewHolder holder, int position) {
		itemBindingProvider.getItemBindingUtils().bind(holder.binding, titles[position], imageResIds[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return titles.length;
	}
}
