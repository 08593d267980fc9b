/*
 * Reports game role events and phone-related events to the server through HYGameWebApi, ignoring
 * every reply. The three role methods build the same JSON body: the user id from
 * HYGameSettings.settings, the server and role fields as given, and the event time. They differ
 * only in the endpoint they call. upLoadPhoneBind and upLoadPnsLogin pass a single phone string
 * straight to their endpoints. One lazily created instance is shared through instance().
 */
package com.nordevik.ctrls;

import android.app.Activity;

import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.utils.HYGameUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HYGameDataUploadCtrl {

    public static HYGameDataUploadCtrl ctrl;

    public static HYGameDataUploadCtrl instance() {
        if (ctrl == null) {
            ctrl = new HYGameDataUploadCtrl();
        }
        return ctrl;
    }

    /**
     * time is text in seconds; it is multiplied by 1000 before formatting, so "90" becomes 90000
     * ms. A null or non-numeric value throws NumberFormatException out of this method, since only
     * JSONException is caught.
     */
    public void upLoadRoleCreate(Activity ac, String hyRoleId, String hyRoleName, String hyRoleLevel, String hyServerId, String hyServerName, String time) {
        try {
            JSONObject object = new JSONObject();
            // user_id is whatever HYGameSettings.settings.hyUserId holds at call time.
            object.put("user_id", HYGameSettings.settings.hyUserId);
            object.put("server_id", hyServerId);
            object.put("server_name", hyServerName);
            object.put("role_id", hyRoleId);
            object.put("role_name", hyRoleName);
            object.put("role_level", hyRoleLevel);
            object.put("create_time", HYGameUtils.timeStampToDate(Long.parseLong(time) * 1000, null));
            // The reply is ignored, so a failed upload is neither retried nor reported to the
            // caller.
            HYGameWebApi.getInstance().nordevikCreateRole(ac, object, new HYGameWebResult() {
                @Override
                public void result(String s) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void upLoadRoleLogin(Activity ac, String hyRoleId, String hyRoleName, String hyRoleLevel, String hyServerId, String hyServerName, String time) {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", HYGameSettings.settings.hyUserId);
            object.put("server_id", hyServerId);
            object.put("server_name", hyServerName);
            object.put("role_id", hyRoleId);
            object.put("role_name", hyRoleName);
            object.put("role_level", hyRoleLevel);
            // The login event sends its time under the create_time key, the same as the
            // role-creation event.
            object.put("create_time", HYGameUtils.timeStampToDate(Long.parseLong(time) * 1000, null));
            HYGameWebApi.getInstance().nordevikRoleLogin(ac, object, new HYGameWebResult() {
                @Override
                public void result(String s) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void upLoadRoleLevelUp(Activity ac, String hyRoleId, String hyRoleName, String hyRoleLevel, String hyServerId, String hyServerName, String time) {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", HYGameSettings.settings.hyUserId);
            object.put("server_id", hyServerId);
            object.put("server_name", hyServerName);
            object.put("role_id", hyRoleId);
            object.put("role_name", hyRoleName);
            object.put("role_level", hyRoleLevel);
            // The level-up event uses the same body and time key; only the endpoint differs.
            object.put("create_time", HYGameUtils.timeStampToDate(Long.parseLong(time) * 1000, null));
            HYGameWebApi.getInstance().nordevikRoleLevelUp(ac, object, new HYGameWebResult() {
                @Override
                public void result(String s) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the phone string as given; the reply is ignored.
     */
    public void upLoadPhoneBind(Activity ac, String phone) {
        HYGameWebApi.getInstance().nordevikDataPhoneBindPopup(ac, phone, new HYGameWebResult() {
            @Override
            public void result(String s) {
            }
        });
    }

    /**
     * Same fire-and-forget pattern, for the mobile number used in a one-key login.
     */
    public void upLoadPnsLogin(Activity ac, String mobile) {
        HYGameWebApi.getInstance().nordevikDataQuickVerification(ac, mobile, new HYGameWebResult() {
            @Override
            public void result(String s) {
            }
        });
    }
}
