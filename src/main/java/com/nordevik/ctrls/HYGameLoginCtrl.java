/*
 * Coordinates account login for the SDK: it fetches captcha images, gets random quick-play
 * accounts, registers, and logs in by username, by phone plus password or by phone plus SMS code,
 * and sends reset codes by SMS or email. Each request builds a parameter map, signs it through
 * HYGameWebApi, and parses the JSON reply in an async callback that reports to a caller-supplied
 * success/failure interface. Every successful login goes through dealLoginResult. That method
 * writes the session into the shared HYGameSettings singleton, may route through device
 * verification, saves the account locally and starts a single process-wide token-refresh thread.
 * The uuid field ties a captcha image request to the later register or SMS-code request, so the
 * image must be fetched first.
 */
package com.nordevik.ctrls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nordevik.interfaces.HYGameCb;
import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGamePhoneCb;
import com.nordevik.interfaces.HYGameUserCb;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameAppInfo;
import com.nordevik.tools.HYGameDeviceInfo;
import com.nordevik.tools.HYGameMD5;
import com.nordevik.tools.HYGameRes;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.utils.HYGameUserInfo;
import com.nordevik.utils.HYGameUtils;
import com.nordevik.views.activitys.ContainerActivity;
import com.nordevik.views.login.HYGameCLPnsBindDialog;
import com.nordevik.views.login.HYGamePhoneBindDialog;
import com.kanxd.emulator.jni.KxdEmulatorChecker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton reached only through instance(). Its uuid and lastLoginTime fields therefore act as
 * process-wide state shared by every screen that logs in.
 */
public class HYGameLoginCtrl {

    /**
     * Marked volatile so that the double-checked locking in instance() never lets another thread
     * see a reference to a partly constructed object.
     */
    private static volatile HYGameLoginCtrl ctrl = null;

    private HYGameLoginCtrl() {
    }

    /**
     * Double-checked locking: the first null test skips the lock once the instance exists, and the
     * second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static HYGameLoginCtrl instance() {
        if (ctrl == null) {
            synchronized (HYGameLoginCtrl.class) {
                if (ctrl == null) {
                    ctrl = new HYGameLoginCtrl();
                }
            }
        }
        return ctrl;
    }


    /**
     * Set to a new random id by getPicCodeCtrl, sent as "uuid" with register, getPhoneLoginCode
     * and findPwdByPhoneCode, and cleared to null when any register reply arrives. A captcha typed
     * by the user is sent alongside the id of the image it was read from.
     */
    private String uuid = null;

