package rollup.wifiblelockapp.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.RecordBean;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapphjjd.R;

/**
 * Shows lock history rows. The top line is the record time, and the bottom line is a label chosen
 * from record type and type together.
 */
public class RecordAdp extends RecyclerView.Adapter<RecordAdp.RecordHoler> {
    private Context context;
    private ArrayList<RecordBean> records = null;
    private LockDevice lockDevice = null;

    /**
     * lockDevice is only read for records whose label depends on feature bits, but for those it
     * must not be null.
     */
    public RecordAdp(Context context, ArrayList<RecordBean> records, LockDevice lockDevice) {
        this.context = context;
        this.records = records;
        this.lockDevice = lockDevice;
    }


    @Override
    public RecordHoler onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_record, null);
        RecordHoler holder = new RecordHoler(view);
        return holder;
    }

    // Record types: 0 unlock, 1 operation, 2 warning.
    // Feature bits: 0x40 finger vein, 0x20 fingerprint.
    @Override
    public void onBindViewHolder(RecordHoler holer, int position) {
        holer.topTV.setText(records.get(position).getTime());
        // bottom starts empty, so any record type or type value not matched below shows a blank
        // second line.
        String bottom = "";
        // Unlock types run from 1 to 12. Labels for a specific credential append the record name
        // in square brackets.
        if (records.get(position).getRecordType() == 0) {
            holer.icon.setBackgroundResource(R.mipmap.record_round_dot_yellow);
            if (records.get(position).getType() == 1) {
                bottom = context.getString(R.string.str_unlock_record_type_ic_card) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 2) {
                // 0x40 is tested before 0x20, so a lock reporting both bits gets the finger vein
                // text. With neither bit set, the label stays empty. The same order holds for
                // types 19, 20, 28 and 34.
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.finger_vein_unlocking) + "[" + records.get(position).getName() + "]";
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_unlock_record_type_finger_print) + "[" + records.get(position).getName() + "]";
                }
            } else if (records.get(position).getType() == 3) {
                bottom = context.getString(R.string.str_unlock_record_type_psd) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 4) {
                // Admin, indoor, offline, combined and remote unlocks carry no name.
                bottom = context.getString(R.string.str_unlock_record_type_admin);
            } else if (records.get(position).getType() == 5) {
                bottom = context.getString(R.string.str_unlock_record_type_face) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 6) {
                bottom = context.getString(R.string.str_unlock_record_type_iris) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 7) {
                bottom = context.getString(R.string.str_unlock_record_indoor);
            } else if (records.get(position).getType() == 8
                    || records.get(position).getType() == 9
                    || records.get(position).getType() == 10) {
                // Types 8, 9 and 10 all share one offline password label.
                bottom = context.getString(R.string.str_unlock_record_offline_psd);
            } else if (records.get(position).getType() == 11) {
                bottom = context.getString(R.string.str_unlock_record_comp_psd);
            } else if (records.get(position).getType() == 12) {
                bottom = context.getString(R.string.remote_unlock);
            }
        }

        // Operation types run from 17 to 31. The record type checks are separate ifs, but a record
        // matches at most one of them since each compares the same value.
        if (records.get(position).getRecordType() == 1) {
            holer.icon.setBackgroundResource(R.mipmap.record_round_dot_yellow);
            if (records.get(position).getType() == 17) {
                bottom = context.getString(R.string.str_opt_add_ic) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 18) {
                bottom = context.getString(R.string.str_opt_del_ic) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 19) {
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_add_feature) + "[" + records.get(position).getName() + "]";
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_add_finger) + "[" + records.get(position).getName() + "]";
                }
            } else if (records.get(position).getType() == 20) {
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_del_feature) + "[" + records.get(position).getName() + "]";
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_del_finger) + "[" + records.get(position).getName() + "]";
                }
            } else if (records.get(position).getType() == 21) {
                bottom = context.getString(R.string.str_opt_add_psd) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 22) {
                bottom = context.getString(R.string.str_opt_del_psd) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 23) {
                bottom = context.getString(R.string.str_opt_add_face) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 24) {
                bottom = context.getString(R.string.str_opt_del_face) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 25) {
                bottom = context.getString(R.string.str_opt_add_iris) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 26) {
                bottom = context.getString(R.string.str_opt_del_iris) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == 27) {
                // The delete-all operations (27 to 31) carry no name.
                bottom = context.getString(R.string.str_opt_del_all_ic);
            } else if (records.get(position).getType() == 28) {
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_del_all_feature);
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_del_all_finger);
                }
            } else if (records.get(position).getType() == 29) {
                bottom = context.getString(R.string.str_opt_del_all_psd);
            } else if (records.get(position).getType() == 30) {
                bottom = context.getString(R.string.str_opt_del_all_face);
            } else if (records.get(position).getType() == 31) {
                bottom = context.getString(R.string.str_opt_del_all_iris);
            }
        }
        // Warnings use the red dot, and none of their labels append a name.
        if (records.get(position).getRecordType() == 2) {
            holer.icon.setBackgroundResource(R.mipmap.record_round_dot_red);
            if (records.get(position).getType() == 33) {
                bottom = context.getString(R.string.str_warn_ic);
            } else if (records.get(position).getType() == 34) {
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.str_warn_feature);
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_warn_finger);
                }
            } else if (records.get(position).getType() == 35) {
                bottom = context.getString(R.string.str_warn_psd);
            } else if (records.get(position).getType() == 37) {
                bottom = context.getString(R.string.str_warn_face);
            } else if (records.get(position).getType() == 36) {
                bottom = context.getString(R.string.str_warn_iris);
            } else if (records.get(position).getType() == 38) {
                bottom = context.getString(R.string.str_warn_pick);
            } else if (records.get(position).getType() == 39) {
                bottom = context.getString(R.string.str_warn_low_power);
            }

        }
        // A record type other than 0, 1 or 2 reaches here with an empty label and no icon set by
        // this method.
        holer.bottomTV.setText(bottom);
    }

    /**
     * A null list counts as zero items.
     */
    @Override
    public int getItemCount() {
        if (records != null) {
            return records.size();
        } else {
            return 0;
        }
    }


    public class RecordHoler extends RecyclerView.ViewHolder {
        private View icon;
        private TextView topTV;
        private TextView bottomTV;

        public RecordHoler(View view) {
            super(view);
            icon = view.findViewById(R.id.view);
            topTV = view.findViewById(R.id.tv_top);
            bottomTV = view.findViewById(R.id.tv_bottom);
        }
    }
}
