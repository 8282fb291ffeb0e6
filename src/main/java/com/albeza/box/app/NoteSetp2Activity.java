/*
 * Collects the second registration step: ID number, account holder name, bank card number, account
 * province and city, and branch name. Values are kept in the shared NoteBean singleton, which
 * initWidget reads to refill the form and onStop writes back and saves. A set of boolean flags
 * tracks which inputs are valid; text watchers and picker results update them, and checkBtnNext
 * and checkWidget read them. Picking a city triggers the branch-list and bank-name requests, whose
 * responses fill a filterable popup under the branch field and the bank label. The Next button
 * sends the real-name check and, on success, opens NoteSetp3Activity.
 */
package com.albeza.box.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.view.ClearEditText;
import com.albeza.box.adapter.BankAdapter;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.BankInfo;
import com.albeza.box.bean.NoteBean;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.bean.ProvinceModel;
import com.albeza.box.util.CardTools;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.UserData;
import com.xml.parse.Datagram;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 注册信息第二步  个人信息
 */
public class NoteSetp2Activity extends ABBaseActivity implements View.OnClickListener {
    /**
     * 下一步
     */
    Button btn_next;

    /**
     * 身份证号码
     */
    ClearEditText et_sfzh;
    /**
     * 开户名
     */
    ClearEditText et_khm;
    /**
     * 银行卡号码
     */
    ClearEditText et_kh;
    /**
     * 开户行
     */
    TextView tv_khh;

    /**
     * Branch (开户支行) name field; typing in it filters the branch popup, and picking a popup row
     * writes the branch name here.
     */
    EditText ed_zh;
    /**
     * 开户省 / 开户市
     */
    TextView tv_ProvinceModel, tv_Citys;
    /**
     * 所选省份的下标
     */
    int account_province_id = -1;

    /**
     * 空信息提示判断
     */
    boolean isCardNO = false, isPersonNo = false, isPersonNameNo = false, isChoiceProvince = false,
            isChoiceCity = false, isZHinfo = false;
    /**
     * 预设值
     */
    NoteBean noteBean;

    /**
     * 省份城市
     */
    List<ProvinceModel> lists;

