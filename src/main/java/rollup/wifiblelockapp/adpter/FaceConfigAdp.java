/*
 * Shows FaceBean entries as RecyclerView rows, each with a name, a validity text and a delete
 * button. onCreateViewHolder inflates item_face_config into a DataHolder that caches its views.
 * onBindViewHolder fills those views and picks a background from the row's place in the list.
 * Deleting is left to the owner: a tap passes the row position to the OnDelete callback given to
 * the constructor.
 */
package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.FaceBean;
import rollup.wifiblelockapphjjd.R;

/**
 *
 * 人脸
 */
public class FaceConfigAdp extends RecyclerView.Adapter<FaceConfigAdp.DataHolder> {
    private final String TAG = FaceConfigAdp.class.getSimpleName();
    /**
     * The constructor stores the caller's list itself, not a copy, so the adapter reads whatever
     * the caller last put in it.
     */
    private ArrayList<FaceBean> faceBeans = null;
    private Context context;
    private OnDelete onDelete = null;

    public FaceConfigAdp(Context context, ArrayList<FaceBean> faceBeans, OnDelete onDelete) {
        this.context = context;
        this.faceBeans = faceBeans;
        this.onDelete = onDelete;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows instead of an exception.
        if (faceBeans != null) {
            return faceBeans.size();
        }
        return 0;
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_face_config, null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        holder.nameTV.setText(faceBeans.get(position).getName());
        // 绑定有效期
        if (faceBeans.get(position).getIsPermanent()==1){
            holder.activeTimeTV.setText(context.getString(R.string.permanent));
        }else {
            holder.activeTimeTV.setText(faceBeans.get(position).getStartTime()+"\n-"+faceBeans.get(position).getEndTime());
        }

        // The rows form one rounded card. With three faces, rows 0 and 1 get top_user and keep
        // their divider, and row 2 gets bottom_user without one. A single face gets
        // lock_function_background and no divider.
        if (faceBeans.size() == position + 1) {
            if (faceBeans.size() == 1) {
                holder.faceItemRl.setBackgroundResource(R.drawable.lock_function_background);

            } else {
                holder.faceItemRl.setBackgroundResource(R.drawable.bottom_user);
            }
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.faceItemRl.setBackgroundResource(R.drawable.top_user);
            holder.lineView.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind, so a reused holder reports the position it was
        // last bound to. With no callback the tap does nothing.
        holder.deletBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDelete != null) {
                    onDelete.delete(position);
                }
            }
        });


    }

    public class DataHolder extends RecyclerView.ViewHolder {
        private RelativeLayout faceItemRl;
        private TextView nameTV, activeTimeTV;
        private Button deletBtn;
        private View lineView;

        public DataHolder(View itemView) {
            super(itemView);
            nameTV = (TextView) itemView.findViewById(R.id.tv_top);
            activeTimeTV = (TextView) itemView.findViewById(R.id.tv_bottom);
            deletBtn = (Button) itemView.findViewById(R.id.btn_delete);
            lineView = itemView.findViewById(R.id.view_line);
            faceItemRl = itemView.findViewById(R.id.rl_face_item);

        }
    }

    public interface OnDelete {
        void delete(int position);
    }
}
