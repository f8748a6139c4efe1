package cn.rentalio.brain.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.rentalio.brain.WechatBridge;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this screen with its answer to a payment. It hands the answer to WechatBridge and
 * closes at once.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Null when no payment is pending or consent is gone.
        api = WechatBridge.callbackApi(this);
        if (api != null) api.handleIntent(getIntent(), this);
        finish();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (api != null) api.handleIntent(intent, this);
        finish();
    }

    @Override public void onReq(BaseReq request) { }

    @Override public void onResp(BaseResp response) {
        WechatBridge.onPaymentResponse(this, response);
    }
}
