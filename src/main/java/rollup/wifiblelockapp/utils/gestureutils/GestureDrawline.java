/*
 * Draws a 3x3 grid of circles and records a touch path through them as indices 0..8 in selected.
 * Touch down starts a gesture, moves add each circle the finger enters, and touch up turns the
 * path into a digit string that is compared or reported through GestureCallBack. After a result
 * the host calls clearDrawlineState, which locks input, keeps the path visible for the delay, then
 * clears it through clearRunnable. The failed flag colors the path until the next gesture or the
 * clear.
 */
package rollup.wifiblelockapp.utils.gestureutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势密码的圆点与连线，处理触摸。点的编号为 1..9（从左到右、从上到下），
 * 手势密码是依次经过的点的编号，例如 "12369"。
 */
public class GestureDrawline extends View {

    public interface GestureCallBack {
        /** 设置模式：输入完成 */
        void onGestureCodeInput(String inputCode);

        /** 验证模式：与保存的手势一致 */
        void checkedSuccess();

        /** 验证模式：与保存的手势不一致 */
        void checkedFail();
    }

    private static final int COLOR_NORMAL = Color.rgb(0xBB, 0xBB, 0xBB);
    private static final int COLOR_SELECTED = Color.rgb(0x2A, 0x82, 0xE4);
    private static final int COLOR_FAIL = Color.rgb(0xE5, 0x39, 0x35);

    private final boolean isVerify;
    private final String passWord;
    private final GestureCallBack callBack;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indices in visiting order with no duplicates, which select maintains, so no digit repeats in
     * the code string.
     */
    private final List<Integer> selected = new ArrayList<>();
    private final float[] centerX = new float[9];
    private final float[] centerY = new float[9];
    private float radius;
    private float touchX;
    private float touchY;
    private boolean drawing = false;
    private boolean failed = false;
    /** 正在延时清除，暂不接受输入 */
    private boolean locked = false;

    /**
     * Shared by the immediate and delayed clears; it is removed before each new post and on
     * detach, so at most one clear is pending.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            selected.clear();
            failed = false;
            locked = false;
            invalidate();
        }
    };

    public GestureDrawline(Context context, boolean isVerify, String passWord, GestureCallBack callBack) {
        super(context);
        this.isVerify = isVerify;
        this.passWord = passWord;
        this.callBack = callBack;
        circlePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each point sits at the middle of its third of the view. With w = h = 300, cellW is 100,
        // the centers are 50, 150 and 250, the radius is 28, the circle stroke is max(2, 2.33) =
        // 2.33 and the line stroke max(3, 4.67) = 4.67.
        float cellW = w / 3f;
        float cellH = h / 3f;
        for (int i = 0; i < 9; i++) {
            centerX[i] = cellW * (i % 3 + 0.5f);
            centerY[i] = cellH * (i / 3 + 0.5f);
        }
        radius = Math.min(cellW, cellH) * 0.28f;
        circlePaint.setStrokeWidth(Math.max(2f, radius / 12f));
        linePaint.setStrokeWidth(Math.max(3f, radius / 6f));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches during the lock are consumed but ignored, so the shown result stays until
        // clearRunnable runs.
        if (locked) {
            return true;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch throws away the previous path and any failure coloring.
                selected.clear();
                failed = false;
                drawing = true;
                select(hit(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                select(hit(touchX, touchY));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                // A cancel ends drawing without reporting, and a lift that hit no point reports
                // nothing.
                if (event.getAction() == MotionEvent.ACTION_UP && selected.size() > 0) {
                    finishInput();
                }
                break;
        }
        invalidate();
        return true;
    }

    private void finishInput() {
        StringBuilder sb = new StringBuilder();
        for (int index : selected) {
            // Index plus one gives the digits 1..9, so the path 0, 1, 2 becomes "123".
            sb.append(index + 1);
        }
        String code = sb.toString();
        // With no callback nothing is reported and the failure coloring is never set.
        if (callBack == null) {
            return;
        }
        // In verify mode a null saved password never equals the code, so every attempt then counts
        // as a failure.
        if (!isVerify) {
            callBack.onGestureCodeInput(code);
        } else if (code.equals(passWord)) {
            callBack.checkedSuccess();
        } else {
            failed = true;
            callBack.checkedFail();
        }
    }

    private int hit(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX[i];
            float dy = y - centerY[i];
            // Only touches inside a circle count; touches between circles return -1 and add
            // nothing.
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    private void select(int index) {
        if (index < 0 || selected.contains(index)) {
            return;
        }
        if (!selected.isEmpty()) {
            // 跨过中间的点时把中间点也算上（如 1 到 3 经过 2）
            int last = selected.get(selected.size() - 1);
            // Row and column sums are both even only when a point lies exactly halfway between the
            // two. For example, 0 to 2 gives r 0 and c 2, so the middle is 1; 0 to 8 gives r 2 and
            // c 2, so the middle is 4; 0 to 5 gives r 1, which is odd, so there is no middle.
            int r = last / 3 + index / 3;
            int c = last % 3 + index % 3;
            if (r % 2 == 0 && c % 2 == 0) {
                int middle = (r / 2) * 3 + c / 2;
                // A middle point visited earlier is not added again, keeping the list free of
                // duplicates.
                if (!selected.contains(middle)) {
                    selected.add(middle);
                }
            }
        }
        selected.add(index);
    }

    /** 保留当前轨迹 delayMs 毫秒后清除，期间不接受输入 */
    public void clearDrawlineState(long delayMs) {
        removeCallbacks(clearRunnable);
        drawing = false;
        // A zero or negative delay clears at once without locking input.
        if (delayMs <= 0) {
            clearRunnable.run();
        } else {
            locked = true;
            invalidate();
            postDelayed(clearRunnable, delayMs);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(clearRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int activeColor = failed ? COLOR_FAIL : COLOR_SELECTED;
        linePaint.setColor(activeColor);
        // Lines join consecutive points; while the finger is down, one more segment runs from the
        // last point to the finger.
        for (int i = 1; i < selected.size(); i++) {
            int a = selected.get(i - 1);
            int b = selected.get(i);
            canvas.drawLine(centerX[a], centerY[a], centerX[b], centerY[b], linePaint);
        }
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX[last], centerY[last], touchX, touchY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            circlePaint.setColor(on ? activeColor : COLOR_NORMAL);
            circlePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX[i], centerY[i], radius, circlePaint);
            if (on) {
                circlePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX[i], centerY[i], radius / 3f, circlePaint);
            }
        }
    }
}
