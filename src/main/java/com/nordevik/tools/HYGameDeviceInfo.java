/*
 * Returns a random UUID created on first request and kept in private SharedPreferences, so the
 * same id comes back until the app's data is cleared.
 */
package com.nordevik.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HYGameDeviceInfo {

    public static HYGameDeviceInfo model = null;

    public static HYGameDeviceInfo instance() {
        if (model == null)
            model = new HYGameDeviceInfo();

        return model;
    }

    /*
    * 本次安装的设备标识，首次生成后保存
    * */
    public String getDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("hy_device_info", Context.MODE_PRIVATE);
        String deviceId = sp.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before it is returned.
            sp.edit().putString("device_id", deviceId).commit();
        }
        return deviceId;
    }
}
