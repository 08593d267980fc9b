/*
 * Persists whether the user agreed to the service policy, using a private SharedPreferences file
 * behind a shared instance. Either method opens the file on first use from the activity it is
 * given, and reading before anything has been saved yields false.
 */
package com.nordevik.ctrls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class HYGamePolicyController {

    public HYGamePolicyController() {

    }

    public static HYGamePolicyController model = null;

    public static HYGamePolicyController instance() {
        if (model == null) {
            model = new HYGamePolicyController();
        }

        return model;
    }

    private SharedPreferences sp_privacy = null;
    private String sp_file_name = "hy_policy_info";

    /*
    * 缓存服务协议同意状态
    * */
    public void savePolicyStatus(Activity activity, boolean status) {
        if (sp_privacy == null) {
            sp_privacy = activity.getSharedPreferences(sp_file_name, Context.MODE_PRIVATE);
        }
        // commit() writes synchronously, so a read right after saving sees the new value.
        sp_privacy.edit().putBoolean("policy_agreed", status).commit();

    }

    /*
     * 获取服务协议同意状态
     * */
    public boolean getPolicyStatus(Activity activity) {
        if (sp_privacy == null) {
            sp_privacy = activity.getSharedPreferences(sp_file_name, Context.MODE_PRIVATE);
        }
        return sp_privacy.getBoolean("policy_agreed", false);

    }

}
