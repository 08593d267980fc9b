/*
 * Reads values from the application's manifest meta-data; getAppId, getPromoteId and getJuHeAppId
 * are shortcuts for fixed keys.
 */
package com.nordevik.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/*
* 读取AndroidManifest中的meta-data配置
* */
public class HYGameAppInfo {

    /**
     * Returns null when the package lookup fails, when the manifest has no meta-data bundle, or
     * when the key is absent; non-string values such as integers are converted with
     * String.valueOf.
     */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppId(Context context) {
        return getMetaData(context, "GGOD_APPID");
    }

    public static String getPromoteId(Context context) {
        return getMetaData(context, "GGOD_PROMOTE_ID");
    }

    public static String getJuHeAppId(Context context) {
        return getMetaData(context, "GGOD_JUHE_APPID");
    }
}
