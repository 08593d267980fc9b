/*
 * Tests box, WeChat and one-key logins using shadowed Android services. The box and WeChat tests
 * first show the refusal when the client is missing, then fake the other side. For the box that
 * means a resolvable URL scheme plus a backend-issued code; for WeChat, a direct onResp call on
 * WXEntryActivity. initPns sets up or omits a SIM number before one-key init. The one-key tests
 * check the masked number, carrier text, login and bind dialog, and end with a backend that
 * answers HTML.
 */
package com.zendatra.nordevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.bxplus.aligames.wxapi.WXEntryActivity;
import com.nordevik.ctrls.HYGameBoxCtrl;
import com.nordevik.ctrls.HYGameChuangLanPnsLoginCtrl;
import com.nordevik.ctrls.HYGameLoginCtrl;
import com.nordevik.ctrls.HYGameWechatCtrl;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.views.login.HYGameCLPnsBindDialog;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zendatra.nordevik.backend.HYGameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class HYGameThirdPartyLoginTest extends HYGameTestBase {

    private void initPns(String line1Number) {
        // Passing null skips the SIM setup, so one-key init finds no line number.
        if (line1Number != null) {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setSimOperator("46000");
            shadowOf(tm).setLine1Number(line1Number);
        }
        boolean[] done = {false};
        // The done flag is checked right after the call, so this helper requires initPnsSDK to
        // complete synchronously.
        HYGameChuangLanPnsLoginCtrl.instance().initPnsSDK(activity, () -> done[0] = true);
        assertTrue(done[0]);
    }

    @Test
    public void boxClientOpensByUrlSchemeAndItsCodeLogsIn() {
        // Before any app resolves the scheme, the jump fails with a "box client not installed"
        // message.
        assertEquals("未安装盒子客户端", call(r -> HYGameBoxCtrl.instance().jumpToBoxLogin(activity, r)).failed);
        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.sjbox.az";
        box.activityInfo.name = "com.sjbox.az.LoginActivity";
        String scheme = "com.sjbox.az://gameLogin?appid=20001";
        // A ResolveInfo registered for this exact VIEW intent makes the scheme resolvable, so the
        // jump starts it and succeeds with an empty message.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)), box);
        assertEquals("", call(r -> HYGameBoxCtrl.instance().jumpToBoxLogin(activity, r)).success);
        assertEquals(scheme, shadowOf(activity).getNextStartedActivity().getDataString());

        // The backend is told to accept box-code-1 for account bbs42.
        issueBoxCode("box-code-1", "bbs42");
        String welcome = call(r -> HYGameBoxCtrl.instance().verifyBoxLoginCode(activity, "bbs42", "box-code-1", r)).success;
        assertEquals("欢迎回来，" + HYGameSettings.instance().hyUserName, welcome);
        assertEquals(1, game.size());
        // A verified code clears the stored box login info, so MainActivity.onResume does not
        // verify it again.
        assertFalse(HYGameBoxCtrl.instance().hasBoxLoginInfo(activity));
    }

    @Test
    public void wechatAnswerLogsInThroughTheEntryActivity() {
        HYGameWechatCtrl.instance().initWechat(activity);
        Result result = new Result();
        HYGameWechatCtrl.instance().startWechatLogin(activity, result);
        // No WeChat app is installed, so the start fails at once. The same Result later receives
        // the success delivered through WXEntryActivity.
        assertEquals("您还未安装微信客户端", result.failed);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        await(() -> result.success != null);
        assertEquals("欢迎回来，" + HYGameSettings.instance().hyUserName, result.success);
        // The WeChat code leads to a newly registered account, flagged by isRegister.
        assertTrue(HYGameSettings.instance().isRegister);
        assertEquals(1, game.size());
    }

    @Test
    public void wechatWithoutAppIdIsRefused() {
        // Removing the app-id meta-data before initWechat makes the login fail with an "appid not
        // configured" message.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.bxplus.aligames").applicationInfo.metaData.remove("GGOD_WX_APPID");
        HYGameWechatCtrl.instance().initWechat(activity);
        assertEquals("微信appid未配置", call(r -> HYGameWechatCtrl.instance().startWechatLogin(activity, r)).failed);
    }

    @Test
    public void oneKeyInitReadsTheSimAndLoginVerifiesItsToken() {
        initPns("13812345678");
        assertTrue(HYGameSettings.instance().isSupportPnsLogin);
        // getNumber returns the number with only the first three and last four digits visible.
        assertEquals("138****5678", HYGameChuangLanPnsLoginCtrl.instance().getNumber());
        assertEquals("中国移动提供认证服务", HYGameChuangLanPnsLoginCtrl.instance().getTelecom());

        String welcome = call(r -> HYGameChuangLanPnsLoginCtrl.instance().clPnsLoginAuth(activity, r)).success;
        // The welcome text uses the full number, unlike getNumber.
        assertEquals("欢迎回来，13812345678", welcome);
        assertTrue(HYGameSettings.instance().isBindPhone);
    }

    @Test
    public void oneKeyWithoutSimIsNotSupportedAndAuthFailsWithTheRawResult() {
        initPns(null);
        assertFalse(HYGameSettings.instance().isSupportPnsLogin);
        assertNull(HYGameChuangLanPnsLoginCtrl.instance().getNumber());
        // Without a number the auth fails with the raw JSON result text rather than a parsed
        // message.
        assertEquals("{\"msg\":\"未获取到本机号码\"}", call(r -> HYGameChuangLanPnsLoginCtrl.instance().clPnsLoginAuth(activity, r)).failed);
    }

    @Test
    public void oneKeyBindDialogBindsTheSimNumber() throws Exception {
        loginNewAccount();
        initPns("13812340000");
        HYGameSettings.instance().isOpenFastLogin = true;
        HYGameLoginCtrl.instance().showBindPhoneView(activity);
        await(() -> ShadowDialog.getLatestDialog() instanceof HYGameCLPnsBindDialog);
        // The button runs clPnsBindAuth; success shows up only as the kxd log line.
        ShadowDialog.getLatestDialog().findViewById(R.id.nordevik_text_btn).performClick();
        await(() -> ShadowLog.getLogsForTag("kxd").stream().anyMatch(l -> l.msg.equals("一键登录绑定成功， 绑定成功")));
        assertTrue(HYGameSettings.instance().isBindPhone);

        // A local server on a free loopback port answers every path with the six bytes "<html>".
        // The bind response therefore cannot be parsed as JSON, and the failure text is "PnsBind
        // JSONException".
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        page.start();
        pointAt("http://127.0.0.1:" + page.getAddress().getPort() + "/");
        assertEquals("PnsBind JSONException", call(r -> HYGameChuangLanPnsLoginCtrl.instance().clPnsBindAuth(activity, r)).failed);
        page.stop(0);
    }
}
