/*
 * Lets a signed-in user replace their phone number using a code request followed by a change
 * request. Tapping the timer button checks the number and asks the server to accept it. On success
 * the screen makes a four-digit code itself, starts a 60-second lockout and sends the code out in
 * a second request. The next button then succeeds only if the typed code and number still match
 * the ones used. Two text watchers keep the next button enabled only while both fields pass their
 * checks, and an SMS inbox observer can fill the code field automatically.
 */
package com.albeza.box.app;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.util.ABRegUtil;
import com.fenvitia.android.view.ClearEditText;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.util.CardTools;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.RandomUtils;
import com.albeza.box.util.UserData;
import com.albeza.box.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 重置手机号
 */
public class ChangePhoneSetp2Activity extends ABBaseActivity implements View.OnClickListener {
    ClearEditText et_phone, et_msg;
    Button btn_time, btn_next;
    CountDownTimer mCountDownTimer;
    /**
     * Set by the two text watchers and read by setEnabled, so the next button is live only when
     * the phone field matches its pattern and the code field is non-empty.
     */
    boolean isPhone = false, isMsg = false;
    /**
     * Four-digit code generated after the first request succeeds. It is empty until then, and it
     * is compared with the trimmed code field when next is tapped.
     */
    String randomMsg = "";
    /**
     * Number captured at the moment the code was issued, so a code cannot be used with a number
     * typed in afterwards.
     */
    String tempPhoneNo = "";// 保留输入的手机号

    @Override
    protected int getLayoutId() {
        // The SMS observer is created and registered here, before the layout id is returned, so it
        // listens for the whole life of the screen; onDestroy unregisters it.
        smsContent = new SmsContent(new Handler());
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
        return R.layout.activity_changerphone_setp2;
    }

    @Override
    protected void initWidget() {
        et_phone = (ClearEditText) getViewById(R.id.et_phone);
        et_msg = (ClearEditText) getViewById(R.id.et_msg);
        btn_time = (Button) getViewById(R.id.btn_time);
        btn_next = (Button) getViewById(R.id.btn_next);
        // Counts down 60000 ms in 1000 ms ticks while the timer button stays disabled. It is
        // started only after a successful first request.
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left: for example, 59000 ms left gives 59 formatted into
                // msg_time.
                btn_time.setText(String.format(getString(R.string.msg_time), millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Re-enables the button so a new code can be requested; the old randomMsg stays
                // valid until it is replaced.
                btn_time.setText(getString(R.string.msg_restart));
                btn_time.setEnabled(true);
            }
        };
    }

