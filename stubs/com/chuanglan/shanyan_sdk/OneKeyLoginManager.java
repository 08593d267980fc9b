/*
 * Stand-in for the carrier one-key login SDK (not served by any registry). It reads the device's
 * SIM through TelephonyManager instead of asking the carrier: init answers 1022 for a non-empty app
 * id; getPhoneInfo answers 1022 with the masked number and the carrier code, or 1023 without a SIM
 * or number; loginAuth answers 1000 with a token (the Base64 of the number, which the backend
 * stand-in turns back into it), or 1011 when no number was prefetched.
 */
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.LoginAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class OneKeyLoginManager {

    private static OneKeyLoginManager manager;

    public static OneKeyLoginManager getInstance() {
        if (manager == null) {
            manager = new OneKeyLoginManager();
        }
        return manager;
    }

    // MCC+MNC prefixes, carrier code, agreement name
    private static final String[][] CARRIERS = {
            {"46000 46002 46004 46007 46008", "CMCC", "中国移动认证服务条款"},
            {"46001 46006 46009", "CUCC", "联通统一认证服务条款"},
            {"46003 46005 46011", "CTCC", "天翼账号服务与隐私协议"},
            {"45412 45413", "CMHK", "中国移动香港认证服务条款"},
    };

    private boolean debug;
    private Context context;
    private String number;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void init(Context context, String appId, InitListener listener) {
        this.context = context.getApplicationContext();
        if (appId == null || appId.isEmpty()) {
            listener.getInitStatus(1023, "{\"msg\":\"appId为空\"}");
        } else {
            listener.getInitStatus(1022, "{\"msg\":\"初始化成功\"}");
        }
    }

    public void getPhoneInfo(GetPhoneInfoListener listener) {
        number = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        String line;
        try {
            line = tm.getLine1Number();
        } catch (SecurityException e) {
            line = null;
        }
        if (line != null && line.startsWith("+86")) {
            line = line.substring(3);
        }
        if (operator == null || operator.isEmpty() || line == null || line.length() != 11) {
            listener.getPhoneInfoStatus(1023, "{\"msg\":\"未检测到SIM卡或本机号码\"}");
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("number", line.substring(0, 3) + "****" + line.substring(7));
            object.put("telecom", "");
            for (String[] carrier : CARRIERS) {
                if (Arrays.asList(carrier[0].split(" ")).contains(operator)) {
                    object.put("telecom", carrier[1]);
                    object.put("protocolName", carrier[2]);
                    object.put("protocolUrl", "https://protocol.example/" + carrier[1]);
                }
            }
            number = line;
            if (debug) Log.d("shanyan", "getPhoneInfo " + object);
            listener.getPhoneInfoStatus(1022, object.toString());
        } catch (JSONException e) {
            listener.getPhoneInfoStatus(1023, "{\"msg\":\"" + e.getMessage() + "\"}");
        }
    }

    public void loginAuth(LoginAuthListener listener) {
        if (number == null) {
            listener.getLoginTokenStatus(1011, "{\"msg\":\"未获取到本机号码\"}");
            return;
        }
        String token = Base64.encodeToString(number.getBytes(), Base64.NO_WRAP);
        listener.getLoginTokenStatus(1000, "{\"token\":\"" + token + "\"}");
    }
}
