/*
 * Callbacks the game implements and passes to HYGameImp.init; onLogoutSuccess fires from the user
 * center's switch-account button.
 */
package com.nordevik.interfaces;

import org.json.JSONObject;

/*
* 游戏方实现的回调，通过HYGameImp.init传入
* */
public interface HYGameCallBack {
    void onLoginSuccess(String userId, String token, String userName);
    void onLogoutSuccess();
    void onPaySuccess(JSONObject result);
    void onPayFailed(String code, String msg, String extra);
}
