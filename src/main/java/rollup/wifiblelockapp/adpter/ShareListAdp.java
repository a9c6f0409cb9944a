/*
 * Shows a RecyclerView of owner strings, one row each with a prefix label followed by the name as
 * a single-line marquee, plus a delete button that reports the row position through OnDelete; the
 * list is used as given and never changed here.
 */
package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class ShareListAdp extends RecyclerView.Adapter<ShareListAdp.DataHolder> {
    private final String TAG = ShareListAdp.class.getSimpleName();
    private Context context = null;
    private ArrayList<String> ownerArrayList = null;
    private OnDelete onDelete = null;


    public interface OnDelete{
        void delete(int pt);
    }


    public ShareListAdp(Context context, ArrayList<String> ownerArrayList,  OnDelete onDelete){
        this.context = context;
        this.ownerArrayList = ownerArrayList;
        this.onDelete = onDelete;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound and onBindViewHolder never reads a null
        // list.
        return ownerArrayList != null ? ownerArrayList.size() : 0;
    }

    /**
     * 设置字跑马灯效果的显示
     * @param tv
     */
    private void setScrollingText(TextView tv){
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setSingleLine(true);
        tv.setSelected(true);
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
    }

    @Override
    public DataHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context).
                inflate(R.layout.item_share_list,null);
        return new DataHolder(v);
    }

    @Override
    public void onBindViewHolder(DataHolder recordHoler, final int i) {

        MyLog.i(TAG,"shareBeans = " + ownerArrayList.size() + " i= " +i + " 地址： " + ownerArrayList.get(i));

        // The label comes first and the owner string is appended with no separator.
        String text = context.getString(R.string.share_user_device) + ownerArrayList.get(i);

        recordHoler.textView.setText(text);

        setScrollingText(recordHoler.textView);

        recordHoler.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the position captured at bind time.
                if(onDelete != null ) onDelete.delete(i);
            }
        });

    }

    public class DataHolder extends RecyclerView.ViewHolder{
            private TextView textView;
            private Button deleteBtn;

        public DataHolder(View view){
            super(view);
            textView = (TextView)view.findViewById(R.id.tv_info);
            deleteBtn = (Button) view.findViewById(R.id.btn_delete);
        }
    }
}
