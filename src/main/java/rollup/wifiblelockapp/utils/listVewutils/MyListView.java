/*
 * Adds pull-to-refresh and load-more to a ListView, keeping a header and a footer row hidden with
 * a negative top padding equal to their measured height. Dragging down while the first row is
 * visible moves the header in through the states DONE, PULL, RELEASE and REFRESHING, and a release
 * past the threshold calls onDownPullRefresh. When scrolling stops or flings with the last row
 * visible, the footer is shown and onLoadingMore is called. The listener must call hideHeaderView
 * or hideFooterView when its work ends, since nothing else resets REFRESHING or the loadingMore
 * flag.
 */
package rollup.wifiblelockapp.utils.listVewutils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import rollup.wifiblelockapphjjd.R;

/**
 * 带下拉刷新和上拉加载更多的 ListView
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {
    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private LinearLayout headerView;
    private ProgressBar headerProgress;
    private TextView headerTv;
    private LinearLayout footerView;
    private int headerHeight;
    private int footerHeight;
    private int state = STATE_DONE;
    private boolean loadingMore = false;
    /**
     * Y where the pull began, or -1 while the list is not at its top, which turns the pull off.
     */
    private float downY = -1;
    private OnRefreshListener listener = null;

    public MyListView(Context context) {
        this(context, null);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerProgress = new ProgressBar(context);
        headerTv = new TextView(context);
        headerView = createRow(context, headerProgress, headerTv);
        // Measured once with unspecified specs; a top padding of minus this height hides the row
        // exactly, and the same value is the pull threshold.
        headerHeight = measureHeight(headerView);
        headerView.setPadding(0, -headerHeight, 0, 0);
        // Added as not selectable, so the header and footer are not handled as list items.
        addHeaderView(headerView, null, false);

        TextView footerTv = new TextView(context);
        footerTv.setText(R.string.ptr_loading_more);
        footerView = createRow(context, new ProgressBar(context), footerTv);
        footerHeight = measureHeight(footerView);
        footerView.setPadding(0, -footerHeight, 0, 0);
        addFooterView(footerView, null, false);
        setOnScrollListener(this);
    }

    private static LinearLayout createRow(Context context, ProgressBar progressBar, TextView textView) {
        // The progress bar is 24 dp square, and the vertical padding and the gap before the text
        // are half of that, 12 dp.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        int pad = size / 2;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        LinearLayout inner = new LinearLayout(context);
        inner.setGravity(Gravity.CENTER);
        inner.setPadding(0, pad, 0, pad);
        inner.addView(progressBar, new LinearLayout.LayoutParams(size, size));
        textView.setPadding(pad, 0, 0, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        inner.addView(textView);
        row.addView(inner);
        return row;
    }

    private static int measureHeight(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** 刷新完成，收起头部 */
    public void hideHeaderView() {
        state = STATE_DONE;
        headerView.setPadding(0, -headerHeight, 0, 0);
    }

    /** 加载完成，收起底部 */
    public void hideFooterView() {
        loadingMore = false;
        footerView.setPadding(0, -footerHeight, 0, 0);
    }

    private void updateHeader() {
        headerProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
        headerTv.setText(state == STATE_REFRESHING ? R.string.ptr_refreshing
                : state == STATE_RELEASE ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture that starts away from the top can still begin a pull once the list
                // reaches its first row during the move.
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_REFRESHING) {
                    break;
                }
                if (downY < 0 && getFirstVisiblePosition() == 0) {
                    downY = ev.getY();
                }
                // The header moves half the finger's distance. With a 60 px header, a 200 px drag
                // gives dy 100 and top 40, so RELEASE; an 80 px drag gives dy 40 and top -20, so
                // PULL with the header partly shown.
                float dy = downY < 0 ? 0 : (ev.getY() - downY) / 2;
                if (dy > 0 && getFirstVisiblePosition() == 0) {
                    int top = (int) (dy - headerHeight);
                    state = top > 0 ? STATE_RELEASE : STATE_PULL;
                    updateHeader();
                    headerView.setPadding(0, top, 0, 0);
                    // Returning true keeps the list from scrolling while the header is being
                    // pulled.
                    return true;
                } else if (state != STATE_DONE) {
                    // Moving back above the start point, or away from the top, collapses the
                    // header and returns to DONE.
                    hideHeaderView();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                // Only a real lift in RELEASE starts a refresh; a cancel, or a lift in PULL,
                // collapses the header.
                if (state == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
                    state = STATE_REFRESHING;
                    updateHeader();
                    // Zero padding keeps the header fully shown until hideHeaderView.
                    headerView.setPadding(0, 0, 0, 0);
                    if (listener != null) {
                        listener.onDownPullRefresh();
                    }
                } else if (state == STATE_PULL || state == STATE_RELEASE) {
                    hideHeaderView();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // loadingMore blocks repeats until hideFooterView. getCount includes the header and
        // footer, so the last position is the footer row and the check passes once it is in view.
        if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
                && !loadingMore && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            loadingMore = true;
            footerView.setPadding(0, 0, 0, 0);
            // Scrolls to the footer so the loading row, now at full height, can be seen.
            setSelection(getCount() - 1);
            if (listener != null) {
                listener.onLoadingMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
