/*
 * Feeds a list view with media records, one row per MediaBean, showing a date header, a time, a
 * device name, a thumbnail and a selection checkbox. getView reuses rows through a DataHolder
 * stored in the view's tag and refills every field on each call. setMode turns edit mode on or
 * off. In edit mode the checkbox is shown and writes the selection back into the bean. updateData
 * swaps the held list's contents, and thumbnail taps go to the OnItemClickListener.
 */
package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.MediaBean;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class MediaRecordsAdp extends BaseAdapter {
    private final String TAG = MediaRecordsAdp.class.getSimpleName();
    private ArrayList<MediaBean> mediaBeans = null;
    private Context context = null;
    private OnItemClickListener onItemClickListener;
    /**
     * Read only inside getView, so a change made through setMode appears once the rows are drawn
     * again.
     */
    private boolean isEditMode = false;

    public MediaRecordsAdp(Context context, ArrayList<MediaBean> mediaBeans) {
        this.mediaBeans = mediaBeans;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (mediaBeans != null) {
            return mediaBeans.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not fetched through this method: it returns null for every position, and
        // getItemId returns 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DataHolder holder = null;
        // A new row is inflated and its views are looked up once. A recycled row gets its holder
        // back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_media, null);
            holder = new DataHolder();
            holder.timeView = convertView.findViewById(R.id.view);
            holder.radioButton = (CheckBox) convertView.findViewById(R.id.rbtn);
            holder.dateTv = (TextView) convertView.findViewById(R.id.tv_date);
            holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
            holder.devNameTv = (TextView) convertView.findViewById(R.id.tv_dev_name);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
            holder.playIV = (ImageView) convertView.findViewById(R.id.imageview_play);

            convertView.setTag(holder);
        } else {
            holder = (DataHolder) convertView.getTag();
        }

        // The date appears only on the first row of a run of equal dates, which depends on the
        // records being grouped by date. For dates A, A, B, row 1 shows an empty date and an
        // invisible marker that still takes up its space, while rows 0 and 2 show theirs.
        if (position != 0 && mediaBeans.get(position).date.equals(mediaBeans.get(position - 1).date)) {
            holder.dateTv.setText("");
            holder.timeView.setVisibility(View.INVISIBLE);
        } else {
            holder.dateTv.setText(mediaBeans.get(position).date);
            holder.timeView.setVisibility(View.VISIBLE);
        }
        holder.timeTv.setText(mediaBeans.get(position).time);
        holder.devNameTv.setText(mediaBeans.get(position).devName);
        // Only isVideo equal to 1 counts as video: the row gets a video thumbnail built from the
        // path and shows the play icon. Any other value is taken as a picture thumbnail and hides
        // the icon.
        if (mediaBeans.get(position).isVideo==1){
            holder.imageView.setImageBitmap(Utils.getVideoThumbnail(mediaBeans.get(position).path));
            holder.playIV.setVisibility(View.VISIBLE);
        }else {
            holder.imageView.setImageBitmap(Utils.getImageThumbnail(mediaBeans.get(position).path));
            holder.playIV.setVisibility(View.GONE);
        }

        if (isEditMode) {
            holder.radioButton.setVisibility(View.VISIBLE);
            holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MyLog.i(TAG, "onCheckedChanged " + isChecked);
                    mediaBeans.get(position).isSelected = isChecked;

                }
            });
        } else {
            // Outside edit mode the listener is removed before the setChecked call below. This
            // way, restoring a recycled row's state cannot write into the bean of the row it
            // showed before.
            holder.radioButton.setOnCheckedChangeListener(null);
            holder.radioButton.setVisibility(View.GONE);
        }

        // Checked state comes from the bean on every bind because rows are reused. In edit mode the
        // listener is already attached here, so setChecked passes the same value back into the bean.
        if(mediaBeans.get(position).isSelected){
            holder.radioButton.setChecked(true);
        }else {
            holder.radioButton.setChecked(false);
        }

        // Only the thumbnail responds to taps, not the whole row. Taps do nothing until a listener
        // is set.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });

        return convertView;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Refills the same list object instead of replacing it, and touches no views. The caller must
     * still notify the adapter for the rows to redraw.
     */
    public void updateData(ArrayList<MediaBean> allRecords) {
        mediaBeans.clear();
        for (MediaBean bean : allRecords) {
            mediaBeans.add(bean);
        }
    }

    /**
     * Affects only later getView calls. Rows already on screen keep their checkbox state until
     * redrawn.
     */
    public void setMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public class DataHolder {
        private View item;
        private CheckBox radioButton;
        private ImageView imageView,playIV;
        private TextView dateTv, timeTv, devNameTv;
        private View timeView;
    }
}
