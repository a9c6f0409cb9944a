// Stand-in for AnimRefreshRecyclerView: grid layout for AnimRFRecyclerView (its footer spans every column).
package com.sch.rfview.manager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class AnimRFGridLayoutManager extends GridLayoutManager {
    public AnimRFGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
