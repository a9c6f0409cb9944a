/*
 * Router setup help screen with two levels. A scrolling list of router brand buttons switches to
 * one detail panel per brand. isRouter records whether a detail panel is showing. The back button
 * either returns from a panel to the list or, when the list is already showing, finishes the
 * activity.
 */
package rollup.wifiblelockapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import rollup.wifiblelockapphjjd.R;

public class DeviceRouterSettingsActivity extends BaseActivity implements View.OnClickListener{

    public static final String TAG = DeviceRouterSettingsActivity.class.getSimpleName();

    private Button backBtn, routerNetgearBtn, routerAsusBtn, routerDLinkBtn, routerTpLinkBtn;
    private RelativeLayout routerNetgeaRl, routerAsusRl, routerTpLinkRl, routerDLinkRl, scrollViewRl;
    /**
     * True while a router detail panel is showing; set by isVisibility and cleared by the back
     * button.
     */
    private Boolean isRouter = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_router_settings);

        backBtn = (Button) findViewById(R.id.btn_back);
        routerNetgearBtn = (Button) findViewById(R.id.btn_router_netgear);
        routerAsusBtn = (Button) findViewById(R.id.btn_router_asus);
        routerDLinkBtn = (Button) findViewById(R.id.btn_router_d_link);
        routerTpLinkBtn = (Button) findViewById(R.id.btn_router_tp_link);

        routerNetgeaRl = (RelativeLayout) findViewById(R.id.rl_router_netgea);
        routerAsusRl = (RelativeLayout) findViewById(R.id.rl_router_asus);
        routerTpLinkRl = (RelativeLayout) findViewById(R.id.rl_router_tp_link);
        routerDLinkRl = (RelativeLayout) findViewById(R.id.rl_router_d_link);

        scrollViewRl = (RelativeLayout) findViewById(R.id.rl_scollview);

        backBtn.setOnClickListener(this);
        routerNetgearBtn.setOnClickListener(this);
        routerAsusBtn.setOnClickListener(this);
        routerDLinkBtn.setOnClickListener(this);
        routerTpLinkBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                // Back always restores the list and hides every panel first, so the list state is
                // correct whichever panel was open.
                scrollViewRl.setVisibility(View.VISIBLE);
                routerNetgeaRl.setVisibility(View.GONE);
                routerAsusRl.setVisibility(View.GONE);
                routerTpLinkRl.setVisibility(View.GONE);
                routerDLinkRl.setVisibility(View.GONE);
                // From the list, back closes the screen; from a panel, it only returns to the
                // list.
                if (!isRouter){
                    finish();
                }else {
                    isRouter = false;
                }
                break;
            case R.id.btn_router_netgear:
                // Indexes map to panels: 0 NETGEAR, 1 ASUS, 2 D-Link, 3 TP-Link.
                isVisibility(0);
                break;
            case R.id.btn_router_asus:
                isVisibility(1);
                break;
            case R.id.btn_router_d_link:
                isVisibility(2);
                break;
            case R.id.btn_router_tp_link:
                isVisibility(3);
                break;
        }
    }

    /**
     * Hides the list and shows exactly one panel for indexes 0 to 3. Any other index hides the
     * list but shows no panel, and still sets isRouter, so back then brings the list back.
     */
    private void isVisibility(int router){
        isRouter = true;
        scrollViewRl.setVisibility(View.GONE);
        switch (router){
            case 0:
                routerNetgeaRl.setVisibility(View.VISIBLE);
                routerAsusRl.setVisibility(View.GONE);
                routerTpLinkRl.setVisibility(View.GONE);
                routerDLinkRl.setVisibility(View.GONE);
                break;
            case 1:
                routerNetgeaRl.setVisibility(View.GONE);
                routerAsusRl.setVisibility(View.VISIBLE);
                routerTpLinkRl.setVisibility(View.GONE);
                routerDLinkRl.setVisibility(View.GONE);
                break;
            case 2:
                routerNetgeaRl.setVisibility(View.GONE);
                routerAsusRl.setVisibility(View.GONE);
                routerTpLinkRl.setVisibility(View.GONE);
                routerDLinkRl.setVisibility(View.VISIBLE);
                break;
            case 3:
                routerNetgeaRl.setVisibility(View.GONE);
                routerAsusRl.setVisibility(View.GONE);
                routerTpLinkRl.setVisibility(View.VISIBLE);
                routerDLinkRl.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
