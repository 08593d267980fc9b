/*
 * Process-wide mutable state shared across the SDK: login flags, current user name, id and token,
 * the game activity and the pending WeChat login callback. Fields are public and read and written
 * directly by other classes.
 */
package com.nordevik.utils;

import android.app.Activity;

import com.nordevik.interfaces.HYGameWxLoginCallBack;

/*
* SDK全局状态
* */
public class HYGameSettings {

    /**
     * Created when the class loads, so instance() needs no null check.
     */
    public static HYGameSettings settings = new HYGameSettings();

    public static HYGameSettings instance() {
        return settings;
    }

    public boolean isRegister = false;
    public boolean isOpenEmulatorCheck = false;
    public boolean isOpenDeviceVerification = false;
    public boolean isOpenFastLogin = false;
    public boolean isSupportPnsLogin = false;
    public boolean isBindPhone = false;
    public boolean isLogined = false;

    public String hyUserName = null;
    public String hyUserId = null;
    public String accessToken = null;

    public Activity gameActivity = null;
    public HYGameWxLoginCallBack wxLoginCallBack = null;
}
