/*
 * Lists incoming share requests in a RecyclerView, one sentence per request naming the requester
 * by mobile number or email, with a divider under every row except the last. Taps go to an
 * optional OnItemClickListener with the row position. setDatas swaps the list reference, and only
 * later binds and counts see the new list.
 */
package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.ShareReqBean;
import rollup.wifiblelockapphjjd.R;

public class ShareReqAdp extends RecyclerView.Adapter<ShareReqAdp.DataHolder>{

    private final String TAG = ShareReqAdp.class.getSimpleName();
    private Context context = null;
    private ArrayList<ShareReqBean> datas = null;


    public interface OnItemClickListener{
        void onItemClick(int i);
    }

    private OnItemClickListener listener;


    /**
     * Replaces the reference only; nothing here tells the RecyclerView to refresh.
     */
    public void setDatas(ArrayList<ShareReqBean> datas) {
        this.datas = datas;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public ShareReqAdp(Context context,ArrayList<ShareReqBean> datas){
        this.context = context;
        this.datas = datas;
    }

    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).
                inflate(R.layout.item_share_reqlist,null);
        return new DataHolder(v);
    }

    @Override
    public void onBindViewHolder(DataHolder holder, final int position) {
        // A mobile that is non-null, non-empty and not the literal text "null" is used first, then
        // an email passing the same test. If neither passes, the sentence has no contact, only the
        // spaces on either side of where it would go.
        String textBuilder = context.getString(R.string.come) + context.getString(R.string.user) + " ";
        if(datas.get(position).mobile != null && datas.get(position).mobile.length() > 0 && !"null".equals(datas.get(position).mobile)){
            textBuilder += datas.get(position).mobile;
        }else if(datas.get(position).email != null && datas.get(position).email.length() > 0 && !"null".equals(datas.get(position).email)){
            textBuilder += datas.get(position).email;
        }

        String text = textBuilder + " " + context.getString(R.string.share_info_end);

        // The divider is hidden on the final row and shown again on all others, because a holder
        // can be reused at any position. For example, with three requests only position 2 has no
        // line.
        if(datas.size() == (position + 1))
            holder.lineView.setVisibility(View.GONE);
        else{
            holder.lineView.setVisibility(View.VISIBLE);
        }
        holder.tv.setText(text);

        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener means taps do nothing; the position is the one captured at bind
                // time.
                if(listener != null) listener.onItemClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return datas != null ? datas.size() : 0;
    }



    public class DataHolder extends RecyclerView.ViewHolder{
        public TextView tv;
        public RelativeLayout item;
        private View lineView;

        public DataHolder(View itemView) {
            super(itemView);
            tv = (TextView)itemView.findViewById(R.id.tv);
            item = (RelativeLayout)itemView.findViewById(R.id.rl_item);
            lineView = itemView.findViewById(R.id.view_line);
        }
    }

}
