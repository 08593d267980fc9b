/*
 * Builds one of two screens chosen from the intent extras; any other code, or no extras, leaves
 * the activity without content. The update screen shows title and content with a button opening
 * update_url. The verification screen masks the phone number, requests an SMS on demand, and on a
 * confirmed code runs HYGameLoginCtrl's device-verification callback and finishes; server messages
 * are shown as toasts.
 */
package com.nordevik.views.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nordevik.ctrls.HYGameLoginCtrl;
import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.tools.HYGameClickTool;
import com.nordevik.tools.HYGameRes;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameUtils;

/*
* 功能页面容器，FUNCTION_CODE：10设备验证，16更新提示
* */
public class ContainerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 for a missing key, so a missing code matches neither branch.
        int functionCode = extras == null ? 0 : extras.getInt("FUNCTION_CODE");
        if (functionCode == 16) {
            showUpdate(extras);
        } else if (functionCode == 10) {
            showDeviceVerification(extras.getString("phone"), extras.getString("username"));
        }
    }

    private void showUpdate(Bundle extras) {
        setContentView(HYGameRes.instance().getLayoutId(this, "nordevik_text_button"));
        TextView text = findViewById(HYGameRes.instance().getId(this, "nordevik_text_tv"));
        // Title and content share one TextView, separated by a newline.
        text.setText(extras.getString("title") + "\n" + extras.getString("content"));
        final String updateUrl = extras.getString("update_url");
        Button update = findViewById(HYGameRes.instance().getId(this, "nordevik_text_btn"));
        update.setText("立即更新");
        HYGameClickTool.bind(update, new Runnable() {
            @Override
            public void run() {
                // Opens the URL in whichever app handles ACTION_VIEW; this screen stays open.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
            }
        }, true);
    }

    /*
    * 设备验证：向绑定的手机发送验证码，验证通过后继续登录
    * */
    private void showDeviceVerification(final String phone, final String username) {
        final Activity activity = this;
        setContentView(HYGameRes.instance().getLayoutId(this, "nordevik_phone_code"));
        EditText phoneText = findViewById(HYGameRes.instance().getId(this, "nordevik_phone_et"));
        // Keeps characters 0-2 and from 7 on, e.g. 12345678901 becomes 123****8901; phone needs at
        // least 7 characters or substring throws.
        phoneText.setText(phone.substring(0, 3) + "****" + phone.substring(7));
        // Disabled so the number the code is sent to cannot be edited.
        phoneText.setEnabled(false);
        final EditText codeText = findViewById(HYGameRes.instance().getId(this, "nordevik_code_et"));
        // One handler for both outcomes: a two-second centred toast with the server's message.
        final HYGameCommonResult toast = new HYGameCommonResult() {
            @Override
            public void onSuccess(String msg) {
                HYGameUtils.showToast(activity, msg, 2);
            }

            @Override
            public void onFailed(String msg) {
                HYGameUtils.showToast(activity, msg, 2);
            }
        };
        HYGameClickTool.bind(findViewById(HYGameRes.instance().getId(this, "nordevik_get_code_btn")), new Runnable() {
            @Override
            public void run() {
                // Type "4" selects device verification; captcha and uuid are null and so are sent
                // as empty strings.
                HYGameWebApi.getInstance().personalSendSms(activity, phone, "4", null, null, HYGameWebApi.commonResult(activity, toast));
            }
        }, true);
        HYGameClickTool.bind(findViewById(HYGameRes.instance().getId(this, "nordevik_confirm_btn")), new Runnable() {
            @Override
            public void run() {
                String code = codeText.getText().toString();
                // Empty input is rejected locally, without a request.
                if (HYGameUtils.checkEmpty(code)) {
                    toast.onFailed("请输入验证码");
                    return;
                }
                HYGameWebApi.getInstance().nordevikCheckDeviceCode(activity, username, code, HYGameWebApi.commonResult(activity, new HYGameCommonResult() {
                    @Override
                    public void onSuccess(String msg) {
                        // Resumes whatever registered the device-verification callback, then
                        // closes this screen.
                        HYGameLoginCtrl.instance().getDeviceVerificationCb().complete();
                        finish();
                    }

                    @Override
                    public void onFailed(String msg) {
                        toast.onFailed(msg);
                    }
                }));
            }
        }, true);
    }
}
