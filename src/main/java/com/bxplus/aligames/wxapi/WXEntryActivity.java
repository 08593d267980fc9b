/*
 * Receives WeChat OpenSDK callbacks and passes login authorization results to the callback stored
 * in HYGameSettings. Both onCreate and onNewIntent hand their intent to handle, which builds an
 * API object from the GGOD_WX_APPID meta-data and lets it dispatch to onReq or onResp. The
 * activity finishes on every path, so it only exists while one callback is being processed.
 */
package com.bxplus.aligames.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordevik.interfaces.HYGameWxLoginCallBack;
import com.nordevik.tools.HYGameAppInfo;
import com.nordevik.utils.HYGameSettings;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/*
* 微信回调页面，把授权结果交给HYGameSettings.wxLoginCallBack
* */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        String appId = HYGameAppInfo.getMetaData(this, "GGOD_WX_APPID");
        // If the SDK does not handle the intent, neither onReq nor onResp will arrive, so the
        // activity closes here instead of staying open and empty.
        if (!WXAPIFactory.createWXAPI(this, appId, false).handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        HYGameWxLoginCallBack callBack = HYGameSettings.instance().wxLoginCallBack;
        // Only authorization responses are reported; any other response type, or an unset
        // callback, still finishes the activity without notifying anyone.
        if (callBack != null && resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                callBack.onLoginSuccess(((SendAuth.Resp) resp).code);
            } else {
                // The message joins the numeric code and the SDK text with a space, e.g. errCode
                // -4 and errStr "denied" give "-4 denied".
                callBack.onLoginFail(resp.errCode + " " + resp.errStr);
            }
        }
        finish();
    }
}
