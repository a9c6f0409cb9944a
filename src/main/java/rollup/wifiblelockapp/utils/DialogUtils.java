/*
 * Builds the app's tip dialogs from two layouts. Every builder goes through create, which sets the
 * title and message, then wires buttons through setButton and optional check boxes through
 * setCheckBox. The multi-button variants start from get2ButtonDialog and then adjust its views.
 * Views are found by fixed IDs, so each layout used must contain the title, message and button
 * views, plus the divider, second message and check box wherever a builder touches them.
 */
package rollup.wifiblelockapp.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import rollup.wifiblelockapphjjd.R;

/**
 * 通用提示对话框。返回的对话框尚未显示，由调用者 show()。
 * 点击按钮先关闭对话框，再回调对应的监听（监听可为 null）。
 */
public class DialogUtils {

    /**
     * Button callback, run after the dialog has been dismissed.
     */
    public interface DialogButtonClickListener {
        void onClick();
    }

    /**
     * Receives the check box state on each user change, and also once up front from
     * get5ButtonErectDialog.
     */
    public interface DialogCheckBoxClickListener {
        void onClick(boolean checked);
    }

    /** 一个按钮 */
    public static Dialog get1ButtonDialog(Context context, String title, String msg, String btnText,
                                          DialogButtonClickListener listener) {
        Dialog dialog = create(context, R.layout.dialog_common, title, msg);
        // The single button is the right one, so the left button and its divider are hidden and
        // the right button stands alone.
        dialog.findViewById(R.id.dialog_btn_left).setVisibility(View.GONE);
        dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
        setButton(dialog, R.id.dialog_btn_right, btnText, listener);
        return dialog;
    }

    /** 两个按钮：左为否定（取消），右为肯定（确定） */
    public static Dialog get2ButtonDialog(Context context, String title, String msg, String leftText, String rightText,
                                          DialogButtonClickListener left, DialogButtonClickListener right) {
        Dialog dialog = create(context, R.layout.dialog_common, title, msg);
        setButton(dialog, R.id.dialog_btn_left, leftText, left);
        setButton(dialog, R.id.dialog_btn_right, rightText, right);
        return dialog;
    }

    /** 两个按钮，正文较长（可滚动，支持 HTML 和链接），用于隐私政策 */
    public static Dialog getButton2Dialog2(Context context, String title, String msg, String leftText, String rightText,
                                           DialogButtonClickListener left, DialogButtonClickListener right) {
        // Builds the normal two-button dialog first, then replaces its plain-text message with
        // parsed HTML.
        Dialog dialog = get2ButtonDialog(context, title, msg, leftText, rightText, left, right);
        TextView msgTv = (TextView) dialog.findViewById(R.id.dialog_msg);
        // Aligns the body text to the start edge in place of the layout's own gravity.
        msgTv.setGravity(android.view.Gravity.START);
        // HTML ignores plain newlines, so each one becomes a line break tag before parsing, and a
        // null message shows as empty text. Example: "A\nB" renders on two lines.
        msgTv.setText(msg == null ? "" : Html.fromHtml(msg.replace("\n", "<br/>")));
        // Makes links in the HTML respond to taps, and also lets the text view scroll its content.
        msgTv.setMovementMethod(LinkMovementMethod.getInstance());
        return dialog;
    }

    /** 两段正文、两个按钮 */
    public static Dialog get3ButtonDialog(Context context, String title, String msg1, String msg2, String leftText,
                                          String rightText, DialogButtonClickListener left, DialogButtonClickListener right) {
        Dialog dialog = get2ButtonDialog(context, title, msg1, leftText, rightText, left, right);
        TextView msg2Tv = (TextView) dialog.findViewById(R.id.dialog_msg2);
        // The second message is set and shown only when it is non-empty. Otherwise the view keeps
        // whatever visibility the layout gives it.
        if (!TextUtils.isEmpty(msg2)) {
            msg2Tv.setText(msg2);
            msg2Tv.setVisibility(View.VISIBLE);
        }
        return dialog;
    }

    /** 升级提示：“不再提示”复选框、取消、立即下载；强制升级时不显示取消和复选框 */
    public static Dialog get4ButtonDialog(Context context, String title, String msg, String checkboxText, String cancelText,
                                          String okText, boolean mandatory, DialogCheckBoxClickListener checkListener,
                                          DialogButtonClickListener cancel, DialogButtonClickListener ok) {
        // Cancel maps to the left button and OK to the right, as in get2ButtonDialog.
        Dialog dialog = get2ButtonDialog(context, title, msg, cancelText, okText, cancel, ok);
        // A mandatory update hides cancel and its divider and stops back presses and outside
        // touches from closing the dialog, so only OK closes it. The check box is never shown in
        // this case.
        if (mandatory) {
            dialog.findViewById(R.id.dialog_btn_left).setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
            dialog.setCancelable(false);
        } else {
            // When the update is not mandatory, the check box starts unchecked, and that initial
            // state is not reported to checkListener.
            setCheckBox(dialog, checkboxText, false, checkListener);
        }
        return dialog;
    }

    /** 安装提示：按钮竖排；文字按 确定、取消 的顺序，监听按 取消、确定 的顺序；复选框默认勾选 */
    public static Dialog get5ButtonErectDialog(Context context, String title, String msg, String okText, String cancelText,
                                               String checkboxText, DialogCheckBoxClickListener checkListener,
                                               DialogButtonClickListener cancel, DialogButtonClickListener ok) {
        // Uses the vertical layout. Despite the parameter order, OK goes to the button with the
        // right ID and cancel to the one with the left ID.
        Dialog dialog = create(context, R.layout.dialog_erect, title, msg);
        setButton(dialog, R.id.dialog_btn_right, okText, ok);
        setButton(dialog, R.id.dialog_btn_left, cancelText, cancel);
        setCheckBox(dialog, checkboxText, true, checkListener);
        // setCheckBox attaches its listener after setting the state, so the box never reports its
        // initial checked state itself. This call tells the caller that it starts as true.
        if (checkListener != null) {
            checkListener.onClick(true);
        }
        return dialog;
    }

    private static Dialog create(Context context, int layout, String title, String msg) {
        Dialog dialog = new Dialog(context, R.style.commonTipDialogStyle);
        dialog.setContentView(layout);
        TextView titleTv = (TextView) dialog.findViewById(R.id.dialog_title);
        // A null or empty title hides the title view altogether.
        if (TextUtils.isEmpty(title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(title);
        }
        ((TextView) dialog.findViewById(R.id.dialog_msg)).setText(msg);
        return dialog;
    }

    private static void setButton(final Dialog dialog, int id, String text, final DialogButtonClickListener listener) {
        TextView button = (TextView) dialog.findViewById(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so a listener that opens
                // another dialog or finishes the activity does so after this one is gone.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    /**
     * Shows the check box and attaches its listener last, so the setChecked call here does not
     * fire it.
     */
    private static void setCheckBox(Dialog dialog, String text, boolean checked, final DialogCheckBoxClickListener listener) {
        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.dialog_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setText(text);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onClick(isChecked);
                }
            }
        });
    }
}
