/*
 * Pages a ViewPager through a fixed list of views the caller builds beforehand. Each view is its
 * own page key: instantiateItem adds it and returns it, isViewFromObject compares by identity, and
 * destroyItem removes that same view.
 */
package rollup.wifiblelockapp.adpter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import rollup.wifiblelockapp.utils.MyLog;

public class LaunchPageAdp extends PagerAdapter {
	private static final String TAG = "LaunchPageAdp";
	private List<View> viewList = null;

	public LaunchPageAdp(List<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public int getCount() {
		// No null check here, so the list passed in must not be null.
		return viewList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		MyLog.e(TAG, "position = " + position);
		container.addView(viewList.get(position), 0);
		return viewList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(viewList.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
