/*
 * Binds a phone number to the current account with an SMS code. The get-code button validates the
 * number and asks personalSendSms to send a code of type "2". The confirm button validates the
 * number again and sends it with the typed code to nordevikBindPhone. Both server answers are
 * wrapped by HYGameWebApi.commonResult. A successful bind sets isBindPhone, dismisses the dialog
 * and reports to the caller. Every local or server failure goes through fail, which toasts and
 * calls callback.onFailed without closing the dialog.
 */
package com.nordevik.views.login;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.tools.HYGameClickTool;
import com.nordevik.tools.HYGameRes;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameUtils;

/*
* 手机验证码绑定弹窗
* */
public class HYGamePhoneBindDialog extends Dialog {

    /**
     * The activity and callback are kept as fields because checkedPhone and fail use them outside
     * the constructor.
     */
    private Activity activity;
    private HYGameCommonResult callback;
    private EditText phoneText;
    private EditText codeText;

    public HYGamePhoneBindDialog(Activity activity, HYGameCommonResult callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        setTitle("绑定手机");
        setContentView(HYGameRes.instance().getLayoutId(activity, "nordevik_phone_code"));
        phoneText = findViewById(HYGameRes.instance().getId(activity, "nordevik_phone_et"));
        codeText = findViewById(HYGameRes.instance().getId(activity, "nordevik_code_et"));
        HYGameClickTool.bind(findViewById(HYGameRes.instance().getId(activity, "nordevik_get_code_btn")), new Runnable() {
            @Override
            public void run() {
                // When the number is invalid, checkedPhone has already toasted and reported
                // through fail, so a null here only stops the request.
                String phone = checkedPhone();
                if (phone != null) {
                    HYGameWebApi.getInstance().personalSendSms(activity, phone, "2", null, null, HYGameWebApi.commonResult(activity, new HYGameCommonResult() {
                        @Override
                        public void onSuccess(String msg) {
                            // A successful send only shows the server message; the caller is not
                            // notified, because nothing is bound yet.
                            HYGameUtils.showToast(activity, msg, 2);
                        }

                        @Override
                        public void onFailed(String msg) {
                            fail(msg);
                        }
                    }));
                }
            }
        }, true);
        HYGameClickTool.bind(findViewById(HYGameRes.instance().getId(activity, "nordevik_confirm_btn")), new Runnable() {
            @Override
            public void run() {
                String phone = checkedPhone();
                if (phone != null) {
                    // The code is sent exactly as typed, with no emptiness or length check; only
                    // the phone number is validated locally.
                    HYGameWebApi.getInstance().nordevikBindPhone(activity, phone, codeText.getText().toString(), HYGameWebApi.commonResult(activity, new HYGameCommonResult() {
                        @Override
                        public void onSuccess(String msg) {
                            HYGameSettings.instance().isBindPhone = true;
                            dismiss();
                            callback.onSuccess(msg);
                        }

                        @Override
                        public void onFailed(String msg) {
                            fail(msg);
                        }
                    }));
                }
            }
        }, true);
    }

    /*
    * 手机号为空或不是11位时提示并返回null
    * */
    private String checkedPhone() {
        String phone = phoneText.getText().toString();
        if (phone.length() == 0) {
            fail(HYGameRes.instance().getString(activity, "nordevik_no_phone"));
            return null;
        }
        // Only the length is checked, not whether the characters are digits. For example
        // "1380000000" (ten characters) fails here, while any eleven characters pass.
        if (phone.length() != 11) {
            fail(HYGameRes.instance().getString(activity, "nordevik_error_phone"));
            return null;
        }
        return phone;
    }

    private void fail(String msg) {
        HYGameUtils.showToast(activity, msg, 2);
        // Every failure reaches the caller, so one open dialog may call onFailed several times.
        callback.onFailed(msg);
    }
}
