/*
 * Collects five photos for identity checks and uploads them, together with the profile held in the
 * NoteBean singleton, as one signed multipart request. Tapping a thumbnail records its view id in
 * index, sets the photo name through setNowPath and starts the camera. When selectPhotoPahtResult
 * receives a bitmap and a path, index decides which slot stores them, and the next button is
 * enabled only while all five files exist. A random number picked once chooses the fifth slot's
 * sample picture, file name and upload key. A local "com.cn.albeza.exit" broadcast finishes the
 * activity.
 */
package com.albeza.box.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.fenvitia.android.api.FileItem;
import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.view.RoundAngleImageView;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.NoteBean;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.UserData;

import java.io.File;
import java.util.Random;

/**
 * 身份认证,上传资料
 */
public class NoteSetp3Activity extends ABPhotoActivity implements View.OnClickListener {
    Button btn_next;
    RoundAngleImageView iv_sfzzm, iv_sfzfm, iv_scffzzp, iv_yhkzm, iv_bryzz;
    /**
     * 当前点击控件
     */
    int index = -1;
    NoteBean noteBean;
    File file1, file2, file3, file4;
    String file1Path, file2Path, file3Path, file4Path, file5Path;
    /**
     * arrs and ids are parallel arrays of length 8, so one index picks a matching upload name and
     * sample drawable: random 6 gives "gesture_6" with icon_auth_shoushi6, and random 7 gives
     * "gesture_8" with icon_auth_shoushi7.
     */
    String[] arrs = new String[]{"gesture_0", "gesture_1", "gesture_2", "gesture_3", "gesture_4",
            "gesture_5", "gesture_6", "gesture_8"};
    int[] ids = new int[]{R.drawable.icon_auth_shoushi0, R.drawable.icon_auth_shoushi1, R.drawable.icon_auth_shoushi2, R.drawable.icon_auth_shoushi3, R.drawable.icon_auth_shoushi4,
            R.drawable.icon_auth_shoushi5, R.drawable.icon_auth_shoushi6, R.drawable.icon_auth_shoushi7};
    /**
     * Drawn once in initWidget and reused by eventOnClick, onClick and sendHttpRequest, so the
     * shown sample, the photo name and the upload key agree for the life of the activity.
     */
    int random;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notesetp3;
    }

    /**
     * Finishes this screen on the exit action; it is registered in initWidget and unregistered in
     * onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void initWidget() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cn.albeza.exit");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
        // nextInt(8) returns 0 to 7, exactly the valid indexes of arrs and ids.
        random = new Random().nextInt(8);
        noteBean = NoteBean.getInstance();
        btn_next = (Button) getViewById(R.id.btn_next);
        iv_sfzzm = (RoundAngleImageView) getViewById(R.id.iv_sfzzm);
        iv_sfzfm = (RoundAngleImageView) getViewById(R.id.iv_sfzfm);
        iv_scffzzp = (RoundAngleImageView) getViewById(R.id.iv_scffzzp);
        iv_yhkzm = (RoundAngleImageView) getViewById(R.id.iv_yhkzm);
        iv_bryzz = (RoundAngleImageView) getViewById(R.id.iv_bryzz);
        // Measured sizes are zero before layout, so the first thumbnail's size is copied into the
        // inherited height and width fields on every pre-draw pass; returning true lets each draw
        // go ahead.
        ViewTreeObserver vto = iv_sfzzm.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                height = iv_sfzzm.getMeasuredHeight();
                width = iv_sfzzm.getMeasuredWidth();
                return true;
            }
        });
    }

    @Override
    protected void eventOnClick() {
        btn_next.setOnClickListener(this);
        iv_sfzzm.setOnClickListener(this);
        iv_sfzfm.setOnClickListener(this);
        iv_scffzzp.setOnClickListener(this);
        iv_yhkzm.setOnClickListener(this);
        iv_bryzz.setOnClickListener(this);
        getViewById(R.id.tv_rzgf).setOnClickListener(this);
        // The button starts disabled with the disabled background and is enabled only by
        // selectPhotoPahtResult once all five photos exist.
        btn_next.setEnabled(false);
        btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
        // The fifth slot shows the randomly chosen sample drawable until a taken photo replaces
        // it.
        iv_bryzz.setImageResource(ids[random]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Reachable only after all five photos exist, because the button is disabled until
                // then.
                sendHttpRequest(ApiUtil.note_message_tag);
                break;
            case R.id.iv_sfzzm:
                // Each photo tap sets the name and records index before selectCamera, so the
                // result can be routed to the right slot.
                setNowPath(getString(R.string.select_photo1));
                index = R.id.iv_sfzzm;
                selectCamera();
                break;
            case R.id.iv_sfzfm:
                setNowPath(getString(R.string.select_photo2));
                index = R.id.iv_sfzfm;
                selectCamera();
                break;
            case R.id.iv_scffzzp:

                setNowPath(getString(R.string.select_photo3));
                index = R.id.iv_scffzzp;
                selectCamera();
                break;
            case R.id.iv_yhkzm:
                setNowPath(getString(R.string.select_photo4));
                index = R.id.iv_yhkzm;
                selectCamera();
                break;
            case R.id.iv_bryzz:
                // Unlike the other slots, the fifth uses the random gesture name instead of a
                // string resource.
                setNowPath(arrs[random]);
                index = R.id.iv_bryzz;
                selectCamera();
                break;
            case R.id.tv_rzgf:
                goActivity(AuthExamActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    protected String getPhotoPath() {
        return "albeza";
    }

    @Override
    protected void setNowPath(String nowPath) {
        this.nowPath = nowPath;
    }

    @Override
    protected void selectPhotoPahtResult(Bitmap headBitmap, String idcardPath) {

        // With index still -1 (no tap yet) no case matches, so no path changes and only the button
        // state is recomputed.
        switch (index) {
            case R.id.iv_sfzzm:
                file1Path = idcardPath;
                iv_sfzzm.setImageBitmap(headBitmap);
                break;
            case R.id.iv_sfzfm:
                file2Path = idcardPath;
                iv_sfzfm.setImageBitmap(headBitmap);
                break;
            case R.id.iv_scffzzp:
                file3Path = idcardPath;
                iv_scffzzp.setImageBitmap(headBitmap);
                break;
            case R.id.iv_bryzz:
                file5Path = idcardPath;
                iv_bryzz.setImageBitmap(headBitmap);
                break;
            case R.id.iv_yhkzm:
                file4Path = idcardPath;
                iv_yhkzm.setImageBitmap(headBitmap);
                break;
        }
        // 未拍摄的照片路径为 null
        if (file1Path != null && new File(file1Path).exists() && file2Path != null && new File(file2Path).exists()
                && file3Path != null && new File(file3Path).exists() && file4Path != null && new File(file4Path).exists()
                && file5Path != null && new File(file5Path).exists()) {
            // A retaken photo overwrites its slot's path, and a file that no longer exists
            // disables the button again on the next result.
            btn_next.setEnabled(true);
            btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
        } else {
            btn_next.setEnabled(false);
            btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initWidget so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }

    @Override
    protected void sendHttpRequest(int taskId) {
        // Only note_message_tag builds a task here.
        Task task = null;
        switch (taskId) {
            case ApiUtil.note_message_tag:
                showProgressDialog("资料上传中...");
                task = ApiUtil.getTask(ApiUtil.note_message_url, taskId, true);
                task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
                task.addParam("merchant_name", noteBean.getShmc());
                task.addParam("account_no", noteBean.getKh());
                // Upper-casing turns a lower-case letter in the ID number into its capital, e.g.
                // "...123x" becomes "...123X".
                task.addParam("id_card_no", noteBean.getSfzh().toUpperCase());
                // Two NoteBean values are joined with no separator into one parameter.
                task.addParam("bank_name", noteBean.getKhh() + noteBean.getZh());
                task.addParam("account_name", noteBean.getKhm());
                task.addParam("cnaps_no", noteBean.getCnaps_no());
                task.addParam("address", noteBean.getAdds());
                task.addParam("province", noteBean.getProvince());
                task.addParam("city", noteBean.getCitys());
                task.addParam("account_province",noteBean.getAccount_province());
                task.addParam("account_city",noteBean.getAccount_city());

                task.addParam("check_identity_status", noteBean.getCheck_identity_status());

                // The signature is computed from "API", note_message_suffix and the parameters
                // added so far; the hmac parameter and the attachments are added afterwards, so
                // they are not in the data it was computed from.
                String hmac = task.getHMACM("API", ApiUtil.note_message_suffix, task.getParams());
                task.addParam("hmac", hmac);

                // Each photo is attached under its name string with that name plus ".jpg" as the
                // file name; the fifth uses arrs[random] the same way.
                task.addAttachment(getString(R.string.select_photo1), new FileItem(file1Path, getString(R.string.select_photo1) + ".jpg"));
                task.addAttachment(getString(R.string.select_photo2), new FileItem(file2Path, getString(R.string.select_photo2) + ".jpg"));
                task.addAttachment(getString(R.string.select_photo3), new FileItem(file3Path, getString(R.string.select_photo3) + ".jpg"));
                task.addAttachment(getString(R.string.select_photo4), new FileItem(file4Path, getString(R.string.select_photo4) + ".jpg"));
                task.addAttachment(arrs[random], new FileItem(file5Path, arrs[random] + ".jpg"));
                break;
        }
        HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

            @Override
            public void onException(int tag) {
                dismissProgressDialog();
                showToast(getString(R.string.network_err));
            }

            @Override
            public void onComplete(String result, int tag) {
                // On success the NoteBean data is cleared with remove() before moving to step 4;
                // otherwise the server's error text is shown and the user stays here.
                dismissProgressDialog();
                ParseResult resultData = ParseUtil.getParseResult(result);
                if (resultData.isSucceed()) {
                    noteBean.remove();
                    goActivity(NoteSetp4Activity.class);
                } else {
                    showToast(resultData.getError());
                }
            }
        });
    }
}
