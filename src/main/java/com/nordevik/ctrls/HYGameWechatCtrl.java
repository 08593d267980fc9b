/*
 * Links WeChat authorization to the SDK's own login, and initWechat must run first. It reads the
 * WeChat app id from manifest metadata and registers it with the WeChat API. It also installs a
 * callback in HYGameSettings whose success path passes the returned code to verifyWechatLogin.
 * startWechatLogin stores the caller's callback and sends the authorization request.
 * verifyWechatLogin posts a signed parameter map to the login endpoint and hands the account data
 * to HYGameLoginCtrl. The fields wx_app_id, wxApi and wxLoginCb carry state between these calls.
 */
package com.nordevik.ctrls;

import android.app.Activity;
import android.util.Log;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameUserCb;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.interfaces.HYGameWxLoginCallBack;
import com.nordevik.tools.HYGameAppInfo;
import com.nordevik.tools.HYGameDeviceInfo;
import com.nordevik.tools.HYGameRes;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.utils.HYGameUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HYGameWechatCtrl {

	public HYGameWechatCtrl(){
		
	}
	
	public static HYGameWechatCtrl ctrl = null;
	
	public static HYGameWechatCtrl instance(){
		if(ctrl == null){
			ctrl = new HYGameWechatCtrl();
		}
		
		return ctrl;
	}
	
	/**
	 * Set together with wx_app_id in initWechat, so it is non-null whenever wx_app_id is
	 * non-empty.
	 */
	private IWXAPI wxApi = null;
	/**
	 * Caller's callback from the latest startWechatLogin; both the settings callback and
	 * verifyWechatLogin report through it.
	 */
	private HYGameCommonResult wxLoginCb = null;
	private String wx_app_id = null;
	
	public void initWechat(final Activity activity){

		wx_app_id = HYGameAppInfo.getMetaData(activity, "GGOD_WX_APPID");
		// Without an app id nothing is registered and no settings callback is installed, so later
		// login attempts stop on the same emptiness check.
		if(HYGameUtils.checkEmpty(wx_app_id)){
			Log.d("wechat", "initWechat, wx_app_id is null");
			return;
		}

		wxApi = WXAPIFactory.createWXAPI(activity, wx_app_id, true); 
		wxApi.registerApp(wx_app_id);

		// The callback captures this activity, so verification runs with the activity given to
		// initWechat, not the one given to startWechatLogin.
		HYGameSettings.instance().wxLoginCallBack = new HYGameWxLoginCallBack(){

			@Override
			public void onLoginSuccess(String resultCode) {
				Log.d("wechat", "HYGameWxLoginCallBack, onLoginSuccess: " + resultCode);
				verifyWechatLogin(activity, resultCode);
			}

			@Override
			public void onLoginFail(String msg) {
				Log.d("wechat", "HYGameWxLoginCallBack, onLoginFail: " + msg);
				// Guarded because wxLoginCb stays null until startWechatLogin has run.
				if(wxLoginCb != null){
					wxLoginCb.onFailed("微信登录失败：" + msg);
				}
			}
			
		};
	}

	/*
    * 发起微信登录
    * */
	public void startWechatLogin(final Activity activity, final HYGameCommonResult callback) {
		this.wxLoginCb = callback;
		if(HYGameUtils.checkEmpty(wx_app_id)){
			Log.d("wechat", "startWechatLogin, wx_app_id is null");
			callback.onFailed("微信appid未配置");
			return;
		}
		// Login cannot proceed without the WeChat client on the device, so the caller is told at
		// once.
		if (!wxApi.isWXAppInstalled()) {
			callback.onFailed("您还未安装微信客户端");
			return;
		}
		final SendAuth.Req req = new SendAuth.Req();
        // Requests the user-info scope; the state string is sent with the request and returned by
        // WeChat with the response.
        req.scope = "snsapi_userinfo";
        req.state = "ufile_wx_login";
        wxApi.sendReq(req);
        
	}

	private void verifyWechatLogin(final Activity activity, String wx_code){
		if(HYGameUtils.checkEmpty(wx_app_id)){
			Log.d("wechat", "verifyWechatLogin, wx_app_id is null");
			return;
		}

		Map<String, String> maps = new HashMap<String, String>();
		maps.put("app_id", HYGameAppInfo.getAppId(activity));
		maps.put("imei", HYGameDeviceInfo.instance().getDeviceId(activity));
		maps.put("channel", HYGameAppInfo.getPromoteId(activity));
		maps.put("version", "5.1.1");
		maps.put("gamename", activity.getPackageName());
		maps.put("wx_code", wx_code);
		maps.put("wx_appid", wx_app_id);
		maps.put("login_type", "4");
		maps.put("promote_id", HYGameAppInfo.getPromoteId(activity));
		// getSign receives the map before sign is added, so every other field is already in place.
		// The promote id is sent twice, as channel and as promote_id, and login_type is fixed at
		// "4".
		maps.put("sign", HYGameWebApi.getInstance().getSign(activity, maps));

		HYGameWebApi.getInstance().nordevikLogin(activity, maps, new HYGameWebResult() {
			@Override
			public void result(String res) {
				if (res == null) {
					wxLoginCb.onFailed(HYGameRes.instance().getString(activity, "nordevik_hosturl_error"));
					return;
				}

				try {
					JSONObject responseJsonObject = new JSONObject(res);
					if (!responseJsonObject.optBoolean("success")) {
						wxLoginCb.onFailed(responseJsonObject.optString("msg"));
						return;
					}
					JSONObject dataObj = responseJsonObject.optJSONObject("data");
					String username = dataObj.optString("username");
					String password = dataObj.optString("password");

					//判断是否首次注册
					HYGameSettings.instance().isRegister = dataObj.optBoolean("is_new");

					if (HYGameSettings.instance().isRegister) {
						//首次注册时生成账号密码图片
						HYGameUtils.createPic(activity,username, password, "微信登录");
					}

					// Account fields from data are forwarded unchanged. The caller then receives
					// either a welcome message built from the username or the failure text.
					HYGameLoginCtrl.instance().dealLoginResult(
							activity,
							username,
							password,
							dataObj.optString("user_id"),
							dataObj.optString("access_token"),
							dataObj.optString("isbindphone"),
							dataObj.optString("isidentity"),
							"1",
						new HYGameUserCb() {
							@Override
							public void onSuccess(String username, String password, String userId, String accessToken, String isbindPhone, String isauth) {
								// The welcome text is looked up through
								// HYGameSettings.gameActivity rather than the captured activity,
								// and the username is placed into its format slot.
								wxLoginCb.onSuccess(String.format(HYGameRes.instance().getString(HYGameSettings.instance().gameActivity, "nordevik_welcome_back"), username));
							}
							@Override
							public void onFailed(String res) {
								wxLoginCb.onFailed(res);
							}
						}
					);

				} catch (JSONException e) {
					e.printStackTrace();
					// Unparseable response text is reported with a fixed message.
					wxLoginCb.onFailed("Login1 JSONException");
				}

			}
		});
	}

}
