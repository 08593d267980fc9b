/*
 * Resolves resources by name at runtime through Resources.getIdentifier in the context's own
 * package, so layouts, ids and strings are found without compile-time R references.
 */
package com.nordevik.tools;

import android.content.Context;

/*
* 按名称查找资源
* */
public class HYGameRes {

    public static HYGameRes model = null;

    public static HYGameRes instance() {
        if (model == null)
            model = new HYGameRes();

        return model;
    }

    private int getIdentifier(Context context, String name, String type) {
        // getIdentifier returns 0 when nothing matches; getString then throws
        // Resources.NotFoundException, while the layout and id getters just return 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public String getString(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }

    public int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }
}
