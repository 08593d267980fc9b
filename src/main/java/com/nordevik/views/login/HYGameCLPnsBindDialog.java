/*
 * Offers to bind the phone number read from the SIM with one tap. The constructor fills a text
 * view with the number, carrier line, and protocol name and link from HYGameChuangLanPnsLoginCtrl,
 * then wires the button to clPnsBindAuth. On success the dialog marks the phone as bound, closes
 * itself and passes the message on. On failure it only passes the message on and stays open, so
 * the user can press again.
 */
package com.nordevik.views.login;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.nordevik.ctrls.HYGameChuangLanPnsLoginCtrl;
import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.tools.HYGameClickTool;
import com.nordevik.tools.HYGameRes;
import com.nordevik.utils.HYGameSettings;

/*
* 本机号码一键绑定弹窗
* */
public class HYGameCLPnsBindDialog extends Dialog {

    public HYGameCLPnsBindDialog(final Activity activity, final HYGameCommonResult callback) {
        super(activity);
        setTitle("绑定手机");
        setContentView(HYGameRes.instance().getLayoutId(activity, "nordevik_text_button"));
        HYGameChuangLanPnsLoginCtrl pns = HYGameChuangLanPnsLoginCtrl.instance();
        TextView info = findViewById(HYGameRes.instance().getId(activity, "nordevik_text_tv"));
        // The four values are joined into one text block with line breaks. A null from any getter
        // shows up as the text "null", because string concatenation does not throw.
        info.setText(pns.getNumber() + "\n" + pns.getTelecom() + "\n《" + pns.getPnsProtocolName() + "》" + pns.getPnsProtocolUrl());
        Button bind = findViewById(HYGameRes.instance().getId(activity, "nordevik_text_btn"));
        bind.setText("本机号码一键绑定");
        HYGameClickTool.bind(bind, new Runnable() {
            @Override
            public void run() {
                HYGameChuangLanPnsLoginCtrl.instance().clPnsBindAuth(activity, new HYGameCommonResult() {
                    @Override
                    public void onSuccess(String msg) {
                        // The flag is set before dismiss and the callback, so code run from the
                        // callback already sees the account as bound.
                        HYGameSettings.instance().isBindPhone = true;
                        dismiss();
                        callback.onSuccess(msg);
                    }

                    @Override
                    public void onFailed(String msg) {
                        // The dialog is not dismissed here, so a failed bind leaves the button
                        // available for another try.
                        callback.onFailed(msg);
                    }
                });
            }
        }, true);
    }
}
