/*
 * Draws a battery icon inside the padding: a rounded outline, a small terminal on the right and a
 * fill whose width follows power. setPower clamps the level and redraws, and onMeasure asks for 26
 * by 13 dp by default. Levels from 0 to LOW_POWER use the low color for the outline, terminal and
 * fill; any other level draws a gray outline and terminal with the normal fill color.
 */
package rollup.wifiblelockapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 电池电量图：外框、正极和按电量比例填充的电芯；电量低时显示红色，-1（未知）时不填充。
 */
public class BatteryLevelView extends View {
    private static final int LOW_POWER = 20;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int power = -1;

    public BatteryLevelView(Context context) {
        this(context, null);
    }

    public BatteryLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /** 电量百分比 0..100，-1 表示未知 */
    public void setPower(int percent) {
        // Any negative value becomes -1 and anything above 100 becomes 100; 0 is kept, so it draws
        // the low colors with no fill.
        power = percent < 0 ? -1 : Math.min(percent, 100);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps these defaults unless the parent demands an exact size or allows less.
        setMeasuredDimension(resolveSize((int) (26 * density), widthMeasureSpec),
                resolveSize((int) (13 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // At 52 by 26 px with no padding: stroke 2.6, terminal 4.33 wide, body 47.67, fill inset
        // 5.2, inner width 37.27, so a level of 50 fills 18.63 px.
        float stroke = Math.max(1f, h / 10f);
        float capW = w / 12f;
        float bodyW = w - capW;
        int color = power >= 0 && power <= LOW_POWER ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x43, 0xA0, 0x47);
        int borderColor = power >= 0 && power <= LOW_POWER ? color : Color.GRAY;

        borderPaint.setStrokeWidth(stroke);
        borderPaint.setColor(borderColor);
        // Insetting by half the stroke keeps the whole outline inside the body.
        rect.set(left + stroke / 2, top + stroke / 2, left + bodyW - stroke / 2, top + h - stroke / 2);
        canvas.drawRoundRect(rect, stroke, stroke, borderPaint);

        fillPaint.setColor(borderColor);
        rect.set(left + bodyW, top + h / 3, left + w, top + h * 2 / 3);
        canvas.drawRect(rect, fillPaint);

        if (power > 0) {
            float gap = stroke * 2;
            float innerW = bodyW - gap * 2;
            fillPaint.setColor(color);
            rect.set(left + gap, top + gap, left + gap + innerW * power / 100f, top + h - gap);
            canvas.drawRect(rect, fillPaint);
        }
    }
}
