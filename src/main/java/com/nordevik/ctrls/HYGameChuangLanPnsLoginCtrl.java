/*
 * Wraps the one-key phone login SDK's OneKeyLoginManager for three flows. initPnsSDK initialises
 * the SDK from manifest meta-data, fetches the phone info, records in
 * HYGameSettings.isSupportPnsLogin whether one-key login is available, and caches the number, the
 * protocol name and URL, and a carrier label for the getters at the end. clPnsLoginAuth and
 * clPnsBindAuth both request a token through loginAuth. The login path sends that token through
 * verifyPnsToken to the server and then to HYGameLoginCtrl.dealLoginResult. The bind path sends it
 * to oauth2ChuanglanBindPhone.
 */
package com.nordevik.ctrls;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.LoginAuthListener;
import com.nordevik.interfaces.HYGameCb;
import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameUserCb;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameAppInfo;
import com.nordevik.tools.HYGameRes;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.utils.HYGameUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HYGameChuangLanPnsLoginCtrl {

    /**
     * Lazily created on the first instance() call and shared afterwards.
     */
    public static HYGameChuangLanPnsLoginCtrl model;
    /**
     * Filled by initPnsSDK and read through the getters; all stay null until a phone-info reply
     * has been parsed.
     */
    private String clPnsAppId, number, pnsProtocolName, pnsProtocolUrl, telecom;

    public static HYGameChuangLanPnsLoginCtrl instance() {
        if (model == null) {
            model = new HYGameChuangLanPnsLoginCtrl();
        }
        return model;
    }

    //初始化一键登录SDK
    public void initPnsSDK(Context context, HYGameCb cb) {
        clPnsAppId = HYGameAppInfo.getMetaData(context, "GGOD_CL_PNS_APPID");
        // When checkEmpty rejects the app id, one-key login is marked unsupported and the SDK is
        // never initialised.
        if (HYGameUtils.checkEmpty(clPnsAppId)) {
            Log.d("chuanglan", "initPnsSDK, clPnsAppId is null");
            HYGameSettings.instance().isSupportPnsLogin = false;
            cb.complete();
            return;
        }

        // Debug logging is switched on before init, so SDK logs cover initialisation too.
        OneKeyLoginManager.getInstance().setDebug(true);//设置true打印日志
        OneKeyLoginManager.getInstance().init(context, clPnsAppId, new InitListener() {
            @Override
            public void getInitStatus(int code, String result) {
                Log.d("chuanglan", "initPnsSDK, code = " + code + ", result = " + result);
                // Only init code 1022 moves on to getPhoneInfo; any other code marks one-key login
                // unsupported.
                if (code == 1022) {
                    OneKeyLoginManager.getInstance().getPhoneInfo(new GetPhoneInfoListener() {
                        @Override
                        public void getPhoneInfoStatus(int code, String result) {
                            Log.d("chuanglan", "getPhoneInfo, code = " + code + ", result = " + result);
                            // Phone info also needs code 1022; the flag is set true first and
                            // reset to false only if the result is not valid JSON.
                            if (code == 1022) {
                                try {
                                    HYGameSettings.instance().isSupportPnsLogin = true;
                                    JSONObject object = new JSONObject(result);
                                    // optString returns an empty string for a missing key, so
                                    // telecom is never null and the equals checks below cannot
                                    // throw.
                                    number = object.optString("number");
                                    pnsProtocolName = object.optString("protocolName");
                                    pnsProtocolUrl = object.optString("protocolUrl");
                                    telecom = object.optString("telecom");
                                    // Known carrier codes are replaced by localized resource
                                    // strings. Any other code is kept as returned, and the tip
                                    // string is appended either way.
                                    if (telecom.equals("CTCC")) {
                                        telecom = HYGameRes.instance().getString(context, "nordevik_str_yys_ctcc");
                                    } else if (telecom.equals("CUCC")) {
                                        telecom = HYGameRes.instance().getString(context, "nordevik_str_yys_cucc");
                                    } else if (telecom.equals("CMCC")) {
                                        telecom = HYGameRes.instance().getString(context, "nordevik_str_yys_cmcc");
                                    } else if (telecom.equals("CMHK")) {
                                        telecom = HYGameRes.instance().getString(context, "nordevik_str_yys_cmhk");
                                    }
                                    // For example, CMCC becomes the nordevik_str_yys_cmcc string
                                    // followed by nordevik_str_yys_tip1, while an unknown code
                                    // such as XYZ becomes XYZ followed by the same tip.
                                    telecom = telecom + HYGameRes.instance().getString(context, "nordevik_str_yys_tip1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    HYGameSettings.instance().isSupportPnsLogin = false;
                                }
                                // complete() runs whether or not parsing succeeded.
                                cb.complete();
                            } else {
                                HYGameSettings.instance().isSupportPnsLogin = false;
                                cb.complete();
                            }
                        }
                    });
                } else {
                    HYGameSettings.instance().isSupportPnsLogin = false;
                    cb.complete();
                }
            }
        });
    }


    /**
     * Code 1000 carries a JSON result whose token is verified with the server; any other code
     * passes the raw result string to onFailed as the message.
     */
    public void clPnsLoginAuth(Activity ac, HYGameCommonResult cb) {
        Log.d("chuanglan", "clPnsLoginAuth ========== ");
        OneKeyLoginManager.getInstance().loginAuth(new LoginAuthListener() {
            @Override
            public void getLoginTokenStatus(int code, String result) {
                Log.d("chuanglan", "clPnsLoginAuth, code = " + code);
                if (code == 1000) {
                    try {
                        JSONObject data = new JSONObject(result);
                        verifyPnsToken(ac, data.optString("token"), cb);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cb.onFailed("JSONException");
                    }
                } else {
                    cb.onFailed(result);
                }
            }
        });
    }

    //验证PNS运营商Token
    private void verifyPnsToken(Activity ac, String token, HYGameCommonResult cb) {
        Map<String, String> map = new HashMap<>();
        map.put("code", token);
        map.put("app_id", HYGameAppInfo.getAppId(ac));
        map.put("promote_id", HYGameAppInfo.getPromoteId(ac));
        // The sign is computed last, over code, app_id and promote_id, so every other field is in
        // the map when getSign sees it.
        map.put("sign", HYGameWebApi.getInstance().getSign(ac, map));

        HYGameWebApi.getInstance().verifyCarrierToken(ac, map, new HYGameWebResult() {
            @Override
            public void result(String res) {
                // A null reply is reported with the nordevik_hosturl_error resource string.
                if (res == null) {
                    cb.onFailed(HYGameRes.instance().getString(ac, "nordevik_hosturl_error"));
                } else {
                    try {
                        JSONObject json = new JSONObject(res);
                        if (json.optBoolean("success")) {
                            JSONObject data = json.optJSONObject("data");
                            String username = data.optString("username");
                            String pw = data.optString("password");
                            // is_new decides isRegister in HYGameSettings; a new account triggers
                            // createPic with a login-type label.
                            HYGameSettings.instance().isRegister = data.optBoolean("is_new");
                            if (HYGameSettings.instance().isRegister) {
                                HYGameUtils.createPic(ac, username, pw, "运营商登录");
                            }

                            // Credentials and flags from data go to
                            // HYGameLoginCtrl.dealLoginResult; its success becomes the
                            // welcome-back message with the account name, and its failure message
                            // is passed through unchanged.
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
                            // A reply without success set to true fails with the server's msg
                            // field, or with an empty string if there is none.
                            cb.onFailed(json.optString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cb.onFailed("PnsLogin Verify JSONException");
                    }
                }
            }
        });
    }


    //PNS运营商绑定手机
    public void clPnsBindAuth(Activity ac, HYGameCommonResult cb) {
        Log.d("chuanglan", "clPnsBindAuth ========== ");
        // Binding uses the same loginAuth token request as login, but the token goes to
        // oauth2ChuanglanBindPhone instead of verifyPnsToken.
        OneKeyLoginManager.getInstance().loginAuth(new LoginAuthListener() {
            @Override
            public void getLoginTokenStatus(int code, String result) {
                Log.d("chuanglan", "clPnsBindAuth, code = " + code);
                if (code == 1000) {
                    try {
                        JSONObject data = new JSONObject(result);
                        HYGameWebApi.getInstance().oauth2ChuanglanBindPhone(ac, data.optString("token"), new HYGameWebResult() {
                            @Override
                            public void result(String res) {
                                if (res == null) {
                                    cb.onFailed(HYGameRes.instance().getString(ac, "nordevik_hosturl_error"));
                                } else {
                                    try {
                                        JSONObject json = new JSONObject(res);
                                        if (json.optBoolean("success")) {
                                            // The server's msg is forwarded on both success and
                                            // failure, so the callback text always comes from the
                                            // server reply.
                                            cb.onSuccess(json.optString("msg"));
                                        } else {
                                            cb.onFailed(json.optString("msg"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        cb.onFailed("PnsBind JSONException");
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cb.onFailed("JSONException");
                    }
                } else {
                    cb.onFailed(result);
                }
            }
        });
    }

    /**
     * Null unless initPnsSDK has parsed a phone-info reply.
     */
    public String getNumber() {
        return number;
    }

    public String getPnsProtocolName() {
        return pnsProtocolName;
    }

    public String getPnsProtocolUrl() {
        return pnsProtocolUrl;
    }

    public String getTelecom() {
        return telecom;
    }
}