    /**
     * Adapter holding the branch list from the last successful get_bankcard_tag response; the
     * branch field's text is used as its filter.
     */
    BankAdapter listAdapter;
    /**
     * Branch popup; it stays null until a branch list has been parsed, so typing in the branch
     * field shows nothing before that.
     */
    private PopupWindow allfx;
    /**
     * Measured width of the branch field, refreshed before every draw and used as the popup width
     * so the list lines up with the field.
     */
    int width;
    /**
     * Closes this screen when the exit broadcast arrives.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notesetp2;
    }

    @Override
    protected void initWidget() {
        IntentFilter intentFilter = new IntentFilter();
        // Any local "com.cn.albeza.exit" broadcast closes this screen. The receiver is
        // unregistered in onDestroy.
        intentFilter.addAction("com.cn.albeza.exit");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver,
                intentFilter);

        // Shared form state; values restored below come from here and onStop writes the edits
        // back.
        noteBean = NoteBean.getInstance();

        btn_next = (Button) getViewById(R.id.btn_next);
        et_sfzh = (ClearEditText) getViewById(R.id.et_sfzh);
        et_khm = (ClearEditText) getViewById(R.id.et_khm);
        et_kh = (ClearEditText) getViewById(R.id.et_kh);
        ed_zh = (EditText) getViewById(R.id.et_zh);
        tv_khh = (TextView) getViewById(R.id.tv_khh);
        tv_ProvinceModel = (TextView) getViewById(R.id.tv_ProvinceModel);
        tv_Citys = (TextView) getViewById(R.id.tv_Citys);

        // Province models, each holding its cities; account_province_id is an index into this
        // list.
        lists = ParseUtil.getProvinceModel(mContext);

        // Records the field width on each pre-draw pass; returning true lets the draw go ahead.
        ed_zh.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        width = ed_zh.getMeasuredWidth();
                        return true;
                    }
                });
        ed_zh.addTextChangedListener(new TextWatcher() {
            // 输入前，文本变化之前
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Filters and shows the popup only when text is non-empty and a branch list was
                // loaded; clearing the field leaves the popup as it is.
                if (!TextUtils.isEmpty(s)) {
                    if (allfx != null) {
                        listAdapter.getFilter().filter(s);
                        allfx.showAsDropDown(ed_zh);

                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Each restored non-empty value also sets its flag, so a returning user keeps their valid
        // state without retyping.
        if (!TextUtils.isEmpty(noteBean.getSfzh())) {
            et_sfzh.setText(noteBean.getSfzh());
            isPersonNo = true;
        }
        if (!TextUtils.isEmpty(noteBean.getKhm())) {
            et_khm.setText(noteBean.getKhm());
            isPersonNameNo = true;
        }
        if (!TextUtils.isEmpty(noteBean.getKh())) {
            et_kh.setText(noteBean.getKh());
            isCardNO = true;
        }
        if (!TextUtils.isEmpty(noteBean.getAccount_province())) {
            tv_ProvinceModel.setText(noteBean.getAccount_province());
            isChoiceProvince = true;
        }

        // The stored province id is its index in lists; -1, while none was chosen, blocks opening
        // the city list.
        account_province_id = noteBean.getAccount_province_id();

        if (!TextUtils.isEmpty(noteBean.getAccount_city())) {
            tv_Citys.setText(noteBean.getAccount_city());
            isChoiceCity = true;

            // A stored city means the card and city are known, so the branch list is fetched again
            // to rebuild the popup.
            sendHttpRequest(ApiUtil.get_bankcard_tag);

        }
        if (!TextUtils.isEmpty(noteBean.getKhh())) {
            tv_khh.setText(noteBean.getKhh());
        }
        if (!TextUtils.isEmpty(noteBean.getZh())) {
            ed_zh.setText(noteBean.getZh());
            isZHinfo = true;
        }


        // Updates the Next button's look from the restored flags.
        checkBtnNext();
    }

    @Override
    protected void eventOnClick() {
        btn_next.setOnClickListener(this);
        tv_ProvinceModel.setOnClickListener(this);
        tv_Citys.setOnClickListener(this);

        et_sfzh.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (!TextUtils.isEmpty(s)) {
                    // The ID-number flag becomes true only when checkCard returns false. Clearing
                    // the field clears the flag and leaves the button state as it was.
                    if (!CardTools.getInstance().checkCard(s.toString())) {
                        isPersonNo = true;
                    } else {
                        isPersonNo = false;
                    }
                    checkBtnNext();
                } else {
                    isPersonNo = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Any non-empty holder name counts as valid.
        et_khm.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (!TextUtils.isEmpty(s)) {
                    isPersonNameNo = true;

                } else {
                    isPersonNameNo = false;
                }

                checkBtnNext();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_kh.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any change to the card number clears the province and city labels and flags, so
                // they must be picked again for the new card.
                tv_ProvinceModel.setText("");
                tv_Citys.setText("");
                isChoiceProvince = false;
                isChoiceCity = false;


                if (!TextUtils.isEmpty(s)) {
                    String str = s.toString();
                    // The flag follows CardTools.isBankCardNo for non-empty input; an emptied
                    // field keeps the previous flag value and the button state.
                    if (CardTools.isBankCardNo(str)) {
                        isCardNO = true;
                    } else {
                        isCardNO = false;
                    }
                    checkBtnNext();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Second watcher on the branch field: the one added in initWidget drives the popup, while
        // this one keeps isZHinfo in step with the text.
        ed_zh.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (!TextUtils.isEmpty(s)) {
                    isZHinfo = true;
                } else {
                    isZHinfo = false;
                }
                checkBtnNext();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        Bundle mBundle;
        switch (v.getId()) {
            case R.id.btn_next:
                // checkWidget shows a toast for the first invalid input; only when all pass is the
                // real-name request sent behind a progress dialog.
                if (checkWidget()) {
                    showProgressDialog();
                    sendHttpRequest(ApiUtil.auto_state_tag);
                }
                break;
            case R.id.tv_ProvinceModel:
                // The province list opens only after a valid card number, since editing the card
                // clears the province choice.
                if (isCardNO) {
                    mBundle = new Bundle();
                    mBundle.putInt("tag", 0);
                    mBundle.putString("title", getString(R.string.text_select_p));
                    // Tag 0 marks a province pick; onActivityResult handles the province result
                    // under result code 100.
                    mBundle.putSerializable("list", (Serializable) lists);
                    goActivity(SelectAddActivity.class, mBundle);
                } else {
                    showToast("请输入正确银行卡号");
                }
                break;
            case R.id.tv_Citys:
                // account_province_id holds the index of the chosen province in lists, and -1 means none is
                // chosen. It selects which province's cities are passed on.
                if (account_province_id == -1) {
                    showToast(getString(R.string.select_pro));
                    return;
                }
                mBundle = new Bundle();
                mBundle.putInt("tag", 1);
                mBundle.putString("title", getString(R.string.text_select_c));
                mBundle.putSerializable("list",
                        (Serializable) lists.get(account_province_id).getCitys());
                goActivity(SelectAddActivity.class, mBundle);
                break;
            default:
                break;
        }
    }

    /**
     * 检查是否为空
     *
     * @return false 有空值 true 无空值
     */
    private boolean checkWidget() {
        // Checks the flags in form order and stops at the first false one, so only one toast shows
        // per tap; returns true only when all six are set.
        boolean flag = false;
        if (!isPersonNo) {
            showToast("请输入正确的身份证号");
        } else if (!isPersonNameNo) {
            showToast("请输入开户名");
        } else if (!isCardNO) {
            showToast("请输入正确银行卡号");
        } else if (!isChoiceProvince) {
            showToast("请选择省份");
        } else if (!isChoiceCity) {
            showToast("请选择城市");
        } else if (!isZHinfo) {
            showToast("请输入开户支行");
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 检查按钮下一步是否可以用
     *
     * @return 始终为 true
     */
    private boolean checkBtnNext() {
        // Looks at five flags; isChoiceProvince is checked only in checkWidget. Setting the button
        // enabled and switching its background are tied to this branch.
        if (isPersonNo && isPersonNameNo && isCardNO && isChoiceCity
                && isZHinfo) {
            btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
            btn_next.setEnabled(true);
        } else {
            btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
        }

        // The result is always true and onClick does not read it.
        return true;
    }

    @Override
    protected void sendHttpRequest(int taskId) {
        // Each known task id builds its own Task with its own URL and parameters; the shared
        // callback below dispatches on the returned tag.
        Task task = null;
        switch (taskId) {
            // 获取银行卡支行信息
            case ApiUtil.get_bankcard_tag:
                task = ApiUtil.getTask(ApiUtil.get_bankcard_url, taskId);
                task.addParam("account_no", et_kh.getText().toString().trim());
                try {
                    // Drops every "市" from the stored city before URL-encoding it as UTF-8, so a
                    // city stored as "X市" is sent as "X"; if encoding fails, cityName is left out.
                    task.addParam("cityName", URLEncoder.encode(noteBean.getAccount_city().replace("市", ""), "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                break;
            // 获取银行卡开户行信息
            case ApiUtil.get_bankcardInfn_tag:
                task = ApiUtil.getTask(ApiUtil.get_bankcardInfo_url, taskId);
                task.addParam("cardNo", et_kh.getText().toString().trim());
                break;
            // 实名认证
            case ApiUtil.auto_state_tag:
                task = ApiUtil.getTask(ApiUtil.auto_state_url, taskId);
                task.addParam("mobile", UserData.getInstance().getPhone());
                LogUtils.d("UserData.getInstance().getPhone()="+UserData.getInstance().getPhone());
                task.addParam("account_name", et_khm.getText().toString().trim());
                task.addParam("account_no", et_kh.getText().toString().trim());
                task.addParam("id_card_no", et_sfzh.getText().toString().trim().toUpperCase());
                // The HMAC is computed from the parameters as they stand at this point, with the
                // plain holder name and the upper-cased ID number.
                String mHMAC = task.getHMACM("API", "REALNAMEAUTH", task.getParams());
                try {
                    // After signing, account_name is added again, URL-encoded as UTF-8, and the
                    // signature is added as hmac.
                    task.addParam("account_name", URLEncoder.encode(et_khm.getText().toString().trim(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                task.addParam("hmac", mHMAC);
                break;
            default:
                break;
        }
        // One callback serves every task id; the progress dialog is dismissed on each response and
        // on network errors.
        HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

            @Override
            public void onComplete(String content, int tag) {
                dismissProgressDialog();
                switch (tag) {
                    case ApiUtil.get_bankcard_tag:
                        // The body is read as a JSON array of branches, each with bank_name and
                        // cnaps_no; a missing key raises JSONException and no popup is built for
                        // that response.
                        ParseResult mResult = ParseUtil.getParseResult(content);
                        List<BankInfo> mList = new ArrayList<BankInfo>();
                        if (mResult.isSucceed()) {
                            try {
                                JSONArray jsonArray = new JSONArray(mResult.getBody());
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject mJSONObject = jsonArray.getJSONObject(i);
                                    String bank_name = mJSONObject.getString("bank_name");
                                    String cnaps_no = mJSONObject.getString("cnaps_no");
                                    mList.add(new BankInfo(bank_name, cnaps_no));
                                }

                                // Builds a fresh popup with a list view on each successful lookup,
                                // replacing the previous adapter and popup.
                                View allview = getLayoutInflater().inflate(R.layout.item_main_select_bank, null);
                                ListView listview = (ListView) allview.findViewById(R.id.listview);
                                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Picking a row stores its CNAPS number and branch name in
                                        // NoteBean and copies the name into the field, moving the
                                        // cursor to its end.
                                        BankInfo mBankInfo = (BankInfo) parent.getItemAtPosition(position);
                                        String bank_name = mBankInfo.getBank_name();
                                        String cnaps_no = mBankInfo.getCnaps_no();
                                        if (!TextUtils.isEmpty(cnaps_no)) {
                                            noteBean.setCnaps_no(cnaps_no);
                                        }

                                        if (!TextUtils.isEmpty(bank_name)) {
                                            noteBean.setZh(bank_name);
                                            // Setting the text runs both branch-field watchers,
                                            // which sets isZHinfo and refreshes the Next button.
                                            ed_zh.setText(bank_name);
                                            ed_zh.setSelection(ed_zh.getText()
                                                    .toString().length());
                                        }

                                        // Closes the popup after a pick; its own text change may
                                        // also have called showAsDropDown.
                                        allfx.dismiss();
                                    }
                                });
                                listAdapter = new BankAdapter(mContext);
                                listAdapter.setAllList(mList);
                                listAdapter.addAll(mList);

                                listview.setAdapter(listAdapter);
                                // Focusable popup with a width matching the branch field; outside
                                // touches together with the background drawable let a tap outside
                                // dismiss it.
                                allfx = new PopupWindow(allview, width, LayoutParams.WRAP_CONTENT, true);
                                allfx.setFocusable(true);
                                allfx.setOutsideTouchable(true);
                                allfx.setBackgroundDrawable(new BitmapDrawable());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(mResult.getErrMsg());
                        }
                        break;
                    // 解析开户行信息
                    case ApiUtil.get_bankcardInfn_tag:
                        // The bank-name response is read through Datagram; only a success value of
                        // the string "true" updates the label and NoteBean, and other replies are
                        // ignored.
                        Datagram datagram = new Datagram(content);
                        if ("true".equals(datagram.getStrFas("success"))) {
                            String message = datagram.getStrFas("msg");
                            tv_khh.setText(message);
                            noteBean.setKhh(message);
                        }
                        break;
                    case ApiUtil.auto_state_tag:
                        dismissProgressDialog();
                        // On success the body's check_identity_status is stored in NoteBean before
                        // moving to step 3; a parse error shows a toast and stays on this screen.
                        ParseResult mResult_car = ParseUtil.getParseResult(content);
                        if (mResult_car.isSucceed()) {
                            try {
                                JSONObject jsonObject = new JSONObject(mResult_car.getBody());
                                String check_identity_status = jsonObject.getString("check_identity_status");
                                noteBean.setCheck_identity_status(check_identity_status);
                                goActivity(NoteSetp3Activity.class);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast("解析异常");
                            }
                        } else {
                            // A failed real-name check shows the server's error text.
                            showToast(mResult_car.getError());
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onException(int tag) {
                dismissProgressDialog();
                showToast(getString(R.string.network_err));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 100 returns a province, and its "tag" extra is that province's index in
        // lists. Choosing a province resets the city label, the city flag and the stored city.
        if (resultCode == 100) {
            // The province index arrives in the "tag" extra; -1 when it is missing, which keeps
            // the city list blocked.
            account_province_id = data.getIntExtra("tag", -1);
            String account_province = data.getStringExtra("text");
            noteBean.setAccount_province(account_province);
            noteBean.setAccount_province_id(account_province_id);
            tv_ProvinceModel.setText(account_province);
            // The city label goes back to its prompt and the stored city is cleared, since cities
            // belong to one province.
            tv_Citys.setText(getString(R.string.text_select_c));
            noteBean.setAccount_city("");
            isChoiceProvince = true;
            isChoiceCity = false;
        } else if (resultCode == 101) {
            // Result code 101 returns a city, which completes the address.
            String account_city = data.getStringExtra("text");
            noteBean.setAccount_city(account_city);
            tv_Citys.setText(account_city);
            isChoiceCity = true;
            checkBtnNext();
            // Fetches the branch list for the card and city, and the bank name for the card, as
            // two separate requests.
            sendHttpRequest(ApiUtil.get_bankcard_tag);
            sendHttpRequest(ApiUtil.get_bankcardInfn_tag);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the text fields back to NoteBean and saves each time the screen stops; province
        // and city were already stored when they were picked.
        noteBean.setSfzh(et_sfzh.getText().toString().trim());
        noteBean.setKhm(et_khm.getText().toString().trim());
        noteBean.setKh(et_kh.getText().toString().trim());
        noteBean.setKhh(tv_khh.getText().toString().trim());
        noteBean.setZh(ed_zh.getText().toString().trim());
        noteBean.save();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initWidget.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }

}