    /*
        请求验证码图形接口
     */
    public void getPicCodeCtrl(final Activity activity, final HYGameCommonResult commonCallBack) {
        // A new id is drawn on every call and replaces the previous one, so only the most recently
        // requested image matches the uuid sent with the next register or code request.
        uuid = UUID.randomUUID().toString();
        HYGameWebApi.getInstance().personalGetCodeImage(activity, uuid, new HYGameWebResult() {
            @Override
            public void result(String msg) {
                // A null reply is treated as a host or network failure and reported with a
                // localized error string rather than parsed.
                if (msg == null) {
                    commonCallBack.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                        // The "image" string from the reply's data object is passed to onSuccess
                        // unchanged; the caller decides how to render it.
                        String image = dataJsonObject.optString("image");
                        commonCallBack.onSuccess(image);
                    } else {
                        commonCallBack.onFailed(jsonObject.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported through onFailed with a fixed English message, so
                    // the callback fires exactly once on every path.
                    commonCallBack.onFailed("getCodeImage json error");
                }
            }
        });

    }


    /*
        快速登录
     */
    public void startQuickLogin(final Activity activity, final HYGameCommonResult complete) {
        // Chooses between two flows. With no locally saved accounts, it chains getRandomAccount,
        // then register (isFast true), then login. Otherwise it logs in again with the first saved
        // account.
        if (UserDBManager.getInstance().checkTableIsEmpty()) {
            getRandomAccount(activity, new HYGameUserCb() {
                @Override
                public void onSuccess(final String name, final String password, String userId, String token, String isBindPhone, String isIdentity) {
                    register(activity, name, password, null, true, new HYGameUserCb() {
                        @Override
                        public void onSuccess(final String username, final String password, String userId, String token, String isBindPhone, String isIdentity) {
                            // Marks the session as a fresh registration and, through createPic,
                            // produces an image of the new credentials before logging in. The
                            // generated password is otherwise known only from the server reply.
                            HYGameSettings.instance().isRegister = true;
                            HYGameUtils.createPic(activity, username, password, "快速游戏账号");
                            // login ignores calls made within 2000 ms of the last accepted one. If
                            // another login was accepted that recently, complete gets neither
                            // callback on this path.
                            login(activity, username, password, new HYGameUserCb() {
                                @Override
                                public void onSuccess(String name, String password, String userId, String token, String isBindPhone, String isIdentity) {
                                    complete.onSuccess(name);
                                }

                                @Override
                                public void onFailed(String msg) {
                                    complete.onFailed(msg);
                                }
                            });
                        }

                        @Override
                        public void onFailed(String msg) {
                            complete.onFailed(msg);
                        }
                    });
                }

                @Override
                public void onFailed(String msg) {
                    complete.onFailed(msg);
                }
            });
        } else {
            HYGameUserInfo currentUserInfo = null;
            // Collections.sort uses HYGameUserInfo's natural ordering, so which saved account is
            // "current" depends entirely on its compareTo; index 0 after sorting is chosen.
            List<HYGameUserInfo> userInfos = UserDBManager.getInstance().getAllUserInfo();
            if (userInfos != null) {
                Collections.sort(userInfos);
                currentUserInfo = userInfos.get(0);
            }
            // A saved row with an empty username cannot be used for login and fails with a
            // localized message instead of reaching the server.
            if (currentUserInfo.getUsername().length() == 0) {
                complete.onFailed(HYGameRes.instance().getString(activity, "nordevik_no_account"));
                return;
            }
            // A stored password of "0" is treated as having no password, so the user is told to
            // enter one rather than sending "0" to the server.
            if (currentUserInfo.getPassword().equals("0")) {
                complete.onFailed(HYGameRes.instance().getString(activity, "nordevik_no_password"));
                return;
            }

            login(activity, currentUserInfo.getUsername(), currentUserInfo.getPassword(), new HYGameUserCb() {
                @Override
                public void onSuccess(String name, String password, String userId, String token, String isBindPhone, String isIdentity) {
                    complete.onSuccess(name);
                }

                @Override
                public void onFailed(String msg) {
                    complete.onFailed(msg);
                }
            });
        }
    }


    /*
        获取随机账号
     */
    public void getRandomAccount(final Activity activity, final HYGameUserCb cb) {
        // When the emulator check setting is on and KxdEmulatorChecker reports an emulator, the
        // request is refused locally before any network call.
        if (HYGameSettings.instance().isOpenEmulatorCheck) {
            if (KxdEmulatorChecker.isEmulator(activity)) {
                cb.onFailed(HYGameRes.instance().getString(activity, "nordevik_emulator_forbidden"));
                return;
            }
        }
        HYGameWebApi.getInstance().nordevikGetRandomAccount(activity, new HYGameWebResult() {
            @Override
            public void result(String msg) {
                if (msg == null) {
                    cb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        String username = data.optString("username");//获取到的账号
                        String password = data.optString("password");//获取到的密码

                        // Only username and password come from the server here; userId, token,
                        // bind and identity fields are passed as empty strings because no login
                        // has happened yet.
                        cb.onSuccess(username, password, "", "", "", "");

                    } else {
                        cb.onFailed(jsonObject.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    cb.onFailed("GetRandomAccount JSONException");
                }
            }
        });
    }


    /*
        注册
     */
    public void register(final Activity activity, final String username, final String pass, String captcha, final boolean isFast, final HYGameUserCb cb) {
        // Chooses what is sent as the password. Input of exactly 32 characters is sent unchanged;
        // any other length is hashed with HYGameMD5.upperCaseMd5 first. For example, "abc123" (6
        // characters) is hashed, while a 32-character value is forwarded as-is.
        String password;
        if (pass.length() == 32) {
            password = pass;
        } else {
            password = HYGameMD5.upperCaseMd5(pass);
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", HYGameAppInfo.getAppId(activity));//appid
        params.put("username", username);
        params.put("password", password);
        params.put("imei", HYGameDeviceInfo.instance().getDeviceId(activity));
        params.put("channel", HYGameAppInfo.getPromoteId(activity));
        params.put("version", "5.1.1");
        params.put("gamename", activity.getPackageName());
        // Captcha and uuid are added only when non-empty, so a register call made without a
        // preceding image request simply omits both keys.
        if (captcha != null && !captcha.equals("")) {
            params.put("captcha", captcha);
        }
        if (uuid != null && !uuid.equals("")) {
            params.put("uuid", uuid);
        }
        // is_fast is "1" for the quick-login path from startQuickLogin and "0" for a normal
        // sign-up.
        if (isFast) {
            params.put("is_fast", "1");
        } else {
            params.put("is_fast", "0");
        }
        params.put("wx_openid", "");
        params.put("register_type", "1");
        params.put("promote_id", HYGameAppInfo.getPromoteId(activity));//渠道的唯一标示符
        // The sign is computed over the map after every other entry has been put, so it covers all
        // of them. Any parameter added after this line would not be part of the signature.
        params.put("sign", HYGameWebApi.getInstance().getSign(activity, params));
        HYGameWebApi.getInstance().nordevikRegister(activity, params, new HYGameWebResult() {
            @Override
            public void result(String msg) {
                // uuid is cleared as soon as any reply arrives, including a null one, so each
                // later register or code request needs a fresh captcha image.
                uuid = null;
                if (msg == null) {
                    cb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        //注册成功

                        cb.onSuccess(username, pass, "", "", "", "");
                        // The callback receives the caller's original pass, not the value that was
                        // sent. isRegister is set only after the callback returns, so code inside
                        // onSuccess still sees its previous value.
                        HYGameSettings.instance().isRegister = true;

                    } else {
                        //注册失败
                        cb.onFailed(jsonObject.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    cb.onFailed("register JSONException");
                }
            }
        });
    }


    /**
     * Time of the last login call that was allowed through. It is compared with
     * System.currentTimeMillis() to drop repeated taps.
     */
    private long lastLoginTime;

    /*
        登录接口
     */
    public void login(final Activity activity, final String usernameOrMobile, final String pass, final HYGameUserCb cb) {
        // Calls within 2000 ms of the previous accepted call return silently without invoking cb.
        // For example, with an accepted call at t=10,000 ms, a call at 11,500 ms is dropped and
        // one at 12,001 ms proceeds. The timestamp is updated before the network check, so a
        // failed attempt still starts the window.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLoginTime <= 2000) {
            return;
        }
        lastLoginTime = currentTime;


        // The server decides how the identifier is treated: a successful check routes to
        // phone-plus-password login, an unsuccessful one to username login, and only null or bad
        // JSON reaches onFailed.
        checkIsPhone(activity, usernameOrMobile, new HYGamePhoneCb() {
            @Override
            public void isPhone() {
                loginByPhoneAndPassword(activity, usernameOrMobile, pass, cb);
            }

            @Override
            public void notPhone() {
                loginByUsername(activity, usernameOrMobile, pass, cb);
            }

            @Override
            public void onFailed(String msg) {
                cb.onFailed(msg);
            }
        });
    }


    /*
        请求手机验证码
     */
    public void getPhoneLoginCode(final Activity activity, final String phone, String captCha, final HYGameCommonResult codeCb) {
        // Local checks run before any request: an empty string gets the "no phone" message and any
        // length other than 11 gets the "invalid phone" message. For example, "1380013800" (10
        // digits) fails here without contacting the server.
        if (phone.length() == 0) {
            codeCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_no_phone"));
            return;
        }

        if (phone.length() != 11) {
            codeCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_error_phone"));
            return;
        }

        // Even an 11-character number must pass the server's phone check before a code is
        // requested. A failed check is reported as an invalid phone.
        checkIsPhone(activity, phone, new HYGamePhoneCb() {
            @Override
            public void isPhone() {
                // Sends the current uuid with the typed captcha, so getPicCodeCtrl must have run
                // for the server to match the two.
                HYGameWebApi.getInstance().nordevikRequestPhoneLoginCode(activity, phone, captCha, uuid, new HYGameWebResult() {
                    @Override
                    public void result(String msg) {
                        if (msg == null) {
                            codeCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            if (jsonObject.optBoolean("success")) {
                                codeCb.onSuccess("");

                            } else {
                                // A server code of 401 is passed to the caller as the literal
                                // string "401" instead of the server message, so callers can tell
                                // that case apart from other failures.
                                if (jsonObject.optInt("code") == 401) {
                                    codeCb.onFailed("401");
                                } else {
                                    codeCb.onFailed(jsonObject.optString("msg"));
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            codeCb.onFailed("Code JSONException");
                        }
                    }
                });
            }

            @Override
            public void notPhone() {
                codeCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_error_phone"));
            }

            @Override
            public void onFailed(String msg) {
                codeCb.onFailed(msg);
            }
        });
    }

    /*
        重设密码-发送验证码接口-请求手机验证码
     */
    public void findPwdByPhoneCode(final Activity activity, final String phone, String captCha, final HYGameCommonResult codeCb) {
        // Uses the same empty and 11-character checks as getPhoneLoginCode but skips the server
        // phone check and goes straight to sending the SMS with type "3".
        if (phone.length() == 0) {
            codeCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_no_phone"));
            return;
        }
        if (phone.length() != 11) {
            codeCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_error_phone"));
            return;
        }

        HYGameWebApi.getInstance().personalSendSms(activity, phone, "3", captCha, uuid, new HYGameWebResult() {
            @Override
            public void result(String msg) {
                if (msg == null) {
                    codeCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        codeCb.onSuccess("");

                    } else {
                        // As in getPhoneLoginCode, a 401 code reaches the caller as the literal
                        // "401" so it can be handled apart from other errors.
                        if (jsonObject.optInt("code") == 401) {
                            codeCb.onFailed("401");
                        } else {
                            codeCb.onFailed(jsonObject.optString("msg"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    codeCb.onFailed("Code JSONException");
                }
            }
        });
    }


    /*
        重设密码-发送验证码接口-请求邮箱验证码
     */
    public void findPwdByEmailCode(final Activity activity, final String email, final HYGameCommonResult codeCb) {
        // Only emptiness is checked locally; the email format is left to the server, which is
        // called with type "2".
        if (email.length() == 0) {
            codeCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_enter_email"));
            return;
        }

        HYGameWebApi.getInstance().personalSendEmail(activity, email, "2", new HYGameWebResult() {
            @Override
            public void result(String msg) {
                if (msg == null) {
                    codeCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        codeCb.onSuccess("");

                    } else {
                        codeCb.onFailed(jsonObject.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    codeCb.onFailed("Code JSONException");
                }
            }
        });
    }


    /*
        判断账号是手机号还是普通账号
     */
    private void checkIsPhone(final Activity activity, String name, final HYGamePhoneCb phoneCb) {
        // Turns the phone-number check into three outcomes. success true means isPhone, any other
        // parsed reply means notPhone (including server-side errors), and only a null reply or
        // JSON failure means onFailed.
        HYGameWebApi.getInstance().nordevikJudgePhoneNum(activity, name, new HYGameWebResult() {
            @Override
            public void result(String msg) {
                if (msg == null) {
                    phoneCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        phoneCb.isPhone();
                    } else {
                        phoneCb.notPhone();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    phoneCb.onFailed("CheckPhone JSONException");
                }
            }
        });
    }


    /*
        普通账号登录接口
     */
    public void loginByUsername(final Activity activity, final String username, final String pass, final HYGameUserCb cb) {
        // The same 32-character pass-through rule as register: a 32-character pass is sent
        // unchanged, anything else is hashed with upperCaseMd5.
        String password;
        if (pass.length() == 32) {
            password = pass;
        } else {
            password = HYGameMD5.upperCaseMd5(pass);
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", HYGameAppInfo.getAppId(activity));//appid
        params.put("imei", HYGameDeviceInfo.instance().getDeviceId(activity));
        params.put("channel", HYGameAppInfo.getPromoteId(activity));
        params.put("username", username);//手机或者账号
        params.put("password", password);
        params.put("version", "5.1.1");
        params.put("gamename", activity.getPackageName());
        // login_type "1" marks a username login, while loginByPhoneAndPassword sends "2". The two
        // methods otherwise share the same request and reply handling.
        params.put("login_type", "1");
        params.put("promote_id", HYGameAppInfo.getPromoteId(activity));//渠道的唯一标示符
        params.put("sign", HYGameWebApi.getInstance().getSign(activity, params));
        HYGameWebApi.getInstance().nordevikLogin(activity, params, new HYGameWebResult() {
            @Override
            public void result(String msg) {
                if (msg == null) {
                    cb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // The original pass, not the hashed value, is handed to dealLoginResult
                        // and stored locally. That stored value later comes back through
                        // startQuickLogin and is hashed again unless it is 32 characters long. The
                        // final "0" marks the account as not a phone login.
                        dealLoginResult(activity, username, pass, data.optString("user_id"), data.optString("access_token"), data.optString("isbindphone"), data.optString("isidentity"), "0", cb);

                    } else {
                        cb.onFailed(jsonObject.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    cb.onFailed("Login1 JSONException");
                }
            }
        });
    }


    /*
        手机加密码登录接口
     */
    public void loginByPhoneAndPassword(final Activity activity, final String phone, final String pass, final HYGameUserCb cb) {
        // Same hashing rule as the other password paths: a 32-character pass is sent unchanged,
        // anything else goes through upperCaseMd5.
        String password;
        if (pass.length() == 32) {
            password = pass;
        } else {
            password = HYGameMD5.upperCaseMd5(pass);
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", HYGameAppInfo.getAppId(activity));//appid
        params.put("imei", HYGameDeviceInfo.instance().getDeviceId(activity));//【这个是手机的IMEI,从SDK中获取】
        params.put("channel", HYGameAppInfo.getPromoteId(activity));
        params.put("phone", phone);//手机号
        params.put("password", password);//密码
        params.put("version", "5.1.1");//SDK版本号
        params.put("gamename", activity.getPackageName());//游戏ID：应包名
        params.put("login_type", "2");
        params.put("promote_id", HYGameAppInfo.getPromoteId(activity));//渠道的唯一标示符
        params.put("sign", HYGameWebApi.getInstance().getSign(activity, params));
        HYGameWebApi.getInstance().nordevikLogin(activity, params, new HYGameWebResult() {
            @Override
            public void result(String msg) {
                if (msg == null) {
                    cb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // Passes "1" as the phone flag, so the locally saved account is recorded
                        // as a phone login.
                        dealLoginResult(activity, phone, pass, data.optString("user_id"), data.optString("access_token"), data.optString("isbindphone"), data.optString("isidentity"), "1", cb);

                    } else {
                        cb.onFailed(jsonObject.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    cb.onFailed("PhoneLogin1 JSONException");
                }
            }
        });
    }


    /*
        手机加验证码登录
     */
    public void loginByPhoneAndCode(final Activity activity, final String phone, final String code, final HYGameUserCb cb) {
        // No password is sent. The server authenticates with the SMS code alone and returns a
        // password, which is what gets saved locally.
        Map<String, String> params = new HashMap<>();
        params.put("app_id", HYGameAppInfo.getAppId(activity));
        params.put("imei", HYGameDeviceInfo.instance().getDeviceId(activity));
        params.put("channel", HYGameAppInfo.getPromoteId(activity));
        params.put("phone", phone);
        params.put("verify_code", code);
        params.put("gamename", activity.getPackageName());
        params.put("promote_id", HYGameAppInfo.getPromoteId(activity));
        params.put("sign", HYGameWebApi.getInstance().getSign(activity, params));
        HYGameWebApi.getInstance().nordevikPhoneLoginByCode(activity, params, new HYGameWebResult() {
            @Override
            public void result(String msg) {
                if (msg == null) {
                    cb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");

                        // isRegister is overwritten with the server's is_new flag, so it ends up
                        // false for an existing user even if an earlier step set it to true.
                        HYGameSettings.instance().isRegister = data.optBoolean("is_new");
                        if (HYGameSettings.instance().isRegister) {
                            // Only for a newly created account is an image made from the phone
                            // number and the server-issued password, because the user never chose
                            // that password.
                            HYGameUtils.createPic(activity, phone, data.optString("password"), "手机登录");
                        }

                        // The server-returned password, not the code, is stored through
                        // dealLoginResult, so the account can later log in again by password.
                        dealLoginResult(activity, phone, data.optString("password"), data.optString("user_id"), data.optString("access_token"), data.optString("isbindphone"), data.optString("isidentity"), "1", cb);

                    } else {
                        cb.onFailed(jsonObject.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    cb.onFailed("PhoneLogin1 JSONException");
                }
            }
        });
    }


    /*
        处理登录请求返回结果
     */
    public void dealLoginResult(final Activity activity, final String name, final String password, final String userid, final String token, final String isBindPhone, final String isIdentity, String isPhone, final HYGameUserCb userCb) {
        // Publishes the session into HYGameSettings before any callback, so game code called from
        // onLoginSuccess already sees the user name, id and token. isBindPhone is true only for
        // the exact string "1".
        HYGameSettings.instance().hyUserName = name;
        HYGameSettings.instance().hyUserId = userid;
        HYGameSettings.instance().accessToken = token;
        HYGameSettings.instance().isBindPhone = isBindPhone.equals("1");

        // With device verification off, the follow-up runs at once. Otherwise the identical
        // sequence is deferred to the deviceVerification callback, which may run later or not at
        // all.
        if (!HYGameSettings.instance().isOpenDeviceVerification) {
            // Order of the follow-up steps: save the account locally, notify the game through
            // onLoginSuccess, record the policy as accepted, write the user file, notify the
            // caller, then start token refresh. The game hears of the login before the caller
            // does.
            UserDBManager.getInstance().addNormalUserInfo(name, password, "0", isBindPhone, isPhone, isIdentity);
            HYGameImp.instance().getHYGameCb().onLoginSuccess(userid, token, name);
            HYGamePolicyController.instance().savePolicyStatus(activity, true);
            HYGameUtils.createFile(activity, "", name);
            userCb.onSuccess(name, password, userid, token, isBindPhone, isIdentity);

            // Sets isLogined and starts the token-refresh thread the first time any login
            // completes in this process.
            refreshTokenHandler(activity);
        } else {
            deviceVerification(activity, name, new HYGameCb() {
                @Override
                public void complete() {
                    UserDBManager.getInstance().addNormalUserInfo(name, password, "0", isBindPhone, isPhone, isIdentity);
                    HYGameImp.instance().getHYGameCb().onLoginSuccess(userid, token, name);
                    HYGamePolicyController.instance().savePolicyStatus(activity, true);
                    HYGameUtils.createFile(activity, "", name);
                    userCb.onSuccess(name, password, userid, token, isBindPhone, isIdentity);

                    refreshTokenHandler(activity);
                }
            });
        }
    }




    /**
     * Holds the completion of the verification in progress. Each deviceVerification call replaces
     * it, so only the latest login can be finished through getDeviceVerificationCb.
     */
    private HYGameCb deviceVerificationCompleteCb;

    /**
     * Returns the completion stored by the latest deviceVerification call, or null before any. It
     * lets code outside this class finish a login after the container screen has been started.
     */
    public HYGameCb getDeviceVerificationCb() {
        return deviceVerificationCompleteCb;
    }

    /*
        设备验证，在登录接口返回成功后，检测是否需要验证
     */
    private void deviceVerification(final Activity activity, final String username, final HYGameCb completeCb) {
        // Stored before branching, so the callback is available even on the path where
        // verification finishes at once.
        deviceVerificationCompleteCb = completeCb;
        //先判断本地是否保存了此应用中曾经的登录用户，如果有，则直接进入游戏，如果没有，再验证
        if (HYGameUtils.checkUserLoginOnThisDevice(activity, username)) {
            completeCb.complete();
        } else {
            HYGameWebApi.getInstance().nordevikCheckIsBindPhone(activity, username, new HYGameWebResult() {
                @Override
                public void result(String msg) {
                    if (msg == null) {
                        // On a null reply, a server error or bad JSON, only a toast is shown and
                        // completeCb is not called here, so the login does not complete on these
                        // paths.
                        HYGameUtils.showToastAtSDK(activity, HYGameRes.instance().getString(activity, "nordevik_hosturl_error"), 2, 3);
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        if (jsonObject.optBoolean("success")) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // An account with no bound phone cannot be verified by SMS, so the
                            // user is warned with a toast and the login proceeds anyway.
                            if (data.optString("phone") == null || data.optString("phone").equals("")) {
                                HYGameUtils.showToast(activity, HYGameRes.instance().getString(activity, "nordevik_device_verification_msg3"), 3);
                                completeCb.complete();
                            } else {
                                // With a bound phone, ContainerActivity is opened with the phone,
                                // username and FUNCTION_CODE 10, without a transition animation.
                                // Completion is left to that screen through
                                // getDeviceVerificationCb.
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("phone", data.optString("phone"));
                                bundle.putString("username", username);
                                bundle.putInt("FUNCTION_CODE", 10);
                                intent.putExtras(bundle);
                                intent.setClass(activity, ContainerActivity.class);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(0, 0);
                            }
                        } else {
                            HYGameUtils.showToastAtSDK(activity, jsonObject.optString("msg"), 2, 3);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        HYGameUtils.showToastAtSDK(activity, "CheckIsBindPhone JSONException", 2, 3);
                    }
                }
            });
        }
    }


    /*
        处理TOKEN2小时刷新机制
     */
    private static Thread refreshTokenThread = null;

    /**
     * Sets the logged-in flag and starts one daemon-less background thread per process. It wakes
     * every 2 hours and refreshes the token while isLogined is true. The field is static and set
     * only once, so later logins reuse the thread, and it keeps the Activity captured on the first
     * call.
     */
    private void refreshTokenHandler(final Activity activity) {
        HYGameSettings.instance().isLogined = true;
        if (refreshTokenThread == null) {
            refreshTokenThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop never exits. Logging out only makes it skip refreshes until
                    // isLogined is true again.
                    while (true) {
                        Log.d("kxd", "refreshTokenThread run ==== isLogined = " + HYGameSettings.instance().isLogined);
                        try {
                            // 1000 × 60 × 60 × 2 = 7,200,000 ms, that is two hours between refresh
                            // attempts. An interrupt only ends the current sleep early.
                            Thread.sleep(1000 * 60 * 60 * 2);//两个小时
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The flag is read after each sleep, so a logout during the wait cancels
                        // that round's refresh.
                        if (HYGameSettings.instance().isLogined) {
                            Log.d("kxd", "start refreshToken ==== ");
                            HYGameWebApi.getInstance().refreshToken(activity, HYGameSettings.instance().accessToken, new HYGameWebResult() {
                                @Override
                                public void result(String msg) {
                                    // A null reply or bad JSON leaves the session untouched, and
                                    // the next attempt comes two hours later.
                                    if (msg == null) {
                                        return;
                                    }
                                    try {
                                        JSONObject jsonObject = new JSONObject(msg);
                                        if (jsonObject.optBoolean("success")) {
                                            HYGameSettings.instance().isLogined = true;
                                            JSONObject dataObject = jsonObject.optJSONObject("data");
                                            String accessToken = dataObject.optString("access_token");
                                            // The new token replaces the old one in
                                            // HYGameSettings, so every request built afterwards
                                            // signs with it.
                                            HYGameSettings.instance().accessToken = accessToken;
                                        } else {
                                            // A refused refresh ends the session locally. It
                                            // clears every session field, sets isLogined to false
                                            // so the loop stops refreshing, tells the game through
                                            // onLogoutSuccess, hides the user center and
                                            // re-enables switching users.
                                            HYGameSettings.instance().isRegister = false;
                                            HYGameSettings.instance().hyUserName = null;
                                            HYGameSettings.instance().hyUserId = null;
                                            HYGameSettings.instance().accessToken = null;
                                            HYGameSettings.instance().isBindPhone = false;
                                            HYGameSettings.instance().isLogined = false;
                                            HYGameImp.instance().getHYGameCb().onLogoutSuccess();
                                            HYGameImp.instance().impHideUserCenter();
                                            HYGameImp.instance().setSwitchUserClick(true);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                    }
                }
            });
            refreshTokenThread.start();
        }
    }


    /*
        检测是否需要弹出绑定手机弹窗
     */
    public void showBindPhoneView(final Activity activity) {
        // Shows a binding dialog only when the server says one is needed. onSuccess means "show"
        // and onFailed covers both "hide" and request errors, which here are only logged.
        shouldShowBindPhoneViewOrNot(activity, new HYGameCommonResult() {
            @Override
            public void onSuccess(String msg) {
                Log.d("kxd","需要弹出绑定手机弹窗， " + msg);
                // The network callback may not be on the main thread, so the dialog is created and
                // shown through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The one-tap binding dialog is used only when both fast login and one-tap
                        // support are enabled; otherwise the SMS-code binding dialog is shown.
                        if(HYGameSettings.instance().isOpenFastLogin && HYGameSettings.instance().isSupportPnsLogin){
                            new HYGameCLPnsBindDialog(activity, new HYGameCommonResult() {
                                @Override
                                public void onSuccess(String msg) {
                                    Log.d("kxd","一键登录绑定成功， " + msg);
                                    // Hiding and then showing the user center redraws it, so it
                                    // reflects the newly bound phone.
                                    HYGameImp.instance().impHideUserCenter();
                                    HYGameImp.instance().impShowUserCenter();
                                }

                                @Override
                                public void onFailed(String msg) {
                                    Log.d("kxd","一键登录绑定失败， " + msg);
                                }
                            }).show();
                        }else {
                            new HYGamePhoneBindDialog(activity, new HYGameCommonResult() {
                                @Override
                                public void onSuccess(String msg) {
                                    Log.d("kxd","手机验证码绑定成功， " + msg);
                                    HYGameImp.instance().impHideUserCenter();
                                    HYGameImp.instance().impShowUserCenter();
                                }

                                @Override
                                public void onFailed(String msg) {
                                    Log.d("kxd","手机验证码绑定失败， " + msg);
                                }
                            }).show();
                        }

                    }
                });
            }

            @Override
            public void onFailed(String msg) {
                Log.d("kxd","不需要弹出绑定手机弹窗， " + msg);
            }
        });

    }
    /**
     * Asks the user-info endpoint whether to prompt for phone binding. It uses the current access
     * token, so it must run after a login has stored one.
     */
    private void shouldShowBindPhoneViewOrNot(final Activity activity, final HYGameCommonResult cb) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", HYGameAppInfo.getAppId(activity));//appid


        params.put("access_token", HYGameSettings.instance().accessToken);//登录后返回的access_token值
        // As in the login paths, the sign is computed after app_id and access_token are in the
        // map, so it covers both.
        params.put("sign", HYGameWebApi.getInstance().getSign(activity, params));
        HYGameWebApi.getInstance().nordevikUserMe(activity, params, new HYGameWebResult() {
            @Override
            public void result(String msg) {
                if (msg == null) {
                    cb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // When the popup is wanted, a phone-bind "open" event is uploaded before
                        // the caller is told "show"; a false flag is reported as failure with
                        // "hide".
                        if(data.optBoolean("is_show_phone_popup")){
                            HYGameDataUploadCtrl.instance().upLoadPhoneBind(activity,"open");
                            cb.onSuccess("show");
                        }else {
                            cb.onFailed("hide");
                        }

                    } else {
                        cb.onFailed(jsonObject.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    cb.onFailed("UserMe JSONException");
                }
            }
        });
    }




}
