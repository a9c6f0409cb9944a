// Stand-in for AnimRefreshRecyclerView: a RecyclerView with pull-down refresh and a load-more footer.
// setRefresh(true) (or pulling down at the top) calls onRefresh; scrolling to the end calls onLoadMore
// and shows the footer until loadMoreComplate().
package com.sch.rfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AnimRFRecyclerView extends RecyclerView {
    public interface LoadDataListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int TYPE_FOOT = Integer.MIN_VALUE + 7;

    private LoadDataListener loadDataListener;
    private View footView;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    private final float pullDistance;
    private WrapAdapter wrapAdapter;

    public AnimRFRecyclerView(Context context) {
        this(context, null);
    }

    public AnimRFRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = 80 * context.getResources().getDisplayMetrics().density;
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (dy > 0 && !canScrollVertically(1)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            startLoadMore();
                        }
                    });
                }
            }
        });
    }

    public void setLoadDataListener(LoadDataListener listener) {
        loadDataListener = listener;
    }

    /** The view shown at the end of the list while more data loads. */
    public void addFootView(View view) {
        footView = view;
    }

    /** true starts a refresh (onRefresh is called); false only ends the refreshing state. */
    public void setRefresh(boolean refresh) {
        refreshing = refresh;
        if (refresh && loadDataListener != null) {
            loadDataListener.onRefresh();
        }
    }

    public void refreshComplate() {
        refreshing = false;
    }

    public void loadMoreComplate() {
        if (loadingMore) {
            loadingMore = false;
            if (wrapAdapter != null && footView != null) {
                wrapAdapter.notifyItemRemoved(wrapAdapter.inner.getItemCount());
            }
        }
    }

    /** Drops the footer and listener and ends any refresh or load (when the screen goes away). */
    public void animRemoveAllViews() {
        stopScroll();
        loadDataListener = null;
        refreshing = false;
        loadingMore = false;
        footView = null;
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    private void startLoadMore() {
        if (loadingMore || refreshing || loadDataListener == null) {
            return;
        }
        loadingMore = true;
        if (wrapAdapter != null && footView != null) {
            wrapAdapter.notifyItemInserted(wrapAdapter.inner.getItemCount());
        }
        loadDataListener.onLoadMore();
    }

    /**
     * Unlike the library's view, which animates a header image while the list is pulled and
     * refreshing, this stub draws no header: a pull from the top of more than 80 dp starts a
     * refresh only when the finger lifts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && loadDataListener != null
                && !canScrollVertically(-1) && e.getY() - downY > pullDistance) {
            setRefresh(true);
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (wrapAdapter != null) {
            wrapAdapter.release();
        }
        wrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layout;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return wrapAdapter != null && wrapAdapter.isFoot(position) ? grid.getSpanCount() : 1;
                }
            });
        }
        super.setLayoutManager(layout);
    }

    /** The app's adapter plus the footer item while loading more. */
    private class WrapAdapter extends Adapter<ViewHolder> {
        final Adapter inner;
        private final AdapterDataObserver observer = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(start, count);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                notifyItemRangeChanged(start, count, payload);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start, count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyItemMoved(from, to);
            }
        };

        WrapAdapter(Adapter inner) {
            this.inner = inner;
            setHasStableIds(inner.hasStableIds());
            inner.registerAdapterDataObserver(observer);
        }

        void release() {
            inner.unregisterAdapterDataObserver(observer);
        }

        boolean isFoot(int position) {
            return loadingMore && footView != null && position == inner.getItemCount();
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount() + (loadingMore && footView != null ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return isFoot(position) ? TYPE_FOOT : inner.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return isFoot(position) ? NO_ID : inner.getItemId(position);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOT) {
                if (footView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) footView.getParent()).removeView(footView);
                }
                return new ViewHolder(footView) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (!isFoot(position)) {
                inner.onBindViewHolder(holder, position);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (!isFoot(position)) {
                inner.onBindViewHolder(holder, position, payloads);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            if (holder.getItemViewType() != TYPE_FOOT) {
                inner.onViewRecycled(holder);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            if (holder.getItemViewType() != TYPE_FOOT) {
                inner.onViewAttachedToWindow(holder);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
            if (holder.getItemViewType() != TYPE_FOOT) {
                inner.onViewDetachedFromWindow(holder);
            }
        }
    }
}
