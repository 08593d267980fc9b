/*
 * Handles login through an external client app. jumpToBoxLogin opens the client by URL scheme, and
 * verifyBoxLoginCode exchanges a user id and login code with the server for game credentials, then
 * hands them to HYGameLoginCtrl.dealLoginResult. The code and user id come from the caller or,
 * when null, from a private SharedPreferences file, which is wiped after every server reply.
 * hasBoxLoginInfo tells callers whether a stored code exists. A single lazily created instance is
 * shared through instance().
 */
package com.nordevik.ctrls;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameUserCb;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameAppInfo;
import com.nordevik.tools.HYGameDeviceInfo;
import com.nordevik.tools.HYGameRes;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.utils.HYGameUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HYGameBoxCtrl {

    public static HYGameBoxCtrl ctrl;
    /**
     * The app id from HYGameAppInfo.getJuHeAppId is appended directly to this prefix to form the
     * full URL the client is opened with.
     */
    private static final String Box_Scheme = "com.sjbox.az://gameLogin?appid=";

    private static final String sp_file_name = "sjbox_login_info";//盒子登录信息保存在本地的文件名
    /**
     * Keys inside that preferences file, read by verifyBoxLoginCode and hasBoxLoginInfo.
     */
    private static final String sjbox_login_code = "sjbox_login_code";
    private static final String sjbox_login_userid = "sjbox_login_userid";

    public static HYGameBoxCtrl instance() {
        if (ctrl == null) {
            ctrl = new HYGameBoxCtrl();
        }
        return ctrl;
    }

    //跳转到盒子登录
    public void jumpToBoxLogin(Activity ac, HYGameCommonResult cb) {
        String juHeAppId = HYGameAppInfo.getJuHeAppId(ac);
        String urlScheme = Box_Scheme + juHeAppId;
        Log.d("scheme", "jumpToBoxLogin, urlScheme = " + urlScheme);
        // The URL is launched only when HYGameUtils.canOpenUrlScheme accepts it; otherwise the
        // failure message reports the client as not installed.
        if (HYGameUtils.canOpenUrlScheme(ac, urlScheme)) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlScheme));
                ac.startActivity(intent);
                // Success here means only that the activity was started, reported with an empty
                // message; no login has been verified yet.
                cb.onSuccess("");
            } catch (Exception e) {
                cb.onFailed("无法打开盒子客户端");
            }
        } else {
            cb.onFailed("未安装盒子客户端");
        }
    }

    //盒子登录Code验证
    public void verifyBoxLoginCode(Activity ac, String userId, String loginCode, HYGameCommonResult cb) {
        // A null argument falls back to the stored value, which is itself null when nothing was
        // saved; the map receives whichever value results.
        if (userId == null) userId = getBoxLoginInfo(ac, sjbox_login_userid);
        if (loginCode == null) loginCode = getBoxLoginInfo(ac, sjbox_login_code);

        Map<String, String> map = new HashMap<>();
        map.put("app_id", HYGameAppInfo.getAppId(ac));
        map.put("imei", HYGameDeviceInfo.instance().getDeviceId(ac));
        map.put("channel", HYGameAppInfo.getPromoteId(ac));
        map.put("version", "5.1.1");
        map.put("gamename", ac.getPackageName());
        map.put("code", loginCode);
        map.put("bbs_user_id", userId);
        map.put("promote_id", HYGameAppInfo.getPromoteId(ac));
        // The sign entry is added after all other fields, so getSign is given the complete
        // request; a field put into the map below this line would not be present when the sign is
        // computed.
        map.put("sign", HYGameWebApi.getInstance().getSign(ac, map));

        HYGameWebApi.getInstance().verifyBoxLoginCode(ac, map, new HYGameWebResult() {
            @Override
            public void result(String res) {

                // Stored login data is deleted on every reply, including a null reply and a
                // failure, so a saved code is used for one verification only.
                deleteBoxLoginInfoFromLocal(ac);

                if (res == null) {
                    cb.onFailed(HYGameRes.instance().getString(ac, "nordevik_hosturl_error"));
                } else {
                    try {
                        JSONObject json = new JSONObject(res);
                        // On success the data object supplies the credentials; is_new sets
                        // isRegister, and a new account triggers createPic with the username and
                        // password.
                        if (json.optBoolean("success")) {
                            JSONObject data = json.optJSONObject("data");
                            String username = data.optString("username");
                            String pw = data.optString("password");
                            HYGameSettings.instance().isRegister = data.optBoolean("is_new");
                            if (HYGameSettings.instance().isRegister) {
                                HYGameUtils.createPic(ac, username, pw, "盒子授权登录");
                            }

                            // Credentials and flags go to HYGameLoginCtrl with "1"; its success is
                            // turned into the welcome-back string formatted with the account name,
                            // read from the game activity's resources.
                            HYGameLoginCtrl.instance().dealLoginResult(ac, username, pw, data.optString("user_id"), data.optString("access_token"),
                                    data.optString("isbindphone"), data.optString("isidentity"), "1",
                                    new HYGameUserCb() {
                                        @Override
                                        public void onSuccess(String account, String password, String userId, String access_token, String isbindphone, String isidentity) {
                                            cb.onSuccess(String.format(HYGameRes.instance().getString(HYGameSettings.instance().gameActivity, "nordevik_welcome_back"), account));
                                        }

                                        @Override
                                        public void onFailed(String msg) {
                                            cb.onFailed(msg);
                                        }
                                    });
                        } else {
                            cb.onFailed(json.optString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cb.onFailed("boxLogin Verify JSONException");
                    }
                }
            }
        });
    }


    //是否有盒子登录信息
    public boolean hasBoxLoginInfo(Activity ac) {
        // Only the code is checked; a stored user id without a code counts as no login info.
        String boxLoginCode = getBoxLoginInfo(ac, sjbox_login_code);
        return boxLoginCode != null;
    }

    private void saveBoxLoginInfoToLocal(Activity ac, String loginCode, String userId) {
        SharedPreferences sp = ac.getSharedPreferences(sp_file_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(sjbox_login_code, loginCode).apply();
        editor.putString(sjbox_login_userid, userId).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    private String getBoxLoginInfo(Activity ac, String key) {
        SharedPreferences sp = ac.getSharedPreferences(sp_file_name, Activity.MODE_PRIVATE);
        String res = sp.getString(key, null);
        Log.d("kxd", "key = " + key);
        return res;
    }

    private void deleteBoxLoginInfoFromLocal(Activity ac) {
        SharedPreferences sp = ac.getSharedPreferences(sp_file_name, Activity.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
        // After the keys are cleared, the preference XML file is also deleted from the
        // shared_prefs folder next to the app's files directory.
        File file = new File(ac.getFilesDir().getParent() + "/shared_prefs/" + sp_file_name + ".xml");
        Log.d("scheme", "deleteBoxLoginInfoFromLocal, file = " + file.getPath());
        if (file.exists()) {
            file.delete();
        }
    }
}
