/*
 * Lists FingerPrintBean entries as RecyclerView rows showing a name, an icon, a validity text and
 * a delete button. The isVein flag, fixed for the adapter's lifetime, picks one icon for every
 * row. The adapter can serve either fingerprint or vein records this way. onCreateViewHolder
 * inflates item_finger_print_config into a DataHolder that caches the views. onBindViewHolder
 * fills them and styles each row by its position. Delete taps only report the position to the
 * OnDelete callback, which does the actual removal.
 */
package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.FingerPrintBean;
import rollup.wifiblelockapphjjd.R;

/**
 *
 * 指纹
 */
public class FingerPrintConfigAdp extends RecyclerView.Adapter<FingerPrintConfigAdp.DataHolder> {
    private final String TAG = PsdConfigAdp.class.getSimpleName();
    /**
     * The constructor keeps this list as given, not a copy, so the caller's later changes are what
     * the adapter reads.
     */
    private ArrayList<FingerPrintBean> FingerPrintBeans = null;
    private Context context;
    private OnDelete onDelete=null;
    /**
     * Set once in the constructor. True draws vein_config on every row, false draws fp_icon.
     */
    private boolean isVein;

    public FingerPrintConfigAdp(Context context, ArrayList<FingerPrintBean> FingerPrintBeans, OnDelete onDelete,boolean isVein) {
        this.context=context;
        this.FingerPrintBeans=FingerPrintBeans;
        this.onDelete = onDelete;
        this.isVein=isVein;
    }
    @Override
    public int getItemCount() {
        // A null list is treated as empty, so no rows are shown.
        if (FingerPrintBeans != null) {
            return FingerPrintBeans.size();
        }
        return 0;
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(context).inflate(R.layout.item_finger_print_config,null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        holder.nameTV.setText(FingerPrintBeans.get(position).getName());
        // The icon is set again on each bind so a recycled holder never keeps an icon from an
        // earlier bind.
        if(isVein){
            holder.view.setBackgroundResource(R.mipmap.vein_config);

        }else {
            holder.view.setBackgroundResource(R.mipmap.fp_icon);

        }

// 绑定有效期
        if (FingerPrintBeans.get(position).getIsPermanent()==1){
            holder.activeTimeTV.setText(context.getString(R.string.permanent));
        }else {
            holder.activeTimeTV.setText(FingerPrintBeans.get(position).getStartTime()+"\n-"+FingerPrintBeans.get(position).getEndTime());
        }

        // With four prints, rows 0 to 2 use top_user with a visible divider, and row 3 uses
        // bottom_user with the divider gone. A list of one uses lock_function_background and hides
        // the divider.
        if(FingerPrintBeans.size()==position+1){
            if(FingerPrintBeans.size()==1){
                holder.fingerItemRl.setBackgroundResource(R.drawable.lock_function_background);

            }else {
                holder.fingerItemRl.setBackgroundResource(R.drawable.bottom_user);
            }
            holder.lineView.setVisibility(View.GONE);

        }else {
            holder.fingerItemRl.setBackgroundResource(R.drawable.top_user);
            holder.lineView.setVisibility(View.VISIBLE);
        }

        // A new listener is attached on each bind, tied to the position being bound. A null
        // OnDelete leaves the button inert.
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
        private RelativeLayout fingerItemRl;
        private TextView nameTV,activeTimeTV;
        private ImageView view;
        private Button deletBtn;
        private View lineView;
        public DataHolder(View itemView) {
            super(itemView);
            nameTV=(TextView)itemView.findViewById(R.id.tv_top);
            activeTimeTV=(TextView)itemView.findViewById(R.id.tv_bottom);
            deletBtn=(Button)itemView.findViewById(R.id.btn_delete);
            view=(ImageView)itemView.findViewById(R.id.view);
            lineView=itemView.findViewById(R.id.view_line);
            fingerItemRl=itemView.findViewById(R.id.rl_finger_item);

        }
    }

    public interface OnDelete{
        void delete(int position);
    }

}
