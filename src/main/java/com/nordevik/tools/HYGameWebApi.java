/*
 * Client for the server's form-encoded HTTP API. Most endpoint methods go through request, which
 * adds app_id and an MD5 sign; the map-taking ones pass their map straight to post. post resolves
 * the host from GGOD_HOST_URL meta-data, performs the POST on a new thread, and delivers the body
 * to the HYGameWebResult on the main looper, or null on any exception or non-200 status.
 * commonResult turns that raw body into HYGameCommonResult calls. Several endpoints read
 * accessToken or hyUserId from HYGameSettings at call time, so the values sent depend on the
 * current login state.
 */
package com.nordevik.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.utils.HYGameSettings;
import com.zendatra.nordevik.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/*
* 服务端接口，请求在子线程发出，结果回到主线程；请求失败时结果为null
* 服务器地址读取meta-data中的GGOD_HOST_URL
* */
public class HYGameWebApi {

    public static HYGameWebApi model = null;

    /**
     * Created lazily on first use; the instance holds no per-request state, so all callers share
     * it.
     */
    public static HYGameWebApi getInstance() {
        if (model == null)
            model = new HYGameWebApi();

        return model;
    }

    /*
    * 参数按key排序拼接，末尾加上appkey，再取MD5
    * */
    public String getSign(Context context, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts keys by natural String order (case-sensitive) without
        // reordering the caller's map; a null key would make TreeMap throw.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Skipping sign lets the signature be recomputed over a map that already carries one
            // and still match.
            if (!entry.getKey().equals("sign")) {
                sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue()).append('&');
            }
        }
        // The trailing '&' from the last pair separates it, so key is always the final field of
        // the signed string.
        sb.append("key=").append(HYGameAppInfo.getMetaData(context, "GGOD_APP_KEY"));
        return HYGameMD5.upperCaseMd5(sb.toString());
    }

    private void post(final Context context, String path, final Map<String, String> params, final HYGameWebResult cb) {
        // No separator is inserted, so the meta-data value must already end where path can follow,
        // e.g. a host value ending in '/' followed by user/login.
        final String url = HYGameAppInfo.getMetaData(context, "GGOD_HOST_URL") + path;
        // Network I/O runs off the main thread because Android throws NetworkOnMainThreadException
        // for it there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String res = null;
                try {
                    StringBuilder body = new StringBuilder();
                    // Keys and values are URL-encoded as UTF-8 and joined with '&'; null values
                    // become empty, the same way getSign treated them, so the server sees what was
                    // signed.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (body.length() > 0) body.append('&');
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each give up after 10 seconds; a timeout throws and ends
                    // with a null result.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Any status other than 200 leaves res null, so the callback cannot tell a
                    // server error from a network failure.
                    if (conn.getResponseCode() == 200) {
                        try (InputStream in = conn.getInputStream()) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            int n;
                            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
                            res = bytes.toString("UTF-8");
                        }
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Log.d("kxd", "request " + url + " failed: " + e);
                }
                // Copied to a final local because the anonymous Runnable can only capture
                // effectively final variables.
                final String result = res;
                // Posting to the main looper lets the callback touch views; it runs once per
                // request.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cb.result(result);
                    }
                });
            }
        }).start();
    }

    /*
    * 把返回结果转成onSuccess/onFailed，都带上服务端的msg
    * */
    public static HYGameWebResult commonResult(final Context context, final HYGameCommonResult cb) {
        return new HYGameWebResult() {
            @Override
            public void result(String res) {
                if (res == null) {
                    cb.onFailed(HYGameRes.instance().getString(context, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(res);
                    if (json.optBoolean("success")) {
                        cb.onSuccess(json.optString("msg"));
                    } else {
                        cb.onFailed(json.optString("msg"));
                    }
                } catch (JSONException e) {
                    cb.onFailed("JSONException");
                }
            }
        };
    }

    /*
    * SDK自己组装的请求：key/value成对传入，加上app_id和签名
    * */
    private void request(Context context, String path, HYGameWebResult cb, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", HYGameAppInfo.getAppId(context));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // The sign is computed after every pair is added so it covers all of them; anything put
        // into params after this line would not be signed.
        params.put("sign", getSign(context, params));
        post(context, path, params, cb);
    }

    /**
     * Flattens a JSON object's top-level fields into pairs with optString, so numbers become text,
     * e.g. {"role_id":12,"level":3} becomes "role_id","12","level","3"; the array is sized to
     * exactly two slots per key.
     */
    private void requestJson(Context context, String path, JSONObject object, HYGameWebResult cb) {
        String[] keyValues = new String[object.length() * 2];
        int i = 0;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); i += 2) {
            keyValues[i] = keys.next();
            keyValues[i + 1] = object.optString(keyValues[i]);
        }
        request(context, path, cb, keyValues);
    }

    public void personalGetCodeImage(Context context, String uuid, HYGameWebResult cb) {
        request(context, "personal/code_image", cb, "uuid", uuid);
    }

    public void nordevikGetRandomAccount(Context context, HYGameWebResult cb) {
        request(context, "user/random_account", cb);
    }

    /**
     * The map is posted unchanged: unlike request, no app_id or sign is added, so the caller
     * supplies every field. The other map-taking endpoints below behave the same.
     */
    public void nordevikRegister(Context context, Map<String, String> params, HYGameWebResult cb) {
        post(context, "user/register", params, cb);
    }

    public void nordevikRequestPhoneLoginCode(Context context, String phone, String captcha, String uuid, HYGameWebResult cb) {
        // A phone login code is sent as SMS type "1".
        personalSendSms(context, phone, "1", captcha, uuid, cb);
    }

    /*
    * 短信类型：1登录 2绑定手机 3重设密码 4设备验证
    * */
    public void personalSendSms(Context context, String phone, String type, String captcha, String uuid, HYGameWebResult cb) {
        // captcha and uuid may be null; they are then signed and sent as empty strings.
        request(context, "sms/send", cb, "phone", phone, "type", type, "captcha", captcha, "uuid", uuid);
    }

    public void personalSendEmail(Context context, String email, String type, HYGameWebResult cb) {
        request(context, "email/send", cb, "email", email, "type", type);
    }

    public void nordevikJudgePhoneNum(Context context, String name, HYGameWebResult cb) {
        // The name argument is sent under the key phone.
        request(context, "user/judge_phone", cb, "phone", name);
    }

    public void nordevikLogin(Context context, Map<String, String> params, HYGameWebResult cb) {
        post(context, "user/login", params, cb);
    }

    public void nordevikPhoneLoginByCode(Context context, Map<String, String> params, HYGameWebResult cb) {
        post(context, "user/phone_code_login", params, cb);
    }

    public void nordevikCheckIsBindPhone(Context context, String username, HYGameWebResult cb) {
        request(context, "user/bind_phone_info", cb, "username", username);
    }

    public void refreshToken(Context context, String token, HYGameWebResult cb) {
        request(context, "user/refresh_token", cb, "access_token", token);
    }

    public void nordevikUserMe(Context context, Map<String, String> params, HYGameWebResult cb) {
        post(context, "user/me", params, cb);
    }

    public void verifyBoxLoginCode(Context context, Map<String, String> params, HYGameWebResult cb) {
        post(context, "box/verify", params, cb);
    }

    public void nordevikCreateOrder(Context context, String token, String userId, String goodsName, String goodsId, String money, String detail, String serverId,
                                    String payType, String cpOrderId, String exInfo, String roleId, String roleName, HYGameWebResult cb) {
        // Twelve pairs in key, value order; all values, including money, are sent exactly as the
        // caller formatted them.
        request(context, "pay/create_order", cb, "access_token", token, "user_id", userId, "goods_name", goodsName, "goods_id", goodsId,
                "money", money, "detail", detail, "server_id", serverId, "pay_type", payType, "cp_order_id", cpOrderId,
                "ex_info", exInfo, "role_id", roleId, "role_name", roleName);
    }

    public void nordevikCheckOrder(Context context, String orderId, HYGameWebResult cb) {
        request(context, "pay/check_order", cb, "order_id", orderId);
    }

    public void nordevikCheckVersion(Context context, HYGameWebResult cb) {
        // Sends this build's BuildConfig.VERSION_CODE as a decimal string.
        request(context, "version/check", cb, "version_code", String.valueOf(BuildConfig.VERSION_CODE));
    }

    public void verifyCarrierToken(Context context, Map<String, String> params, HYGameWebResult cb) {
        post(context, "user/carrier_login", params, cb);
    }

    public void oauth2ChuanglanBindPhone(Context context, String token, HYGameWebResult cb) {
        // accessToken is read from HYGameSettings at call time; if it is null it is sent as an
        // empty string.
        request(context, "user/carrier_bind", cb, "code", token, "access_token", HYGameSettings.instance().accessToken);
    }

    public void nordevikBindPhone(Context context, String phone, String code, HYGameWebResult cb) {
        request(context, "user/bind_phone", cb, "phone", phone, "code", code, "access_token", HYGameSettings.instance().accessToken);
    }

    public void nordevikCheckDeviceCode(Context context, String username, String code, HYGameWebResult cb) {
        request(context, "user/device_verify", cb, "username", username, "code", code);
    }

    public void nordevikCreateRole(Context context, JSONObject object, HYGameWebResult cb) {
        requestJson(context, "data/role_create", object, cb);
    }

    public void nordevikRoleLogin(Context context, JSONObject object, HYGameWebResult cb) {
        requestJson(context, "data/role_login", object, cb);
    }

    public void nordevikRoleLevelUp(Context context, JSONObject object, HYGameWebResult cb) {
        requestJson(context, "data/role_level_up", object, cb);
    }

    public void nordevikDataPhoneBindPopup(Context context, String phone, HYGameWebResult cb) {
        // hyUserId comes from HYGameSettings at call time, empty if unset.
        request(context, "data/phone_bind_popup", cb, "user_id", HYGameSettings.instance().hyUserId, "phone", phone);
    }

    public void nordevikDataQuickVerification(Context context, String mobile, HYGameWebResult cb) {
        request(context, "data/quick_verification", cb, "user_id", HYGameSettings.instance().hyUserId, "mobile", mobile);
    }
}
