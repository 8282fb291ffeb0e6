/*
 * Shows the review opinions passed in the bundle and, when the user presses next, opens the first
 * account screen that needs correction and closes itself.
 */
package com.albeza.box.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;

public class AccErrActivity extends ABBaseActivity {

    TextView tv_errmsg;
    boolean item1 = false;
    boolean item2 = false;
    boolean item3 = false;
    String examination_opinions = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_acc_err;
    }

    @Override
    protected void initWidget() {
        item1 = bundle.getBoolean("item1");
        item2 = bundle.getBoolean("item2");
        item3 = bundle.getBoolean("item3");
        examination_opinions = bundle.getString("examination_opinions");
        tv_errmsg = (TextView) getViewById(R.id.tv_err);
        tv_errmsg.setText(examination_opinions);

    }

    @Override
    protected void eventOnClick() {
        getViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Class<? extends Activity> class1 = null;
                // The first true flag wins, in the order basic info, settlement, then photo; for
                // example, item2 and item3 both true opens the settlement screen.
                if (item1) {
                    class1 = AccBasicActivity.class;
                } else if (item2) {
                    class1 = AccSettleActivity.class;
                } else if (item3) {
                    class1 = AccPhotoActivity.class;
                }
                // The same bundle is passed on, so the extras the next screen reads come from this
                // one.
                goActivity(class1, bundle);
                finish();
            }
        });
    }
}
