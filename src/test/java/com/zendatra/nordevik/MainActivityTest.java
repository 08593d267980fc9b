package com.zendatra.nordevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.utils.HYGameSettings;
import com.zendatra.nordevik.backend.HYGameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/* The README's start command runs this: it prints what the launcher shows. */
public class MainActivityTest extends HYGameTestBase {

    @Test
    public void startShowsLoginTypesAndQuickLoginReachesTheGame() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertTrue(toasts(main).contains("为了保存账号密码图片，需要使用存储权限"));
        main.onRequestPermissionsResult(40, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ViewGroup content = main.findViewById(android.R.id.content);
        await(() -> content.getChildAt(0) instanceof RecyclerView && ((RecyclerView) content.getChildAt(0)).getChildCount() == 3);
        RecyclerView list = (RecyclerView) content.getChildAt(0);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nordevik_login_type_item_tv)).getText().toString());
        }
        System.out.println("登录方式: " + String.join(" | ", names));
        assertEquals(List.of("快速游戏", "微信登录", "盒子登录"), names);
        assertEquals((int) (26 * Resources.getSystem().getDisplayMetrics().density), list.getChildAt(0).getLayoutParams().height);

        list.getChildAt(0).findViewById(R.id.nordevik_login_type_item_tv).performClick();
        await(() -> !ShadowLog.getLogsForTag("game").isEmpty());
        String login = ShadowLog.getLogsForTag("game").get(0).msg;
        System.out.println("游戏回调: " + login);
        assertEquals("onLoginSuccess userId = " + HYGameSettings.instance().hyUserId + ", token = " + HYGameSettings.instance().accessToken
                + ", userName = " + HYGameSettings.instance().hyUserName, login);
    }
}
