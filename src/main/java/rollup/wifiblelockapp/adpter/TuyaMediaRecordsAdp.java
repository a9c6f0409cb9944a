package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * Grid of the pictures and videos saved from a video lock. A tap on a cell reports its position;
 * in edit mode the activity toggles the entry's isSelected and counts it, so the check box only
 * shows the state.
 */
public class TuyaMediaRecordsAdp extends RecyclerView.Adapter<TuyaMediaRecordsAdp.DataHolder> {
    private ArrayList<TuyaMediaBean> mediaBeans = null;
    private Context context = null;
    private OnItemClickListener onItemClickListener = null;
    private boolean isEditMode = false;

    public TuyaMediaRecordsAdp(Context context, ArrayList<TuyaMediaBean> mediaBeans) {
        this.context = context;
        this.mediaBeans = mediaBeans;
    }

    @Override
    public int getItemCount() {
        return mediaBeans != null ? mediaBeans.size() : 0;
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DataHolder(LayoutInflater.from(context).inflate(R.layout.item_tuya_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, final int position) {
        TuyaMediaBean bean = mediaBeans.get(position);
        // type 1 is a video; anything else is a picture.
        if (bean.type == 1) {
            holder.imageView.setImageBitmap(Utils.getVideoThumbnail(bean.path));
            holder.playIv.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setImageBitmap(Utils.getImageThumbnail(bean.path));
            holder.playIv.setVisibility(View.GONE);
        }
        holder.timeTv.setText(Utils.getTimeStringFromTimeStamp(bean.ts, "yyyy.MM.dd HH:mm:ss"));
        holder.checkBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(bean.isSelected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Copies the entries into this adapter's list without notifying; the caller refreshes. Passing
     * the adapter's own list changes nothing.
     */
    public void updateData(ArrayList<TuyaMediaBean> allRecords) {
        if (allRecords == mediaBeans) {
            return;
        }
        mediaBeans.clear();
        if (allRecords != null) {
            mediaBeans.addAll(allRecords);
        }
    }

    /** Only stored; it shows after the next refresh. */
    public void setMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public class DataHolder extends RecyclerView.ViewHolder {
        private ImageView imageView, playIv;
        private TextView timeTv;
        private CheckBox checkBox;

        public DataHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageview);
            playIv = (ImageView) itemView.findViewById(R.id.imageview_play);
            timeTv = (TextView) itemView.findViewById(R.id.tv_time);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_select);
        }
    }
}
