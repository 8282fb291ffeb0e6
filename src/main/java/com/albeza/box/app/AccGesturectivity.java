/*
 * Shows the gesture picture chosen by the bundle's "tag" index and, when the user presses next,
 * returns the matching gesture name to the caller.
 */
package com.albeza.box.app;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;

public class AccGesturectivity extends ABBaseActivity {

    ImageView iv_gesture;
    String gesture;
    /**
     * Parallel to ids, entry by entry; both arrays have eight entries, so "tag" must be from 0 to
     * 7.
     */
    String[] arrs = {"gesture_0", "gesture_1", "gesture_2", "gesture_3", "gesture_4", "gesture_5",
            "gesture_6", "gesture_8"};
    int[] ids = {R.drawable.icon_auth_shoushi0, R.drawable.icon_auth_shoushi1, R.drawable.icon_auth_shoushi2,
            R.drawable.icon_auth_shoushi3, R.drawable.icon_auth_shoushi4, R.drawable.icon_auth_shoushi5,
            R.drawable.icon_auth_shoushi6, R.drawable.icon_auth_shoushi7};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_acc_gesture;
    }

    @Override
    protected void initWidget() {
        iv_gesture = (ImageView) getViewById(R.id.iv_gesture);
        int random = bundle.getInt("tag");
        // For example, tag 2 selects "gesture_2" and icon_auth_shoushi2.
        gesture = arrs[random];
        iv_gesture.setImageResource(ids[random]);
    }

    @Override
    protected void eventOnClick() {
        getViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("text", gesture);
                // The caller receives result code 100 with the gesture name in the "text" extra.
                setResult(100, intent);
                finish();

            }
        });
    }
}
