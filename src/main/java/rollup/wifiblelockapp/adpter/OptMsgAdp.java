/*
 * Backs a list of operation messages, one row per OptMsgBean in the caller's list. getView reuses
 * a recycled row when one is given and finds its child views through a ViewHolder kept as the
 * row's tag, so findViewById runs only when a row is first inflated. Each bind sets the icon from
 * the entry's type, the top and time text from its content and time, and shows the user line only
 * when the entry has one.
 */
package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.OptMsgBean;
import rollup.wifiblelockapphjjd.R;

public class OptMsgAdp extends BaseAdapter {
    private Context context = null;
    private ArrayList<OptMsgBean> datas = null;

    public OptMsgAdp(Context context, ArrayList<OptMsgBean> datas) {
        this.context = context;
        // The list is stored by reference, not copied, so rows reflect whatever the caller's list
        // holds when they are bound.
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        if (datas != null) {
            return datas.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (datas != null) {
            return datas.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if (datas != null) {
            // The row index is the item id, so ids shift when entries are inserted or removed.
            return position;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_opt_msg, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = convertView.findViewById(R.id.view);
            viewHolder.topTv = convertView.findViewById(R.id.tv_top);
            viewHolder.bottomTv = convertView.findViewById(R.id.tv_bottom);
            viewHolder.timeTv = convertView.findViewById(R.id.tv_time);
            // Storing the holder as the tag lets the else branch get the same views back from a
            // recycled row.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Type 0x08 gets the lock icon and 0x09 shows no icon. Every other type gets the unlock
        // icon.
        switch (datas.get(position).type) {
            case 0x08:
                viewHolder.icon.setBackgroundResource(R.mipmap.msg_lock);
                break;
            case 0x09:
                viewHolder.icon.setBackgroundResource(0);
                break;
            default:
                viewHolder.icon.setBackgroundResource(R.mipmap.msg_unlock);
                break;
        }

        // A null or empty user hides the line with GONE, so the row collapses instead of leaving a
        // blank gap.
        if (datas.get(position).user != null && datas.get(position).user.length() > 0) {
            viewHolder.bottomTv.setVisibility(View.VISIBLE);
            viewHolder.bottomTv.setText(datas.get(position).user);
        } else {
            viewHolder.bottomTv.setVisibility(View.GONE);
        }

        viewHolder.topTv.setText(datas.get(position).content);
        viewHolder.timeTv.setText(datas.get(position).time);
        return convertView;
    }

    private class ViewHolder {
        View icon;
        TextView topTv;
        TextView bottomTv;
        TextView timeTv;
    }

}
