/*
 * Validates a top-up request, creates a payment order through the web API, and separately checks
 * whether a created order has been paid. createOrder rejects empty required fields before any
 * network call. It then sends the session's access token and user id from HYGameSettings, and
 * passes the server's order id to the caller's callback. checkOrderSuccess turns the server's
 * verdict into two results: a pay-success or pay-failed event on the game callback held by
 * HYGameImp, and a result on the caller's own callback.
 */
package com.nordevik.ctrls;

import android.app.Activity;
import android.util.Log;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameRes;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.utils.HYGameUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HYGamePayCtrl {

    public HYGamePayCtrl() {

    }

    /**
     * Shared instance, built by instance() on first use and returned on every later call.
     */
    public static HYGamePayCtrl model = null;

    public static HYGamePayCtrl instance() {
        if (model == null)
            model = new HYGamePayCtrl();

        return model;
    }

    /*
    * 充值接口
    * */
    public void createOrder(final Activity activity, String money, final int yuanBao, String goodsName, String goodsId, String detail, String serverId, String exInfo, String roleId, String roleName, final HYGameCommonResult callback) {

        // The merchant order id joins the price and the currency amount, e.g. money "6" with
        // yuanBao 60 gives "sjpay:6:60". It is built before validation, so an empty money still
        // yields a string here but is rejected just below.
        String cpOrderId = "sjpay:" + money + ":" + yuanBao;

        // Checks run in a fixed order and stop at the first empty field, so the caller sees one
        // error message at a time; detail and exInfo are not checked and may be empty.
        if (HYGameUtils.checkEmpty(money)) {
            callback.onFailed("价格不能为空");
            return;

        }

        if (HYGameUtils.checkEmpty(goodsName)) {
            callback.onFailed("商品名不能为空");
            return;

        }

        if (HYGameUtils.checkEmpty(goodsId)) {
            callback.onFailed("商品id不能为空");
            return;

        }

        if (HYGameUtils.checkEmpty(serverId)) {
            callback.onFailed("服务器id不能为空");
            return;

        }

        if (HYGameUtils.checkEmpty(roleId)) {
            callback.onFailed("角色id不能为空");
            return;

        }

        if (HYGameUtils.checkEmpty(roleName)) {
            callback.onFailed("角色名不能为空");
            return;

        }

        // The payment type "sjpay" is the same prefix used in cpOrderId.
        HYGameWebApi.getInstance().nordevikCreateOrder(activity, HYGameSettings.instance().accessToken,
                HYGameSettings.instance().hyUserId, goodsName, goodsId, money, detail, serverId, "sjpay", cpOrderId,
                exInfo, roleId, roleName,
                new HYGameWebResult() {
                    @Override
                    public void result(String res) {
                        // A null response means the request itself failed; it is reported with the
                        // localized host-url error text.
                        if (res == null) {
                            callback.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                            return;
                        }

                        try {
                            JSONObject responseJsonObject = new JSONObject(res);
                            // A missing or false success flag counts as failure, and the server's
                            // msg is handed on.
                            if (!responseJsonObject.optBoolean("success")) {
                                callback.onFailed(responseJsonObject.optString("msg"));
                                return;
                            }

                            // On success the order id is read from data.order_id; optString yields
                            // an empty string when the key is absent.
                            String orderId = responseJsonObject.optJSONObject("data").optString("order_id");
                            callback.onSuccess(orderId);

                        } catch (JSONException e) {
                            // Unparseable text is reported with a fixed message instead of the
                            // server's msg.
                            e.printStackTrace();
                            callback.onFailed("JSONException");

                        }

                    }
                }
        );

    }

    /*
    * 验证订单是否已支付成功
    * */
    public void checkOrderSuccess(final Activity activity, String orderId, final HYGameCommonResult callback) {

        HYGameWebApi.getInstance().nordevikCheckOrder(activity, orderId, new HYGameWebResult() {
            @Override
            public void result(String res) {
                if (res == null) {
                    callback.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
                    return;
                }

                Log.d("kxd", "checkOrderSuccess res = " + res);
                try {
                    JSONObject responseJsonObject = new JSONObject(res);
                    // Only success true together with code 201 counts as paid. Any other
                    // combination, including success with another code, is reported as a payment
                    // failure carrying the server's code and msg.
                    if (responseJsonObject.optBoolean("success") && responseJsonObject.optInt("code") == 201) {
                        JSONObject jsonObject = new JSONObject();
                        // The game callback gets a fixed payload with code "0", not the server's
                        // response.
                        jsonObject.put("code", "0");
                        jsonObject.put("msg", "close web pay");
                        HYGameImp.instance().getHYGameCb().onPaySuccess(jsonObject);
                        callback.onSuccess(HYGameRes.instance().getString(activity, "nordevik_function_success"));

                    } else {
                        // The numeric code becomes a string by concatenation, e.g. 400 gives
                        // "400"; a missing code gives "0".
                        HYGameImp.instance().getHYGameCb().onPayFailed("" + responseJsonObject.optInt("code"), responseJsonObject.optString("msg"), "");
                        callback.onFailed(responseJsonObject.optString("msg"));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailed("JSONException");

                }

            }
        });

    }

}
