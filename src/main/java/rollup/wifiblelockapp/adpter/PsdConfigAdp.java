/*
 * Fills a RecyclerView of password entries from a PsdBean list and passes delete taps to the
 * OnDelete callback given at construction. onCreateViewHolder inflates a row, and DataHolder looks
 * up its views once. onBindViewHolder fills the name and validity text, picks a background so the
 * rows look like one grouped card, and attaches the delete listener. The adapter never removes
 * items itself, so changing the list and refreshing the view are left to the callback's owner.
 */
package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.PsdBean;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class PsdConfigAdp extends RecyclerView.Adapter<PsdConfigAdp.DataHolder> {
    private final String TAG = PsdConfigAdp.class.getSimpleName();

    private Context context;

    private ArrayList<PsdBean> psdBeans = null;

    public PsdConfigAdp(Context context, ArrayList<PsdBean> psdBeans, OnDelete onDelete) {
        MyLog.i(TAG, "psdBeans = " + psdBeans.size());
        this.context = context;
        this.psdBeans = psdBeans;
        this.onDelete = onDelete;
    }

    private OnDelete onDelete = null;

    /**
     * Implemented by the host, and called with the adapter position of the row whose delete button
     * was tapped.
     */
    public interface OnDelete {
        public void delete(int position);
    }

    @Override
    public int getItemCount() {
        if (psdBeans != null)
            return psdBeans.size();
        else
            return 0;
    }

    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_psd_config, null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(DataHolder holder, final int position) {
        holder.nameTV.setText(psdBeans.get(position).getName());
        // A permanent flag of exactly 1 shows the permanent label. Any other value shows two
        // lines: the start time, then "-" followed by the end time.
        if (psdBeans.get(position).getIsPermanent() == 1) {
            holder.activeTimeTV.setText(context.getString(R.string.permanent));
        } else {
            holder.activeTimeTV.setText(psdBeans.get(position).getStartTime() + "\n-" + psdBeans.get(position).getEndTime());
        }

        // Only the last row drops its divider. With 3 entries, rows 0 and 1 get the top background
        // and a visible line, and row 2 gets the bottom background. A single entry gets the full
        // rounded background.
        if (psdBeans.size() == position + 1) {
            if (psdBeans.size() == 1) {
                holder.psdItemRl.setBackgroundResource(R.drawable.lock_function_background);
            } else {
                holder.psdItemRl.setBackgroundResource(R.drawable.bottom_user);
            }
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.psdItemRl.setBackgroundResource(R.drawable.top_user);
            holder.lineView.setVisibility(View.VISIBLE);

        }

        // A new listener is set on each bind, so a recycled holder reports the position it was
        // last bound to.
        holder.deletBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDelete != null) {
                    onDelete.delete(position);
                }
            }
        });
    }

    public class DataHolder extends RecyclerView.ViewHolder {
        private TextView nameTV;
        private TextView activeTimeTV;
        private Button deletBtn;
        private View lineView;
        private RelativeLayout psdItemRl;

        /**
         * Looks up the row's views once, so binds only set text, backgrounds and listeners.
         */
        public DataHolder(View view) {
            super(view);
            nameTV = view.findViewById(R.id.tv_top);
            activeTimeTV = view.findViewById(R.id.tv_bottom);
            deletBtn = view.findViewById(R.id.btn_delete);
            lineView = view.findViewById(R.id.view_line);
            psdItemRl = view.findViewById(R.id.rl_psd_item);
        }
    }
}
