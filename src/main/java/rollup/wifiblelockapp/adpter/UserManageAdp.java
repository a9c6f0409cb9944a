/*
 * Pages through a fixed list of prepared views in a ViewPager. Each page's key object is the view
 * itself, so isViewFromObject is an identity check. A page is added to the container when it is
 * instantiated and removed when it is destroyed.
 */
package rollup.wifiblelockapp.adpter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import rollup.wifiblelockapp.utils.MyLog;

public class UserManageAdp extends PagerAdapter {

    private static final String TAG = "UserManageAdp";

    private List<View> viewList;


    public UserManageAdp(List<View> viewList) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        MyLog.e(TAG, "position = " + position);
        container.addView(viewList.get(position), 0);
        return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view instance that instantiateItem added for this position.
        container.removeView(viewList.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
