// Stand-in for AnimRefreshRecyclerView: vertical list layout for AnimRFRecyclerView.
package com.sch.rfview.manager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class AnimRFLinearLayoutManager extends LinearLayoutManager {
    public AnimRFLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
