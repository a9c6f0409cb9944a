/*
 * Keeps the wait dialog's text in refreshingText until the layout exists. setMessage stores the
 * text, and once onCreate has inflated the view on first show, it also writes the text to the
 * TextView.
 */
package rollup.wifiblelockapp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import rollup.wifiblelockapphjjd.R;

/**
 * 等待对话框：转动的进度图标加一行文字。文字在 show() 之前或显示期间都可设置。
 */
public class ProgressDrawableAlertDialog extends AlertDialog {
    private CharSequence refreshingText = null;
    private TextView refreshingTv = null;

    public ProgressDrawableAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_drawable);
        refreshingTv = (TextView) findViewById(R.id.dialog_refreshing_tv);
        // Applies text that was set before show(); null leaves the view empty.
        refreshingTv.setText(refreshingText);
    }

    public void setRefreshingTv(String text) {
        setMessage(text);
    }

    @Override
    public void setMessage(CharSequence message) {
        refreshingText = message;
        if (refreshingTv != null) {
            refreshingTv.setText(message);
        }
    }
}
