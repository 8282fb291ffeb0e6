/*
 * Starts a card swipe through the shared PayManger, shows its progress, and sends the card data
 * read to the server for authorisation. A UINotifyListener receives swiper events: progress events
 * advance the bar, a success event stores the card map in the bundle and fires the request, and
 * any other event resets the bar and unregisters the listener. The server's reply chooses step 2
 * (with card number and bank name added) or step 3, both receiving the same bundle. Back and the
 * title's left button cancel the swipe.
 */
package com.albeza.box.app;

import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABAppUtil;
import com.fenvitia.android.util.ABPixelUtil;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.alipay.PayManger;
import com.albeza.box.alipay.SwipeConfig;
import com.albeza.box.alipay.UINotifyListener;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.UserData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 收款： 刷卡界面
 */
public class PaySetp1Activity extends DeviceActivity {

    ProgressBar progress;
    /**
     * Starting at 4 of 8 makes the bar open at 4*100/8 = 50%.
     */
    int intProgress = 4;// 当前进度
    int intTotalProgress = 8;// 总进度
    CountDownTimer mCountDownTimer;
    String money;// 收款金额
    ImageView iv_anim;
    AnimationDrawable anim;
    PayManger payManger;
    Map<String, String> cardInfo;
    boolean isSwipering = true;// 是否正在刷卡
    /**
     * Set before cancelswiperCard so a failure event arriving afterwards shows no toast.
     */
    boolean isBack = false;// 是否点击了后退

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paysetp1;
    }

    @Override
    protected void initWidget() {
        // The amount string is passed unchanged to the swiper and to the server.
        money = bundle.getString("money");

        iv_anim = (ImageView) getViewById(R.id.iv_anim);
        anim = (AnimationDrawable) iv_anim.getBackground();

        progress = (ProgressBar) getViewById(R.id.progress);

        titleBar = (TitleBar) getViewById(R.id.titleBar);

        // The animation fills the screen width minus 30dp with height 0.7521 times that width;
        // e.g. a 1080px screen at density 2 gives width 1020 and height 767.
        int width = ABAppUtil.getDeviceWidth(mContext) - ABPixelUtil.dp2px(30);
        int height = (int) (0.7521 * width);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv_anim.getLayoutParams();
        lp.width = width;
        lp.height = height;
        iv_anim.setLayoutParams(lp);
    }

    /**
     * Restarts the animation each time the screen becomes visible and redraws the bar from the
     * current intProgress.
     */
    protected void onStart() {
        super.onStart();
        anim.start();
        progress.setProgress(intProgress * 100 / intTotalProgress);
    }

    protected void onPause() {
        super.onPause();
        anim.stop();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addUINotifyListener in eventOnClick.
        payManger.removeUINotifyListener(listener);
    }

    protected void eventOnClick() {
        super.eventOnClick();
        titleBar.setShowRight(View.INVISIBLE);

        payManger = CustomApplcation.getCustomApplcation().getPayMangerUtil().getPayManger();
        // The listener is added before swiperCard starts the swipe so events raised by the swipe
        // reach it.
        payManger.addUINotifyListener(listener);

        HashMap<String, String> data = new HashMap<>();
        data.put("money", money);
        data.put("md5", money);
        payManger.swiperCard(data);
        isSwipering = true;

        titleBar.setLeftOnClickListener(new TitleBar.LeftBtnOnClickListener() {

            public void onLeftClick(View title) {
                isBack = true;
                // The swipe is cancelled before finishing; isBack is set first so the listener
                // stays silent.
                payManger.cancelswiperCard();
                finish();
            }
        });
    }

    UINotifyListener listener = new UINotifyListener() {
        public void onUINotify(int what, Object obj) {
            // 读卡结果（事件 8）带卡号、磁道密文和有效期，不写进日志
            LogUtils.d("what=" + what + (what == SwipeConfig.swiper_ok ? "" : "obj=" + obj));
            // Each progress event adds one step, e.g. from 4 to 5 gives 500/8 = 62%.
            if (what == SwipeConfig.swiper_ing) {
                isSwipering = true;
                intProgress++;
                int tempPrg = intProgress * 100 / intTotalProgress;
                LogUtils.d("tempPrg=" + tempPrg);
                progress.setProgress(tempPrg);
            } else if (what == SwipeConfig.swiper_ok) {
                isSwipering = false;
                cardInfo = (Map) obj;
                // When trackMsg is absent, trackMsgTwo is copied under that key so sendHttpRequest
                // always has a trackMsg entry to read.
                if (!cardInfo.containsKey("trackMsg")) {
                    cardInfo.put("trackMsg", cardInfo.get("trackMsgTwo"));
                }
                // The card map travels in the bundle under "cardinfo" to whichever step the
                // response opens.
                bundle.putSerializable("cardinfo", (Serializable) cardInfo);

                sendHttpRequest(ApiUtil.swiper_auth_tag);
                // A card reported as "No" for isICcard jumps three steps, any other value one;
                // from 5 that gives 8*100/8 = 100% or 6*100/8 = 75%.
                if ("No".equals(cardInfo.get("isICcard"))) {
                    intProgress = intProgress + 3;
                } else {
                    intProgress = intProgress + 1;
                }
                int tempPrg = intProgress * 100 / intTotalProgress;
                progress.setProgress(tempPrg);
                // Reset after drawing so any later read starts the count from zero.
                intProgress = 0;
            } else {
                // Any event other than progress or success counts as a failure: the bar drops to 0
                // and obj is shown as the message unless the user backed out.
                isSwipering = false;
                intProgress = 0;
                progress.setProgress(intProgress);
                if (!isBack) {
                    showToast((String) obj);
                }
                // After a failure this listener stops receiving events; only onDestroy's removal
                // follows.
                payManger.removeUINotifyListener(this);
            }
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The swipe is cancelled and isBack set before default back handling closes the
                // screen.
                isBack = true;
                payManger.cancelswiperCard();
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void sendHttpRequest(int taskId) {
        Task task = null;
        switch (taskId) {
            case ApiUtil.swiper_auth_tag:
                task = ApiUtil.getTask(ApiUtil.SWIPER_AUTH_COOD, taskId);
                // An empty card number shows a toast and returns before any request is sent.
                if (TextUtils.isEmpty(cardInfo.get("cardNo"))) {
                    showToast("刷卡数据异常");
                    return;
                }

                String cardno = cardInfo.get("cardNo");

                // A card number with no '*', 'x' or 'X' is sent as is; otherwise the device and
                // track fields from the reader are sent instead, e.g. "6222****1234" takes the
                // second branch.
                if (!TextUtils.isEmpty(cardno) && !cardno.contains("*") && !cardno.contains("x") && !cardno.contains("X")) {
                    task.addParam("cardNo", cardInfo.get("cardNo"));
                    task.addParam("amount", money);
                    task.addParam("isIccard",
                            "Yes".equals(cardInfo.get("isICcard")) ? "true" : "false");
                } else {
                    task.addParam("diviDevice", cardInfo.get("diviDevice"));
                    task.addParam("Div_random", cardInfo.get("Div_random"));
                    task.addParam("trackMsg", cardInfo.get("trackMsg"));
                    task.addParam("divNo", cardInfo.get("divNo"));
                    task.addParam("amount", money);
                    task.addParam("isIccard",
                            "Yes".equals(cardInfo.get("isICcard")) ? "true" : "false");
                }
                // The merchant number is added in both branches.
                task.addParam("merchantNo", UserData.getInstance().getMerchantNo());
                break;
            default:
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
                // success true with mustValidate true copies cardBin's cardNo and bankName into
                // the bundle and opens step 2; mustValidate false opens step 3; success false
                // shows the server's msg.
                switch (tag) {
                    case ApiUtil.swiper_auth_tag:
                        dismissProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            boolean state = jsonObject.getBoolean("success");
                            if (state) {
                                boolean mustValidate = jsonObject.getBoolean("mustValidate");
                                if (mustValidate) {
                                    JSONObject cardbin = (JSONObject) jsonObject.get("cardBin");
                                    bundle.putString("cardNo", cardbin.getString("cardNo"));
                                    bundle.putString("bankName", cardbin.getString("bankName"));
                                    goActivity(PaySetp2Activity.class, bundle);
                                } else {
                                    goActivity(PaySetp3Activity.class, bundle);
                                }
                            } else {
                                String msg = jsonObject.getString("msg");
                                showToast(msg);
                            }
                        } catch (Exception e) {
                            showToast("请求数据异常");
                        }
                        break;
                }
            }
        });
    }
}
