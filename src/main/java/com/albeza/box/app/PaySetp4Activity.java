/*
 * Collects an optional six-digit card password on a custom numpad, submits a card-swipe payment,
 * and once it succeeds uploads the signature picture. initWidget reads the swiped card fields and
 * the order key from the incoming bundle and builds six placeholder images, which the text watcher
 * repaints as digits arrive. The next button encrypts the password and starts the swipe request.
 * sendHttpRequest builds both requests, and its shared callback chains them, so the upload only
 * runs after a successful swipe has put orderId into the shared bundle. A declined swipe leads to
 * PaySetp6Activity, and a finished upload leads to PaySetp7Activity.
 */
package com.albeza.box.app;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitia.android.api.FileItem;
import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABFileUtil;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.enc.EncRSA;
import com.albeza.box.enc.Md5;
import com.albeza.box.util.RandomUtils;
import com.albeza.box.util.TimeUtil;
import com.albeza.box.util.UserData;
import com.albeza.box.view.NumpadPwd;
import com.xml.parse.Datagram;

import java.util.HashMap;
import java.util.Map;

public class PaySetp4Activity extends DeviceActivity implements
        View.OnClickListener {

    /**----------控件---------*/
    Button btn_next;
    LinearLayout layout_pwd; // 密码框
    TextView tv_pwd;
    NumpadPwd mNumpad; // 数字键盘

    /**-----使用到的自定义类变量------*/
    CustomDialog mCustomDialog;

    /**-----标识------*/
    int pwdNum = 6;

    /**
     * Set in onClick just before the swipe request is sent; it feeds both the cardPwd parameter
     * and the transMac digest.
     */
    String encPwd; // 加密后的密码

    /**
     * Swiped card fields passed in under cardinfo. trackMsg, divNo and transTime are read for the
     * digests, and every entry is also copied into the swipe request.
     */
    Map<String, String> cardInfo;
    long orderIdKeyBefore; // 计算前的orderIdKey
    /**
     * Derived in initWidget as orderIdKeyBefore plus 20181818, so 1000 becomes 20182818. Only the
     * hmac input uses it, while billNo sends the value before the addition.
     */
    long orderIdKeyAfter; // 计算后的orderIdKey

    /**
     * Built when the upload request is made and also stored in the bundle under signPicPath, so it
     * travels on in the bundle passed to PaySetp7Activity.
     */
    String signPicPath=""; // 图片路径

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paysetp4;
    }

	@SuppressWarnings("unchecked")
	@Override
    protected void initWidget() {
        titleBar = (TitleBar) getViewById(R.id.titleBar);
        tv_pwd = (TextView) getViewById(R.id.tv_pwd);
        layout_pwd = (LinearLayout) getViewById(R.id.llayout_pwd);
        mNumpad = (NumpadPwd) getViewById(R.id.numpad);
        btn_next = (Button) getViewById(R.id.btn_next);


        // The bundle must carry cardinfo as a serializable string map and orderIdKeyBefore as a
        // decimal string. Long.parseLong throws NumberFormatException on a missing or non-numeric
        // value, which stops initialisation.
        cardInfo = (Map<String, String>) bundle.getSerializable("cardinfo");
        orderIdKeyBefore = Long.parseLong(bundle.getString("orderIdKeyBefore"));
        orderIdKeyAfter = orderIdKeyBefore + 20181818;
        LogUtils.d("计算之后的orderIdKey="+orderIdKeyAfter);

        // Links the numpad to tv_pwd; the text of tv_pwd is what the watcher counts and what
        // onClick encrypts.
        mNumpad.setTextView(tv_pwd);

        // One shared 100 by 100 pixel params object sizes all six placeholders, and each starts as
        // the empty pwd_line image.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);
        for (int i = 0; i < pwdNum; i++) {
            ImageView ivew = new ImageView(mContext);
            ivew.setLayoutParams(params);
            ivew.setPadding(20, 0, 20, 0);
            ivew.setImageResource(R.drawable.pwd_line);
            layout_pwd.addView(ivew);
        }

        btn_next.setOnClickListener(this);

    }

    @Override
    protected void eventOnClick() {
        super.eventOnClick();

        titleBar.setShowRight(View.INVISIBLE);

        // Repaints the placeholders after every change: with 3 characters entered, children 0 to 2
        // show pwd_roll and 3 to 5 show pwd_line. Each child is cast to ImageView, so layout_pwd
        // must hold only the images added in initWidget.
        tv_pwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtils.d("addTextChangedListener="+s.length());

                // 按已输入位数显示密码圆点
                int size = s.length();
                for (int i = 0; i < pwdNum; i++) {
                    if (i < size) {
                        ((ImageView) layout_pwd.getChildAt(i))
                                .setImageResource(R.drawable.pwd_roll);
                    } else {
                        ((ImageView) layout_pwd.getChildAt(i))
                                .setImageResource(R.drawable.pwd_line);
                    }
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // An empty entry is sent as six zeros, so skipping the password is allowed. Any length
            // other than six shows a toast and breaks out before anything is sent.
            case R.id.btn_next:
                // 加密密码
                String pwd;
                if (TextUtils.isEmpty(tv_pwd.getText().toString())) {
                    pwd = "000000";
                } else {
                    if (tv_pwd.getText().toString().length() != 6) {
                        showToast("请输入6位密码或是无密码可以不用输入");
                        break;
                    } else {
                        pwd = tv_pwd.getText().toString();
                    }
                }
                try {
                    encPwd = EncRSA.EncPass(pwd);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The button stays disabled until a swipe response or network failure arrives,
                // which blocks a second submission while one is pending.
                btn_next.setEnabled(false);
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
                // fastGetMoney is 1 only when the user's extraction switch is the string "1",
                // otherwise 0. settleId and amount come from the bundle.
                task = ApiUtil.getTask(ApiUtil.SWIP_CARD_URL, taskId);
                // 是否加急 "0表示普通，1表示加急"
                task.addParam("fastGetMoney", "1".equals(UserData.getInstance().getCjkExtractionSwitch() )? "1":"0");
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
                // order, for example amount "100.00" followed by the track text and then 20182818.
                // Its MD5 is sent, so changing the order or the key changes the digest.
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
                // 登录手机号
                task.addParam("loginMobile", UserData.getInstance().getPhone());
                // 交易来源
                task.addParam("transSource", "SUPER_K");
                // 刷卡数据
                for (Map.Entry<String, String> entry : cardInfo.entrySet()) {
                    task.addParam(entry.getKey(), entry.getValue());
                }
                break;
            case ApiUtil.signupload_tag:
                // The upload task is built with the extra true flag and carries the picture as an
                // attachment under the key signPic.
                task = ApiUtil.getTask(ApiUtil.SIGN_UPLOAD_URL, taskId, true);
                // 上传的图片
                signPicPath = ABFileUtil.SD_CARD_PATH + PaySetp3Activity.signPic
                        + bundle.getString("tempOrderId") + ".png";
                bundle.putString("signPicPath", signPicPath);
                FileItem fileitem = new FileItem(signPicPath, bundle.getString("orderId") + ".png");
                Map<String, FileItem> fileItems = new HashMap<String, FileItem>();
                fileItems.put("signPic", fileitem);
                task.setAttachments(fileItems);
                break;
            default:
                break;
        }
        // Both requests share this callback, and tag tells which one finished.
        HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

            @Override
            public void onException(int tag) {
                dismissProgressDialog();
                // A swipe network failure re-enables the button so the user can resubmit. An
                // upload failure shows a dialog that cannot be cancelled and whose only button
                // re-sends the upload; the swipe has already succeeded at that point.
                switch (tag) {
                    case ApiUtil.swip_card_tag:
                        btn_next.setEnabled(true);
                        showToast(getString(R.string.network_err));
                        break;
                    case ApiUtil.signupload_tag:
                        mCustomDialog = new CustomDialog(mContext);
                        mCustomDialog.setCancelable(false);
                        mCustomDialog.setMessage("网络异常02")
                                .setPositiveButton("重试", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendHttpRequest(ApiUtil.signupload_tag);
                                    }
                                }).show();
                        LogUtils.d("签名照上传回应");
                        break;
                }
            }

            @Override
            public void onComplete(String str, int tag) {
                switch (tag) {
                    case ApiUtil.swip_card_tag:
                        // The button is re-enabled as soon as any swipe response arrives. On
                        // success the progress dialog stays up because the upload follows. A
                        // succeed header other than true or false runs neither branch.
                        btn_next.setEnabled(true);
                        Datagram dataParam = new Datagram(str);
                        dataParam.getHeader("mbsSeqNo"); // 流水号
                        if ("true".equals(dataParam.getHeader("succeed"))) {
                            //刷卡返回的数据
                            bundle.putString("transType", dataParam.get("transType"));
                            bundle.putString("orderId", dataParam.get("orderId"));
                            bundle.putString("transTime", dataParam.get("transTime"));
                            bundle.putString("amount", dataParam.get("amount"));
                            bundle.putString("cardNo", dataParam.get("cardNo"));
                            bundle.putString("terminalNo", dataParam.get("terminalNo"));
                            bundle.putString("posMid", dataParam.get("posMid"));
                            bundle.putString("acqMerchantName", dataParam.get("acqMerchantName"));
                            bundle.putString("fee", dataParam.get("fee"));
                            sendHttpRequest(ApiUtil.signupload_tag);
                        }
                        // A declined swipe passes errMsg and success=no to PaySetp6Activity.
                        if ("false".equals(dataParam.getHeader("succeed"))) {
                            dismissProgressDialog();
                            String errMessage = dataParam.getHeader("errMsg");
                            bundle.putString("errMsg", errMessage);
                            bundle.putString("success", "no");
                            goActivity(PaySetp6Activity.class, bundle);
                        }
                        break;
                    case ApiUtil.signupload_tag:
                        // Only a true result moves on to PaySetp7Activity with the full bundle. A
                        // false result shows the same retry dialog as a network failure.
                        dismissProgressDialog();
                        Datagram signDataParam = new Datagram(str);
                        if ("true".equals(signDataParam.getHeader("succeed"))) {
                            LogUtils.d("签名照上传成功");
                            goActivity(PaySetp7Activity.class, bundle);
                        }
                        if ("false".equals(signDataParam.getHeader("succeed"))) {
                            LogUtils.d("签名照上传失败");
                            signDataParam.getHeader("errMsg");
                            mCustomDialog = new CustomDialog(mContext);
                            mCustomDialog.setCancelable(false);
                            mCustomDialog.setMessage("网络异常02")
                                    .setPositiveButton("重试", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sendHttpRequest(ApiUtil.signupload_tag);
                                        }
                                    }).show();
                        }
                        break;
                }
            }
        });
    }

}
