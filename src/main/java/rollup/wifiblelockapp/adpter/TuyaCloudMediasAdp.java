/*
 * Binds a list of cloud album beans to grid cells through the BaseAdapter contract: getCount sizes
 * the grid, and getView fills each cell. getView reuses a recycled cell's DataHolder and loads the
 * bean's picture with its key and angle into a decrypting image view. It then sets the play mark,
 * time and event label. The holder remembers the picture url it last loaded, so rebinding the same
 * bean skips a new decrypt. Event labels come from a string array read once in the constructor.
 */
package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.TuyaCloudAlbumBean;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapp.view.HjjdDecryptImageView;
import rollup.wifiblelockapphjjd.R;

/**
 * Grid of a video lock's cloud album: the decrypted picture, a play mark on videos, the upload
 * time and the event (ConstantValue.TUYA_ALBUM_*, 0 to 28). The list is kept by reference; the
 * grid's item click opens an entry, so nothing in a cell takes clicks.
 */
public class TuyaCloudMediasAdp extends BaseAdapter {
    /**
     * The caller's list, not a copy; changes to it show after the caller notifies this adapter.
     */
    private ArrayList<TuyaCloudAlbumBean> albumBeans = null;
    private Context context = null;
    private String[] events = null;

    public TuyaCloudMediasAdp(Context context, ArrayList<TuyaCloudAlbumBean> albumBeans) {
        this.context = context;
        this.albumBeans = albumBeans;
        // Index i of this array labels eventType i.
        this.events = context.getResources().getStringArray(R.array.tuya_album_events);
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid instead of a crash.
        return albumBeans != null ? albumBeans.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return albumBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataHolder holder;
        // First use of a cell: inflate it and cache its views in a holder stored as the view's
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tuya_cloud_media, parent, false);
            holder = new DataHolder();
            holder.imageView = (HjjdDecryptImageView) convertView.findViewById(R.id.decrypt_image_view);
            holder.playIv = (ImageView) convertView.findViewById(R.id.imageview_play);
            holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
            holder.eventTv = (TextView) convertView.findViewById(R.id.tv_event);
            convertView.setTag(holder);
        } else {
            holder = (DataHolder) convertView.getTag();
        }
        TuyaCloudAlbumBean bean = albumBeans.get(position);
        // Decrypting is slow, so a cell already showing this picture keeps it.
        if (bean.picUrl != null && !bean.picUrl.equals(holder.url)) {
            holder.url = bean.picUrl;
            // The key string becomes bytes through String.getBytes with the platform default
            // charset; a null key passes null.
            holder.imageView.setImageURI(bean.picUrl, bean.picKey == null ? null : bean.picKey.getBytes(), bean.angel);
        } else if (bean.picUrl == null && holder.url != null) {
            holder.url = null;
            holder.imageView.setImageURI(null, null, bean.angel);
        }
        holder.playIv.setVisibility(bean.videoPath != null ? View.VISIBLE : View.GONE);
        holder.timeTv.setText(Utils.getTimeStringFromTimeStamp(bean.ts, "yyyy.MM.dd HH:mm"));
        // Any eventType outside the array, negative or too large, shows an empty label; eventType
        // 3 shows events[3].
        holder.eventTv.setText(bean.eventType >= 0 && bean.eventType < events.length ? events[bean.eventType] : "");
        return convertView;
    }

    /**
     * Per-cell cache of the child views plus url, the picture last sent to imageView, with null
     * meaning none.
     */
    private static class DataHolder {
        private HjjdDecryptImageView imageView;
        private ImageView playIv;
        private TextView timeTv, eventTv;
        private String url;
    }
}
