/*
 * Holds the game's callback and file-access message and manages a small user-center overlay. init
 * must run first: it stores the game activity in HYGameSettings, which the overlay and
 * UserDBManager read. impShowUserCenter adds the overlay to the activity's content view, showing
 * the account and phone-bind state from HYGameSettings; its button clears login fields in
 * HYGameSettings, calls onLogoutSuccess and removes the overlay. setSwitchUserClick stores its
 * value so it applies to the current overlay and to one shown later.
 */
package com.nordevik.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordevik.interfaces.HYGameCallBack;
import com.nordevik.tools.HYGameClickTool;
import com.nordevik.tools.HYGameRes;

/*
* SDK入口：游戏传入Activity和回调，并管理用户中心
* */
public class HYGameImp {

    public static HYGameImp model = null;

    public static HYGameImp instance() {
        if (model == null)
            model = new HYGameImp();

        return model;
    }

    private HYGameCallBack hyGameCb = null;
    private String fileAccessMessage = null;
    private View userCenter = null;
    /**
     * Remembered so an overlay created later starts with the latest setting; defaults to
     * clickable.
     */
    private boolean switchUserClick = true;

    /*
    * fileAccessMessage: 申请存储权限前的提示，为空则不提示
    * */
    public void init(Activity gameActivity, HYGameCallBack callBack, String fileAccessMessage) {
        HYGameSettings.instance().gameActivity = gameActivity;
        this.hyGameCb = callBack;
        this.fileAccessMessage = fileAccessMessage;
    }

    public HYGameCallBack getHYGameCb() {
        return hyGameCb;
    }

    public String getFileAccessMessage() {
        return fileAccessMessage;
    }

    /*
    * 用户中心：显示当前账号和绑定手机状态，可切换账号
    * */
    public void impShowUserCenter() {
        final Activity activity = HYGameSettings.instance().gameActivity;
        // One overlay at a time; calling again while it is shown does nothing.
        if (userCenter != null) {
            return;
        }
        userCenter = LayoutInflater.from(activity).inflate(HYGameRes.instance().getLayoutId(activity, "nordevik_text_button"), null);
        TextView info = userCenter.findViewById(HYGameRes.instance().getId(activity, "nordevik_text_tv"));
        // Text is filled once from the settings at show time and is not refreshed while the
        // overlay is visible.
        info.setText("账号：" + HYGameSettings.instance().hyUserName + "\n" + (HYGameSettings.instance().isBindPhone ? "已绑定手机" : "未绑定手机"));
        Button switchUser = userCenter.findViewById(HYGameRes.instance().getId(activity, "nordevik_text_btn"));
        switchUser.setText("切换账号");
        HYGameClickTool.bind(switchUser, new Runnable() {
            @Override
            public void run() {
                logout();
            }
        }, true);
        // Set after bind because setOnClickListener makes a view clickable, which would undo a
        // false setting.
        switchUser.setClickable(switchUserClick);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(userCenter,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void impHideUserCenter() {
        if (userCenter != null) {
            ((ViewGroup) userCenter.getParent()).removeView(userCenter);
            // Cleared so the next impShowUserCenter builds a fresh overlay instead of returning
            // early.
            userCenter = null;
        }
    }

    public void setSwitchUserClick(boolean clickable) {
        switchUserClick = clickable;
        if (userCenter != null) {
            userCenter.findViewById(HYGameRes.instance().getId(userCenter.getContext(), "nordevik_text_btn")).setClickable(clickable);
        }
    }

    /**
     * Requires init to have supplied the callback. State is cleared before onLogoutSuccess, so the
     * game already sees logged-out settings inside the callback.
     */
    private void logout() {
        HYGameSettings settings = HYGameSettings.instance();
        settings.isRegister = false;
        settings.hyUserName = null;
        settings.hyUserId = null;
        settings.accessToken = null;
        settings.isBindPhone = false;
        settings.isLogined = false;
        hyGameCb.onLogoutSuccess();
        impHideUserCenter();
    }
}
