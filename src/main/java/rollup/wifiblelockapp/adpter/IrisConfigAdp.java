/*
 * Renders IrisBean entries as RecyclerView rows with a name, a validity text and a delete button.
 * onCreateViewHolder inflates item_iris_config into a DataHolder holding the looked-up views.
 * onBindViewHolder fills the views and gives each row a background matching its place in the list,
 * so the rows look like one card. Delete taps are passed out as positions through the OnDelete
 * callback, and the owner does the removal.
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

import rollup.wifiblelockapp.bean.IrisBean;
import rollup.wifiblelockapphjjd.R;

/**
 *
 * 虹膜
 */
public class IrisConfigAdp extends RecyclerView.Adapter<IrisConfigAdp.DataHolder> {
    private final String TAG = IrisConfigAdp.class.getSimpleName();
    /**
     * The constructor assigns the caller's list reference, so the adapter reads the caller's
     * current contents.
     */
    private ArrayList<IrisBean> irisBeans = null;
    private Context context;
    private OnDelete onDelete = null;

    public IrisConfigAdp(Context context, ArrayList<IrisBean> irisBeans, OnDelete onDelete) {
        this.context = context;
        this.irisBeans = irisBeans;
        this.onDelete = onDelete;
    }
    @Override
    public int getItemCount() {
        // Returns zero when no list was given.
        if (irisBeans != null) {
            return irisBeans.size();
        }
        return 0;
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_iris_config,null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        holder.nameTV.setText(irisBeans.get(position).getName());
        // 绑定有效期
        if (irisBeans.get(position).getIsPermanent()==1){
            holder.activeTimeTV.setText(context.getString(R.string.permanent));
        }else {
            holder.activeTimeTV.setText(irisBeans.get(position).getStartTime() + "\n-" + irisBeans.get(position).getEndTime());
        }

        // For five irises, rows 0 to 3 get top_user and a divider, and row 4 gets bottom_user and
        // none. A single iris gets lock_function_background without a divider.
        if(irisBeans.size()==position+1){
            if(irisBeans.size()==1){
                holder.irisItemRl.setBackgroundResource(R.drawable.lock_function_background);

            }else {
                holder.irisItemRl.setBackgroundResource(R.drawable.bottom_user);
            }
            holder.lineView.setVisibility(View.GONE);

        }else {
            holder.irisItemRl.setBackgroundResource(R.drawable.top_user);
            holder.lineView.setVisibility(View.VISIBLE);
        }
        // Each bind installs a listener holding the bound position. It forwards that position only
        // when an OnDelete exists.
        holder.deletBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onDelete!=null){
                    onDelete.delete(position);
                }
            }
        });


    }
    public class DataHolder extends  RecyclerView.ViewHolder{
        private RelativeLayout irisItemRl;
        private TextView nameTV,activeTimeTV;
        private Button deletBtn;
        private View lineView;
        public DataHolder(View itemView) {
            super(itemView);
            nameTV=(TextView)itemView.findViewById(R.id.tv_top);
            activeTimeTV=(TextView)itemView.findViewById(R.id.tv_bottom);
            deletBtn=(Button)itemView.findViewById(R.id.btn_delete);
            lineView=itemView.findViewById(R.id.view_line);
            irisItemRl=itemView.findViewById(R.id.rl_iris_item);
        }
    }

    public interface OnDelete{
        void delete(int position);
    }
}
