/*
 * Shows an account's basic merchant details, lets the user correct the rows named in the account's
 * failed-item text, and submits them. initWidget reads the Account from the bundle, fills six
 * inputs and maps server field keys to their row layouts. It paints each flagged row red and
 * enables its input. The commit button is enabled only when the flag stays set after the
 * merchant-name checks. The commit click sends a signed update request, and a successful reply
 * closes the screen.
 */
package com.albeza.box.app;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.Account;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.util.ParseUtil;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccBasicActivity extends ABBaseActivity implements View.OnClickListener {

    EditText tv_shmc, tv_shbh, tv_jyss, tv_adds, tv_jjbh, tv_phone;
    Button btn_commit;
    Account mAccount;
    /**
     * Maps each server field key to its row layout; each row is expected to hold its EditText at
     * child index 1.
     */
    ArrayMap<String, View> map = new ArrayMap<String, View>();
    /**
     * Set when a row matches the failed-item text; any merchant-name check that fails clears it,
     * which disables the commit button.
     */
    boolean isRedError = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_basic;
    }

    @Override
    protected void initWidget() {
        mAccount = (Account) bundle.getSerializable("list");
        btn_commit = (Button) getViewById(R.id.btn_commit);
        tv_shmc = (EditText) getViewById(R.id.tv_shmc);
        tv_shbh = (EditText) getViewById(R.id.tv_shbh);
        tv_jyss = (EditText) getViewById(R.id.tv_jyss);
        tv_adds = (EditText) getViewById(R.id.tv_adds);
        tv_jjbh = (EditText) getViewById(R.id.tv_jjbh);
        tv_phone = (EditText) getViewById(R.id.tv_phone);

        tv_shmc.setText(mAccount.getMerchant_name());
        tv_shbh.setText(mAccount.getMerchant_no());
        // Province and city are joined into one field for display only; neither is sent in the
        // update request.
        tv_jyss.setText(mAccount.getProvince() + mAccount.getCity());
        tv_adds.setText(mAccount.getAddress());
        tv_jjbh.setText(mAccount.getTerminal_no());
        tv_phone.setText(mAccount.getMobile_username());
        // The keys must match the names used in the failed-item text, since matching is done on
        // these strings.
        map.put("merchant_name", getViewById(R.id.layout_shmc));
        map.put("merchant_no", getViewById(R.id.layout_shbh));
        map.put("province", getViewById(R.id.layout_province));
        map.put("address", getViewById(R.id.layout_adds));
        map.put("terminal_no", getViewById(R.id.layout_jjbh));
        map.put("mobile_username", getViewById(R.id.layout_phone));

        if (!TextUtils.isEmpty(mAccount.getFailed_item())) {
            Set<Map.Entry<String, View>> sets = map.entrySet();
            for (Map.Entry<String, View> entry : sets) {
                // This is a substring test, so one key found anywhere inside the failed-item text
                // marks the row; "account_province" is taken out first, being a settlement item.
                if (mAccount.getFailed_item().replace("account_province", "").contains(entry.getKey())) {
                    View view = entry.getValue();

                    view.setBackgroundResource(R.drawable.err_red_corner_normal);

                    // The cast assumes the second child of every mapped row is an EditText;
                    // another layout would throw ClassCastException here.
                    EditText child = (EditText) ((ViewGroup) view).getChildAt(1);
                    // Puts the cursor after the existing text, so "abc" gives index 3 and an empty
                    // field gives 0.
                    int index = TextUtils.isEmpty(child.getText().toString()) ? 0 : child.getText().toString().length();

                    child.setSelection(index);
                    child.setEnabled(true);
                    isRedError = true;

                    if ("merchant_name".equals(entry.getKey())) {
                        String text = child.getText().toString().trim();
                        // Matches any single ASCII or full-width punctuation mark; it is used with
                        // find(), so one such mark anywhere rejects the name.
                        String reg1 = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                        // Used with matches(), so it rejects digit-only names such as "12345", and
                        // also an empty name, since "*" allows zero digits.
                        String reg2 = "[0-9]*";
                        // Used with matches(), so letter-only names such as "Shop" are rejected,
                        // while mixed names such as "A1 shop" pass.
                        String reg3 = "[a-zA-Z]+";

                        Pattern p = Pattern.compile(reg1);
                        Matcher m = p.matcher(text);
                        Pattern p1 = Pattern.compile(reg2);
                        Matcher m1 = p1.matcher(text);
                        Pattern p2 = Pattern.compile(reg3);
                        Matcher m2 = p2.matcher(text);

                        // Each failing check shows the same message and clears the flag, so the
                        // commit button below stays disabled.
                        if (m.find()) {
                            showToast(getString(R.string.note_step1_merchantname1));
                            isRedError = false;
                        } else if (m1.matches()) {
                            showToast(getString(R.string.note_step1_merchantname1));
                            isRedError = false;
                        } else if (m2.matches()) {
                            showToast(getString(R.string.note_step1_merchantname1));
                            isRedError = false;
                        }
                    }
                }
            }
        }

        // The button is enabled only if a row was flagged and no merchant-name check failed.
        if (isRedError) {
            btn_commit.setBackgroundResource(R.drawable.btn_lvse_select_bg);
            btn_commit.setEnabled(true);
        } else {
            btn_commit.setBackgroundResource(R.drawable.btn_enabled_select_bg);
            btn_commit.setEnabled(false);
        }
    }

    @Override
    protected void eventOnClick() {
        btn_commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                sendHttpRequest(ApiUtil.updata_acc_info_tag);
                break;
        }
    }


    @Override
    protected void sendHttpRequest(int taskId) {
        showProgressDialog();
        tv_jyss.getText().toString().trim();
        Task task = ApiUtil.getTask(ApiUtil.updata_acc_info_url, taskId, true);
        task.addParam("merchant_no", tv_shbh.getText().toString().trim());
        // Every space is removed, not only those at the ends, so "A B" is sent as "AB".
        task.addParam("merchant_name", tv_shmc.getText().toString().trim().replace(" ", ""));
        task.addParam("address", tv_adds.getText().toString().trim());
        task.addParam("terminal_no", tv_jjbh.getText().toString().trim());
        // The HMAC is computed over the four parameters added above, so it must come after them
        // and before the hmac parameter itself is added.
        String hmac = task.getHMACM("API", "ACCOUNTCLIENT", task.getParams());
        task.addParam("hmac", hmac);
        HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
            @Override
            public void onComplete(String httpResult, int tag) {
                dismissProgressDialog();
                ParseResult result = ParseUtil.getParseResult(httpResult);
                // On success the server's message is shown and the activity closes; on failure it
                // stays open with the inputs kept.
                if (result.isSucceed()) {
                    showToast(result.getError());
                    TextUtils.isEmpty(result.getBody());
                    finish();
                } else {
                    showToast(result.getError());
                }
            }

            @Override
            public void onException(int tag) {
                // A transport failure only hides the progress dialog, so the user can press commit
                // again.
                dismissProgressDialog();
            }
        });
    }

}
