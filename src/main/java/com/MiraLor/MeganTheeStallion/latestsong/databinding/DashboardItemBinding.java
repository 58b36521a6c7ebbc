/*
 * Binds the dashboard_item layout. The constructor maps the three views with ids into fields. A
 * dirty flag tells the framework whether a rebind is pending. Because there are no variables,
 * executeBindings only clears that flag.
 */
package com.MiraLor.MeganTheeStallion.latestsong.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.MiraLor.MeganTheeStallion.latestsong.R;

/**
 * The binding of layout dashboard_item, written by hand as the data binding compiler would
 * generate it (the layout has no variables).
 */
public class DashboardItemBinding
			extends ViewDataBinding {

	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		// The values are the slots in the array mapBindings returns; the constructor reads slots 0
		// to 2, and the count passed there is 3.
		sViewsWithIds.put(R.id.itemRoot, 0);
		sViewsWithIds.put(R.id.itemImage, 1);
		sViewsWithIds.put(R.id.itemTitle, 2);
	}

	public final CardView itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;
	/**
	 * Nonzero until the first executeBindings, so hasPendingBindings starts out true.
	 */
	private long mDirtyFlags = -1;

	public DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root, 0);
		// 3 is the number of views with ids; the null means the layout has no includes.
		Object[] bindings = mapBindings(bindingComponent, root, 3, null, sViewsWithIds);
		this.itemRoot = (CardView) bindings[0];
		this.itemImage = (ImageView) bindings[1];
		this.itemTitle = (TextView) bindings[2];
		// Tags the root view so that DataBindingUtil can find this binding from it later.
		setRootTag(root);
		invalidateAll();
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return DataBindingUtil.inflate(inflater, R.layout.dashboard_item, root, attachToRoot);
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			// Marks a rebind as pending; requestRebind then schedules executeBindings.
			mDirtyFlags = 1;
		}
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			return mDirtyFlags != 0;
		}
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		// With no variables, no id is recognised.
		return false;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	protected void executeBindings() {
		synchronized (this) {
			// Clears the flag, so hasPendingBindings reports false until the next invalidateAll.
			mDirtyFlags = 0;
		}
	}
}
