/*
 * Displays IcBean entries in a RecyclerView, one row per entry, with a name, a validity text and a
 * delete button. onCreateViewHolder inflates item_ic_config and wraps it in a DataHolder that
 * looks its views up once. onBindViewHolder sets the text and chooses a background so the rows
 * read as one card. Removal belongs to the owner, which receives the row position through
 * OnDelete.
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

import rollup.wifiblelockapp.bean.IcBean;
import rollup.wifiblelockapphjjd.R;

/**
 * ic 配置
 */
public class IcConfigAdp extends RecyclerView.Adapter<IcConfigAdp.DataHolder> {
    private final String TAG = IcConfigAdp.class.getSimpleName();
    /**
     * The constructor stores a reference to the caller's list, so edits the caller makes to it are
     * what the adapter shows.
     */
    private ArrayList<IcBean> icBeans = null;
    private Context context;
    private OnDelete onDelete = null;

    public IcConfigAdp(Context context, ArrayList<IcBean> icBeans, OnDelete onDelete) {
        this.context=context;
        this.icBeans=icBeans;
        this.onDelete = onDelete;
    }
    @Override
    public int getItemCount() {
        // A null list yields a count of zero.
        if (icBeans != null) {
            return icBeans.size();
        }
        return 0;
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_ic_config,null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        holder.nameTV.setText(icBeans.get(position).getName());

        // 绑定有效期
        if (icBeans.get(position).getIsPermanent()==1){
            holder.activeTimeTV.setText(context.getString(R.string.permanent));
        }else {
            holder.activeTimeTV.setText(icBeans.get(position).getStartTime()+"\n-"+icBeans.get(position).getEndTime());
        }

        // The last row closes the card. Two cards give top_user with a divider on row 0, then
        // bottom_user with no divider on row 1. One card alone gets lock_function_background and
        // no divider.
        if(icBeans.size()==position+1){
            if(icBeans.size()==1){
                holder.icItemRl.setBackgroundResource(R.drawable.lock_function_background);

            }else {
                holder.icItemRl.setBackgroundResource(R.drawable.bottom_user);
            }
            holder.lineView.setVisibility(View.GONE);

        }else {
            holder.icItemRl.setBackgroundResource(R.drawable.top_user);
            holder.lineView.setVisibility(View.VISIBLE);
        }
        // Rebinding sets a fresh listener carrying this position. Taps are ignored if no callback
        // was supplied.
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
        private RelativeLayout icItemRl;
        private TextView nameTV,activeTimeTV;
        private Button deletBtn;
        private View lineView;
        public DataHolder(View itemView) {
            super(itemView);
            nameTV=(TextView)itemView.findViewById(R.id.tv_top);
            activeTimeTV=(TextView)itemView.findViewById(R.id.tv_bottom);
            deletBtn=(Button)itemView.findViewById(R.id.btn_delete);
            lineView=itemView.findViewById(R.id.view_line);
            icItemRl=itemView.findViewById(R.id.rl_ic_item);

        }
    }

    public interface OnDelete{
        void delete(int position);
    }
}
