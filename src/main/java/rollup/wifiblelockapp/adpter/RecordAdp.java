/*
 * Shows a lock's history as a list, turning each RecordBean into a time line and a localized
 * description line. onBindViewHolder checks the record's category against the unlock, operation
 * and warning constants and sets a yellow or red dot. It then maps the record's type code within
 * that category to a string resource, adding the user's name in brackets for events tied to one
 * credential. For finger-related records the wording depends on the feature bits of the single
 * LockDevice passed at construction, so one adapter describes one device's records. Records whose
 * category or type match no constant get an empty description.
 */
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

public class RecordAdp extends RecyclerView.Adapter<RecordAdp.RecordHoler> {
    private Context context;
    private ArrayList<RecordBean> records = null;
    /**
     * Read only for its feature bits, to word finger-related records. It must be non-null whenever
     * such a record is bound, because getFeature is called on it without a check.
     */
    private LockDevice lockDevice = null;

    public RecordAdp(Context context, ArrayList<RecordBean> records, LockDevice lockDevice) {
        this.context = context;
        this.records = records;
        this.lockDevice = lockDevice;
    }


    @Override
    public RecordHoler onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_record, null);
        return new RecordHoler(view);
    }

    // Record types: 0 unlock, 1 operation, 2 warning.
    // Feature bits: 0x40 finger vein, 0x20 fingerprint.
    @Override
    public void onBindViewHolder(RecordHoler holer, int position) {
        // The top line is always the record's time text. Only the bottom line and the icon vary by
        // type.
        holer.topTV.setText(records.get(position).getTime());
        // Starts empty, so it stays blank for an unmatched type or for a finger record on a device
        // with neither feature bit set.
        String bottom = "";
        if (records.get(position).getRecordType() == ConstantValue.RECORD_TYPE_LOCK) {
            holer.icon.setBackgroundResource(R.mipmap.record_round_dot_yellow);
            // Credential events add the user's name in brackets, e.g. a card unlock by the user
            // "guest" shows the card-unlock label followed by "[guest]". Admin, indoor, offline,
            // composite and remote unlocks show the label alone.
            if (records.get(position).getType() == ConstantValue.LOCK_RECORD_IC) {
                bottom = context.getString(R.string.str_unlock_record_type_ic_card) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.LOCK_RECORD_FINGER) {
                // Vein is tested before fingerprint, so a device reporting both bits gets the
                // finger-vein wording. With neither bit set, the text stays empty.
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.finger_vein_unlocking) + "[" + records.get(position).getName() + "]";
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_unlock_record_type_finger_print) + "[" + records.get(position).getName() + "]";
                }
            } else if (records.get(position).getType() == ConstantValue.LOCK_RECORD_PSD) {
                bottom = context.getString(R.string.str_unlock_record_type_psd) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.LOCK_RECORD_ADMIN) {
                bottom = context.getString(R.string.str_unlock_record_type_admin);
            } else if (records.get(position).getType() == ConstantValue.LOCK_RECORD_FACE) {
                bottom = context.getString(R.string.str_unlock_record_type_face) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.LOCK_RECORD_IRIS) {
                bottom = context.getString(R.string.str_unlock_record_type_iris) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.LOCK_RECORD_INDOOR) {
                bottom = context.getString(R.string.str_unlock_record_indoor);
            } else if (records.get(position).getType() == ConstantValue.LOCK_RECORD_OFFLINE_PSD_1
                    || records.get(position).getType() == ConstantValue.LOCK_RECORD_OFFLINE_PSD_2
                    || records.get(position).getType() == ConstantValue.LOCK_RECORD_OFFLINE_PSD_3) {
                bottom = context.getString(R.string.str_unlock_record_offline_psd);
            } else if (records.get(position).getType() == ConstantValue.LOCK_RECORD_COMP_PSD) {
                bottom = context.getString(R.string.str_unlock_record_comp_psd);
            } else if (records.get(position).getType() == ConstantValue.LOCK_RECORD_REMOTE) {
                bottom = context.getString(R.string.remote_unlock);
            }
        }

        // The three category checks are separate ifs, not an else-if chain. Each one is tested
        // even after an earlier one matched, and a later match would overwrite the icon and text.
        if (records.get(position).getRecordType() == ConstantValue.RECORD_TYPE_OPT) {
            holer.icon.setBackgroundResource(R.mipmap.record_round_dot_yellow);
            if (records.get(position).getType() == ConstantValue.OPT_RECORD_ADD_IC) {
                bottom = context.getString(R.string.str_opt_add_ic) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_IC) {
                bottom = context.getString(R.string.str_opt_del_ic) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_ADD_FINGER) {
                // This follows the same vein-before-fingerprint order as the unlock branch,
                // choosing between the generic feature wording and the fingerprint wording.
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_add_feature) + "[" + records.get(position).getName() + "]";
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_add_finger) + "[" + records.get(position).getName() + "]";
                }
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_FINGER) {
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_del_feature) + "[" + records.get(position).getName() + "]";
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_del_finger) + "[" + records.get(position).getName() + "]";
                }
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_ADD_PSD) {
                bottom = context.getString(R.string.str_opt_add_psd) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_PSD) {
                bottom = context.getString(R.string.str_opt_del_psd) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_ADD_FACE) {
                bottom = context.getString(R.string.str_opt_add_face) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_FACE) {
                bottom = context.getString(R.string.str_opt_del_face) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_ADD_IRIS) {
                bottom = context.getString(R.string.str_opt_add_iris) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_IRIS) {
                bottom = context.getString(R.string.str_opt_del_iris) + "[" + records.get(position).getName() + "]";
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_ALL_IC) {
                bottom = context.getString(R.string.str_opt_del_all_ic);
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_ALL_FINGER) {
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_del_all_feature);
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_opt_del_all_finger);
                }
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_ALL_PSD) {
                bottom = context.getString(R.string.str_opt_del_all_psd);
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_ALL_FACE) {
                bottom = context.getString(R.string.str_opt_del_all_face);
            } else if (records.get(position).getType() == ConstantValue.OPT_RECORD_DEL_ALL_IRIS) {
                bottom = context.getString(R.string.str_opt_del_all_iris);
            }
        }
        if (records.get(position).getRecordType() == ConstantValue.RECORD_TYPE_WARN) {
            // Warnings get a red dot instead of the yellow one used for unlock and operation
            // records.
            holer.icon.setBackgroundResource(R.mipmap.record_round_dot_red);
            // No warning text includes a name, so the record's name field is not read in this
            // block.
            if (records.get(position).getType() == ConstantValue.WARN_RECORD_IC_ERROR) {
                bottom = context.getString(R.string.str_warn_ic);
            } else if (records.get(position).getType() == ConstantValue.WARN_RECORD_FINGER_ERROR) {
                if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0) {
                    bottom = context.getString(R.string.str_warn_feature);
                } else if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    bottom = context.getString(R.string.str_warn_finger);
                }
            } else if (records.get(position).getType() == ConstantValue.WARN_RECORD_PSD_ERROR) {
                bottom = context.getString(R.string.str_warn_psd);
            } else if (records.get(position).getType() == ConstantValue.WARN_RECORD_FACE_ERROR) {
                bottom = context.getString(R.string.str_warn_face);
            } else if (records.get(position).getType() == ConstantValue.WARN_RECORD_IRIS_ERROR) {
                bottom = context.getString(R.string.str_warn_iris);
            } else if (records.get(position).getType() == ConstantValue.WARN_RECORD_PICK_WARNNING) {
                bottom = context.getString(R.string.str_warn_pick);
            } else if (records.get(position).getType() == ConstantValue.WARN_RECORD_LOW_POWER) {
                bottom = context.getString(R.string.str_warn_low_power);
            }

        }
        // This is set on every bind, even to an empty string, so a reused holder never keeps the
        // previous record's description.
        holer.bottomTV.setText(bottom);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        if (records != null) {
            return records.size();
        } else {
            return 0;
        }
    }


    /**
     * Caches the dot icon and the two text views, found once when the row is inflated, so binds
     * avoid repeated lookups.
     */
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
