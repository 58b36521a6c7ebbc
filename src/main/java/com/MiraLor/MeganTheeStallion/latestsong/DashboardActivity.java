/*
 * Sets up a grid screen: onCreate lets the subclass set its layout, then gives the list view a
 * ColumnGridLayoutManager with getLayoutColumns() columns and the subclass's adapter.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * A screen listing its entries in a grid of getLayoutColumns() columns.
 */
public abstract class DashboardActivity
			extends AndromoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, or no list view would be found.
		setContentView();
		DetachingRecyclerView list = findViewById(R.id.list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
		list.setAdapter(createAdapter());
	}

	protected abstract void setContentView();

	protected abstract RecyclerView.Adapter<?> createAdapter();

	protected abstract int getLayoutColumns();

	public abstract String[] getParentClassNamesArray();
}
