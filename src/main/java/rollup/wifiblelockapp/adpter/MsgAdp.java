package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.MsgBean;
import rollup.wifiblelockapphjjd.R;

public class MsgAdp extends BaseAdapter {
    private Context context = null;
    private ArrayList<MsgBean> datas = null;

    public MsgAdp(Context context, ArrayList<MsgBean> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * Swaps in the given list reference and refreshes at once.
     */
    public void updateData(ArrayList<MsgBean> datas){
        this.datas=datas;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        if (datas != null) {
            return datas.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        if (datas != null) {
            return datas.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids change when rows are inserted or removed.
        if (datas != null) {
            return i;
        }
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_msg, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.view);
            holder.redUnreadView = convertView.findViewById(R.id.view_red_unread);
            holder.dateTV = (TextView) convertView.findViewById(R.id.tv_date);
            holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
            holder.contentTv = (TextView) convertView.findViewById(R.id.tv_content);
            holder.nameTv = (TextView) convertView.findViewById(R.id.tv_dev_name);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // type 1 shows the warning icon; every other type shows the normal one.
        if (datas.get(i).type != 1) {
            holder.icon.setBackgroundResource(R.mipmap.msg_normal);
        } else {
            holder.icon.setBackgroundResource(R.mipmap.msg_warning);
        }
        // The red dot is visible when unread is anything but 1 and hidden when it equals 1.
        if (datas.get(i).unread != 1) {
            holder.redUnreadView.setVisibility(View.VISIBLE);
        } else {
            holder.redUnreadView.setVisibility(View.INVISIBLE);
        }
        holder.dateTV.setText(datas.get(i).date);
        holder.timeTv.setText(datas.get(i).time);
        // The name is set only when present and non-empty, wrapped as "[name]".
        if (datas.get(i).devName != null && datas.get(i).devName.length() > 0) {
            holder.nameTv.setText("[" + datas.get(i).devName +"]");
        }

        // Concatenation turns a null content into the text "null".
        String content = "" + datas.get(i).content;
        holder.contentTv.setText(content);
        return convertView;
    }

    private class ViewHolder {
        View icon, redUnreadView;
        TextView dateTV;
        TextView timeTv, nameTv, contentTv;
    }
}
