/*
 * Hosts one GestureDrawline in a square whose side is the parent's width, capped by the height
 * when the height is constrained. In verify mode the constructor reads the saved gesture from
 * SpUtils and hands it to the drawline for comparison; in set mode the drawline gets null and only
 * reports what was drawn. Callers attach it with setParentView and reset the drawn path through
 * clearDrawlineState.
 */
package rollup.wifiblelockapp.utils.gestureutils;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import rollup.wifiblelockapp.utils.SpUtils;

/**
 * 手势密码区域：正方形，宽度占满父容器，内含 GestureDrawline。
 * 验证模式下与 SpUtils 中保存的手势密码比较。
 */
public class GestureContentView extends ViewGroup {
    private final GestureDrawline gestureDrawline;

    public GestureContentView(Context context, boolean isVerify, GestureDrawline.GestureCallBack callBack) {
        super(context);
        String passWord = isVerify ? SpUtils.getGesturePsd(context) : null;
        gestureDrawline = new GestureDrawline(context, isVerify, passWord, callBack);
        addView(gestureDrawline);
    }

    /** 放入容器（先清空容器） */
    public void setParentView(ViewGroup parent) {
        parent.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        parent.addView(this, params);
    }

    /** 保留轨迹 delayMs 毫秒后清除 */
    public void clearDrawlineState(long delayMs) {
        gestureDrawline.clearDrawlineState(delayMs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED height gives no usable size, so only the width decides the side. For
        // example, a width of 1080 with an at-most height of 900 gives a 900 square.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        gestureDrawline.measure(spec, spec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        gestureDrawline.layout(0, 0, r - l, b - t);
    }
}
