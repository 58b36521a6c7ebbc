package android.databinding;

import android.view.View;

import com.MiraLor.MeganTheeStallion.latestsong.R;
import com.MiraLor.MeganTheeStallion.latestsong.databinding.DashboardItemBinding;

/**
 * Stands in for the DataBinderMapper the data binding compiler generates for the app: it maps
 * the app's one binding layout, dashboard_item, to its binding. The layouts carry no binding
 * tags and no variables.
 */
class DataBinderMapper {

	static final int TARGET_MIN_SDK = 21;

	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
		if (layoutId == R.layout.dashboard_item) {
			return new DashboardItemBinding(bindingComponent, view);
		}
		return null;
	}

	ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
		return null;
	}

	int getLayoutId(String tag) {
		return 0;
	}

	String convertBrIdToString(int id) {
		return id == 0 ? "_all" : null;
	}
}