    @Override
    protected void eventOnClick() {
        et_phone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The pattern needs a leading 1, then one or more digits from 3 to 8, then nine
                // digits. This only gates the next button; the timer click checks the number
                // separately with CardTools.mobile.
                isPhone = ABRegUtil.isRegiest(s, "^[1][3-8]+\\d{9}");
                setEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_msg.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text counts here; the actual code is checked only on click.
                if (TextUtils.isEmpty(s)) {
                    isMsg = false;
                } else {
                    isMsg = true;
                }
                setEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btn_next.setOnClickListener(this);
        btn_time.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The code is checked first, then the number, so a correct code is rejected if the
                // number was edited after the code was issued, and the user must request a new
                // one.
                if (randomMsg.equals(et_msg.getText().toString().trim())) {
                    if (tempPhoneNo.equals(et_phone.getText().toString().trim())) {
                        showProgressDialog();
                        sendHttpRequest(ApiUtil.change_phone_tag);
                    } else {
                        // Clearing the code makes isMsg false through the watcher; the button is
                        // also disabled directly here.
                        et_msg.setText("");
                        btn_next.setEnabled(false);
                        btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
                        showToast("请重新获取验证码");
                    }
                } else {
                    showToast("验证码错误");
                }
                break;
            case R.id.btn_time:
                // Only a number accepted here starts the request chain, and no progress dialog is
                // shown on this path.
                if (CardTools.mobile(et_phone.getText().toString().trim())) {
                    sendHttpRequest(ApiUtil.register_setp1_tag);
                } else {
                    showToast("请输入正确手机号");
                }
                break;
        }
    }

    /**
     * Shared by both watchers; the background switches between the green and the disabled drawable
     * together with the enabled state.
     */
    private void setEnabled() {
        if (isPhone && isMsg) {
            btn_next.setEnabled(true);
            btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
        } else {
            btn_next.setEnabled(false);
            btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
        }
    }

    @Override
    protected void sendHttpRequest(int taskId) {
        // Only the three tags below are built here, and each branch reads the mobile number fresh
        // from the field.
        Task task = null;
        switch (taskId) {
            case ApiUtil.register_setp1_tag:
                task = ApiUtil.getTask(ApiUtil.register_setp1_url, taskId);
                task.addParam("mobile", et_phone.getText().toString().trim());
                // The signature is computed over the parameters already added and is appended
                // last, so it does not cover itself.
                String hm = task.getHMACM("API", ApiUtil.register_setp1_suffix, task.getParams());
                task.addParam("hmac", hm);
                break;
            case ApiUtil.register_setp3_tag:
                task = ApiUtil.getTask(ApiUtil.register_setp3_url, taskId);
                task.addParam("mobile", et_phone.getText().toString().trim());
                try {
                    // Sends the generated code inside the change_msg text, URL-encoded as UTF-8.
                    // This request is fired only from the success of the first one.
                    task.addParam("context", URLEncoder.encode(String.format(getString(R.string.change_msg), randomMsg), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case ApiUtil.change_phone_tag:
                task = ApiUtil.getTask(ApiUtil.change_phone_url, taskId, true);
                task.addParam("mobile", et_phone.getText().toString().trim());
                // The old number and the merchant number come from UserData, and the new number
                // comes from the field.
                task.addParam("old_mobile", UserData.getInstance().getPhone());
                task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
                // Signed with the fixed UPDATEMOB suffix over mobile, old_mobile and merchant_no.
                String hmac = task.getHMACM("API", "UPDATEMOB", task.getParams());
                task.addParam("hmac", hmac);
                break;
        }
        HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
            @Override
            public void onException(int taskId) {
                // Any failed request closes the dialog and shows the network error, whichever step
                // failed.
                dismissProgressDialog();
                showToast(getString(R.string.network_err));
            }

            @Override
            public void onComplete(String str, int taskId) {
                // There is no case for register_setp3_tag, so the result of the code-sending
                // request is ignored.
                switch (taskId) {
                    case ApiUtil.register_setp1_tag:
                        ParseResult parseResult = ParseUtil.getParseResult(str);
                        if (parseResult.isSucceed()) {
                            // On success the number is locked in, the code is generated, the
                            // countdown starts and the button is disabled, all before the
                            // code-sending request goes out.
                            tempPhoneNo = et_phone.getText().toString().trim();
                            randomMsg = RandomUtils.getRandomNumbers(4);
                            mCountDownTimer.start();
                            btn_time.setEnabled(false);
                            sendHttpRequest(ApiUtil.register_setp3_tag);
                        } else {
                            dismissProgressDialog();
                            showToast(parseResult.getError());
                        }
                        break;
                    case ApiUtil.change_phone_tag:
                        dismissProgressDialog();
                        ParseResult result = ParseUtil.getParseResult(str);
                        if (result.isSucceed()) {
                            // The new number is written to UserData and saved; then a local
                            // broadcast on the fragment action name lets listeners refresh.
                            UserData.getInstance().setPhone(et_phone.getText().toString().trim());
                            UserData.getInstance().saveUserInfo();
                            LocalBroadcastManager.getInstance(mContext)
                                    .sendBroadcast(new Intent("com.albeza.box.fragment.UserFragmnet"));
                            Intent intent = new Intent(mContext, MainActivity.class);
                            // CLEAR_TOP brings an existing MainActivity to the top and removes the
                            // screens above it, including this one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            showToast("修改手机号成功");
                        } else {
                            showToast(result.getError());
                        }
                        break;
                }
            }
        });
    }

    SmsContent smsContent;

    /**
     * Watches the SMS provider and copies a four-digit code from the newest unread inbox message
     * into the code field, which in turn runs the code watcher.
     */
    class SmsContent extends ContentObserver {
        private Cursor cursor = null;

        public SmsContent(Handler handler) {
            super(handler);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Queries only unread inbox messages, newest first by _id. Any unread message triggers
            // the fill, not just the one carrying this code.
            cursor = managedQuery(Uri.parse("content://sms/inbox"), new String[]{"_id", "address", "read", "body"},
                    "read=?", new String[]{"0"}, "_id desc");
            if (cursor != null && cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("read", "1");
                // Moves from before the first row to the newest unread message.
                cursor.moveToNext();
                int smsbodyColumn = cursor.getColumnIndex("body");
                String smsBody = cursor.getString(smsbodyColumn);
                // Util.getDynamicPassword takes four characters from the body, and the text
                // watcher then updates isMsg.
                et_msg.setText(Util.getDynamicPassword(smsBody, 4));
            }
            if (Build.VERSION.SDK_INT < 14) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onTick no longer touches the button, and unregisters the observer
        // set up in getLayoutId.
        mCountDownTimer.cancel();
        getContentResolver().unregisterContentObserver(smsContent);
    }
}
