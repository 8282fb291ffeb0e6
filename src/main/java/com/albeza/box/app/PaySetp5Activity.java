/*
 * Asks for a mobile number, then submits a card-swipe payment with a password carried in from an
 * earlier screen. It then sends the number against the resulting order and uploads the signature
 * picture. initWidget reads the card fields, order key and password from the incoming bundle and
 * encrypts the password once, and the phone watcher enables the next button only for a valid
 * number. sendHttpRequest builds the three requests, and its callback runs them in the order
 * swipe, phone, signature, each starting only after the previous one reports success. The chain
 * ends in PaySetp6Activity, with success set to yes or no in the bundle.
 */
package com.albeza.box.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.fenvitia.android.api.FileItem;
import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABFileUtil;
import com.fenvitia.android.view.ClearEditText;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.enc.EncRSA;
import com.albeza.box.enc.Md5;
import com.albeza.box.util.CardTools;
import com.albeza.box.util.RandomUtils;
import com.albeza.box.util.TimeUtil;
import com.albeza.box.util.UserData;
import com.xml.parse.Datagram;

import java.util.HashMap;
import java.util.Map;

public class PaySetp5Activity extends DeviceActivity implements
        View.OnClickListener {

    /**----------控件---------*/
    Button btn_next;
    /**
     * Assigned in eventOnClick rather than initWidget; the favcardholder request reads it, so that
     * method must have run first.
     */
    ClearEditText et_phone; // 手机号

    /**-----使用到的自定义类变量------*/
    CustomDialog mCustomDialog;


    /**
     * Encrypted once in initWidget from the bundle's pwd and reused by every swipe request,
     * including resubmissions.
     */
    String encPwd; // 加密后的密码

    /**
     * Swiped card fields. trackMsg, divNo and transTime feed the digests, and every entry is
     * copied into the swipe request.
     */
    Map<String, String> cardInfo;
    long orderIdKeyBefore; // 计算前的orderIdKey
    /**
     * orderIdKeyBefore plus 20181818, so 1000 gives 20182818. It is used only inside the hmac,
     * while billNo sends the unshifted value.
     */
    long orderIdKeyAfter; // 计算后的orderIdKey


    @Override
    protected int getLayoutId() {
        return R.layout.activity_paysetp5;
    }

	@SuppressWarnings("unchecked")
	@Override
    protected void initWidget() {
        titleBar = (TitleBar) getViewById(R.id.titleBar);
        btn_next = (Button) getViewById(R.id.btn_next);

        cardInfo = (Map<String, String>) bundle.getSerializable("cardinfo");
        // Long.parseLong throws NumberFormatException if orderIdKeyBefore is missing or not a
        // decimal string.
        orderIdKeyBefore = Long.parseLong(bundle.getString("orderIdKeyBefore"));
        orderIdKeyAfter = orderIdKeyBefore + 20181818;
        LogUtils.d("计算之后的orderIdKey="+orderIdKeyAfter);
        // Encrypting here rather than in onClick means a resubmitted swipe carries the same
        // encPwd.
        try {
            encPwd = EncRSA.EncPass(bundle.getString("pwd"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_next.setOnClickListener(this);

    }

    @Override
    protected void eventOnClick() {
        super.eventOnClick();

        et_phone = (ClearEditText) getViewById(R.id.et_phone);

        // The whole text is re-checked on every edit. A valid number enables the button with the
        // green background, and anything else disables it with the disabled background, so the
        // button state follows the current text.
        et_phone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // 手机号合法时才可点下一步
                if (s != null && CardTools.mobile(s.toString())) {
                    btn_next.setEnabled(true);
                    btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
                } else {
                    btn_next.setEnabled(false);
                    btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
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

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The button is not disabled here. The progress dialog stays up until a step fails or
            // the chain finishes.
            case R.id.btn_next:
                showProgressDialog();
                sendHttpRequest(ApiUtil.swip_card_tag);
                break;
        }
    }

    @Override
    protected void sendHttpRequest(int taskId) {
        Task task = null;
        switch (taskId) {
            case ApiUtil.swip_card_tag:
                task = ApiUtil.getTask(ApiUtil.SWIP_CARD_URL, taskId);
                // 是否加急 "0表示普通，1表示加急"
                task.addParam("fastGetMoney", "1");
                // 开户行联行号
                task.addParam("settleId", bundle.getString("bankId"));
                // 传 merGather
                task.addParam("tradeId", "merGather");
                // 提现总金额
                task.addParam("amount", bundle.getString("money"));
                // 卡密码 加密后的卡密码
                task.addParam("cardPwd", encPwd);
                // 账单号码
                task.addParam("billNo", orderIdKeyBefore + "");

                // 加密根据 登录手机号+交易金额+磁道信息+OrderIdKey
                String tempTrackMsg = cardInfo.get("trackMsg");
                // The hmac input joins phone, amount, track data and the shifted key in that
                // order, and its MD5 is sent. Reordering the parts or changing the key changes the
                // digest.
                String tempHmac = UserData.getInstance().getPhone()
                        + bundle.getString("money") + tempTrackMsg
                        + orderIdKeyAfter;
                String hmac = Md5.encode(tempHmac);
                LogUtils.d("hmac md5后=" + hmac);
                task.addParam("hmac", hmac);

                // divNo + 磁道信息 + 加密后的卡密码 + 金额 + 交易时间
                String MD5 = cardInfo.get("divNo") + cardInfo.get("trackMsg")
                        + encPwd + bundle.getString("money")
                        + cardInfo.get("transTime");
                String md = Md5.encode(MD5);
                LogUtils.d("md之后数据：" + md);
                task.addParam("transMac", md);
                // 商户号
                task.addParam("merchantNo", UserData.getInstance().getMerchantNo());
                // 流水号 时间+四位数
                task.addParam("mbsSeqNo", TimeUtil.getCurrentTime("yyyyMMddHHmmss") + RandomUtils.getRandomNumbers(4));
                // 交易来源
                task.addParam("transSource", "SUPER_K");
                // 刷卡数据
                for (Map.Entry<String, String> entry : cardInfo.entrySet()) {
                    task.addParam(entry.getKey(), entry.getValue());
                }
                break;
            case ApiUtil.favcardholder_tag:
                // Links the trimmed phone number to the orderId the swipe returned, so this step
                // can only run after a swipe success has filled the bundle.
                task = ApiUtil.getTask(ApiUtil.FAVCARDHOLDER_CODE, taskId);
                task.addParam("mobile", et_phone.getText().toString().trim());
                // 获取的是交易成功返回的Id值
                task.addParam("id", bundle.getString("orderId"));
                task.addParam("merchantNo", UserData.getInstance().getMerchantNo());
                break;
            case ApiUtil.signupload_tag:
                task = ApiUtil.getTask(ApiUtil.SIGN_UPLOAD_URL, taskId, true);
                // 上传的图片
                String signPicPath = ABFileUtil.SD_CARD_PATH + PaySetp3Activity.signPic
                        + bundle.getString("tempOrderId") + ".png";
                FileItem fileitem = new FileItem(signPicPath, bundle.getString("orderId") + ".png");
                Map<String, FileItem> fileItems = new HashMap<String, FileItem>();
                fileItems.put("signPic", fileitem);
                task.setAttachments(fileItems);
                break;
            default:
                break;
        }
        HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

            @Override
            public void onException(int tag) {
                // Every network failure dismisses the progress dialog first. A swipe failure only
                // shows a toast. Phone and upload failures show non-cancellable dialogs whose only
                // button repeats that same step, so the completed swipe is not sent again.
                dismissProgressDialog();
                switch (tag) {
                    case ApiUtil.swip_card_tag:
                        showToast(getString(R.string.network_err));
                        break;
                    case ApiUtil.favcardholder_tag:
                        mCustomDialog = new CustomDialog(mContext);
                        mCustomDialog.setMessage("网络异常01")
                                .setPositiveButton("重试", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendHttpRequest(ApiUtil.favcardholder_tag);
                                    }
                                }).show();
                        mCustomDialog.setCancelable(false);
                        break;
                    case ApiUtil.signupload_tag:
                        mCustomDialog = new CustomDialog(mContext);
                        mCustomDialog.setMessage("网络异常02")
                                .setPositiveButton("重试", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendHttpRequest(ApiUtil.signupload_tag);
                                    }
                                }).show();
                        mCustomDialog.setCancelable(false);
                        LogUtils.d("签名照上传回应");
                        break;
                }
            }

            @Override
            public void onComplete(String str, int tag) {
                switch (tag) {
                    case ApiUtil.swip_card_tag:
                        Datagram dataParam = new Datagram(str);
                        dataParam.getHeader("mbsSeqNo"); // 流水号
                        // On success, orderId, amount and success=yes go into the bundle, and the
                        // phone step starts with the progress dialog still shown. A succeed header
                        // that is neither true nor false runs neither branch.
                        if ("true".equals(dataParam.getHeader("succeed"))) {
                            //刷卡返回的数据
                            bundle.putString("orderId", dataParam.get("orderId"));
                            bundle.putString("amount", dataParam.get("amount"));
                            bundle.putString("success", "yes");
                            sendHttpRequest(ApiUtil.favcardholder_tag);
                        }
                        // A declined swipe sends errMsg and success=no to PaySetp6Activity.
                        if ("false".equals(dataParam.getHeader("succeed"))) {
                            dismissProgressDialog();
                            String errMessage = dataParam.getHeader("errMsg");
                            bundle.putString("errMsg", errMessage);
                            bundle.putString("success", "no");
                            goActivity(PaySetp6Activity.class, bundle);
                        }
                        break;
                    case ApiUtil.favcardholder_tag:
                        Datagram favDataParam = new Datagram(str);
                        // Only a confirmed phone step starts the upload. A false result offers a
                        // retry of the phone step alone.
                        if ("true".equals(favDataParam.getHeader("succeed"))) {
                            LogUtils.d("手机号上传成功");
                            sendHttpRequest(ApiUtil.signupload_tag);
                        }
                        if ("false".equals(favDataParam.getHeader("succeed"))) {
                            LogUtils.d("手机号上传失败");
                            dismissProgressDialog();
                            favDataParam.getHeader("errMsg");
                            mCustomDialog = new CustomDialog(mContext);
                            mCustomDialog.setMessage("网络异常01")
                                    .setPositiveButton("重试", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sendHttpRequest(ApiUtil.favcardholder_tag);
                                        }
                                    }).show();
                            mCustomDialog.setCancelable(false);
                        }
                        break;
                    case ApiUtil.signupload_tag:
                        // The upload ends the chain. A true result goes to PaySetp6Activity with
                        // the bundle still marked success=yes, and a false result offers a retry
                        // of the upload only.
                        dismissProgressDialog();
                        Datagram signDataParam = new Datagram(str);
                        if ("true".equals(signDataParam.getHeader("succeed"))) {
                            LogUtils.d("签名照上传成功");
                            goActivity(PaySetp6Activity.class, bundle);
                        }
                        if ("false".equals(signDataParam.getHeader("succeed"))) {
                            LogUtils.d("签名照上传失败");
                            signDataParam.getHeader("errMsg");
                            mCustomDialog = new CustomDialog(mContext);
                            mCustomDialog.setMessage("网络异常02")
                                    .setPositiveButton("重试", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sendHttpRequest(ApiUtil.signupload_tag);
                                        }
                                    }).show();
                            mCustomDialog.setCancelable(false);
                        }
                        break;
                }
            }
        });
    }

}
