/*
 * Robolectric tests that drive the launcher activity, the update check, the storage-permission
 * request and the login-type list adapter against the HTTP backend set up in HYGameTestBase. Each
 * test starts from the state setUpSdk leaves behind: fresh singletons and settings, a plain
 * activity, and HYGameImp initialised with the recording callback. Backend answers and permission
 * steps finish asynchronously, so the tests poll with await, which also runs the main looper,
 * before they read views, logs or started intents.
 */
package com.zendatra.nordevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.adapters.GridSpaceItemDecoration;
import com.nordevik.adapters.HYGameLoginTypeAdapter;
import com.nordevik.ctrls.HYGamePermissionCtrl;
import com.nordevik.ctrls.HYGameUpdateCtrl;
import com.nordevik.models.HYGameLoginTypeItem;
import com.nordevik.utils.HYGameImp;
import com.nordevik.views.activitys.ContainerActivity;
import com.zendatra.nordevik.backend.HYGameBackend;

import com.nordevik.utils.HYGameSettings;
import com.zendatra.nordevik.backend.HYGameTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/* The README's start command runs this: it prints what the launcher shows. */
public class MainActivityTest extends HYGameTestBase {

    @Test
    public void startShowsLoginTypesAndQuickLoginReachesTheGame() {
        // setup() takes the activity through create, start and resume; the permission request and
        // its toast come from that start-up alone, with nothing else triggering them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission request is made asynchronously, so the test polls until Robolectric has
        // recorded one.
        await(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertTrue(toasts(main).contains("为了保存账号密码图片，需要使用存储权限"));
        // Feeding a granted result back into the activity lets it go on to build its login-type
        // list, which the next await waits for.
        main.onRequestPermissionsResult(40, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ViewGroup content = main.findViewById(android.R.id.content);
        // getChildCount counts rows already laid out rather than adapter items, so this waits
        // until all three rows exist as views.
        await(() -> content.getChildAt(0) instanceof RecyclerView && ((RecyclerView) content.getChildAt(0)).getChildCount() == 3);
        RecyclerView list = (RecyclerView) content.getChildAt(0);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nordevik_login_type_item_tv)).getText().toString());
        }
        // Printed so that running the test shows the launcher's labels on the console.
        System.out.println("登录方式: " + String.join(" | ", names));
        assertEquals(List.of("快速游戏", "微信登录", "盒子登录"), names);
        // The expected row height is 26 dp converted with the system density and truncated by the
        // int cast. For example, density 1.5 gives 39 px.
        assertEquals((int) (26 * Resources.getSystem().getDisplayMetrics().density), list.getChildAt(0).getLayoutParams().height);

        // The first row is the quick-play entry. Clicking its label, not the row, starts the
        // login.
        list.getChildAt(0).findViewById(R.id.nordevik_login_type_item_tv).performClick();
        // The login finishes after a backend round trip. The first "game" log line is the login
        // callback's message.
        await(() -> !ShadowLog.getLogsForTag("game").isEmpty());
        String login = ShadowLog.getLogsForTag("game").get(0).msg;
        System.out.println("游戏回调: " + login);
        // The expected text is built from HYGameSettings after the login, so the test checks that
        // the values passed to the game match the ones the SDK stored.
        assertEquals("onLoginSuccess userId = " + HYGameSettings.instance().hyUserId + ", token = " + HYGameSettings.instance().accessToken
                + ", userName = " + HYGameSettings.instance().hyUserName, login);
    }

    @Test
    public void updateCheckOpensTheUpdatePageOnlyWhenOneIsAnnounced() throws Exception {
        // The shared backend was built with a null update, so version/check fails and checkUpdate
        // has to call the completion.
        boolean[] done = {false};
        HYGameUpdateCtrl.instance().checkUpdate(activity, () -> done[0] = true);
        await(() -> done[0]);

        // A second backend announces an update. start(0) binds a free port, and pointAt switches
        // the app to it for this test only; the next setUpSdk points back to the shared backend.
        HYGameBackend withUpdate = new HYGameBackend("nordevik_app_key",
                new JSONObject().put("title", "新版本").put("content", "修复问题").put("update_url", "https://update.example/app.apk"));
        pointAt(withUpdate.start(0));
        // When an update is announced, the completion must not run. Calling fail inside it would
        // throw.
        HYGameUpdateCtrl.instance().checkUpdate(activity, () -> fail("no complete when updating"));
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity below removes
        // it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The server is stopped before the assertions so that a failing assertion cannot leave it
        // running.
        withUpdate.stop();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(16, intent.getExtras().getInt("FUNCTION_CODE"));
        assertEquals("https://update.example/app.apk", intent.getStringExtra("update_url"));
        // The update page is built from the captured intent and shows the title and content joined
        // by a newline.
        ContainerActivity page = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        assertEquals("新版本\n修复问题", ((TextView) page.findViewById(R.id.nordevik_text_tv)).getText().toString());
        page.findViewById(R.id.nordevik_text_btn).performClick();
        // The page's button opens the announced update_url as intent data.
        assertEquals("https://update.example/app.apk", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void storagePermissionIsAskedOnceWithTheMessage() {
        // Re-initialising with a third argument makes that text the message shown before the
        // storage permission is requested.
        HYGameImp.instance().init(activity, gameCallBack, "需要存储权限");
        int[] finished = {0};
        // The counter records how many times the completion runs.
        HYGamePermissionCtrl.instance().requestPermission(activity, () -> finished[0]++);
        // The toast is shown synchronously, before the permission request is recorded.
        assertEquals(List.of("需要存储权限"), toasts(activity));
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // The completion waits for the permission result, so it has not run yet.
        assertEquals(0, finished[0]);
        // A denied result still completes the request. Idling the main looper runs the posted
        // completion, after which the toast is gone.
        HYGamePermissionCtrl.instance().onRequestPermissionsResult(40, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished[0]);
        assertTrue(toasts(activity).isEmpty());

        // A second request completes at once, without a new prompt or looper idle, so the
        // permission is asked for only once.
        HYGamePermissionCtrl.instance().requestPermission(activity, () -> finished[0]++);
        assertEquals(2, finished[0]);
    }

    @Test
    public void loginTypeRowsAreSizedSpacedAndReportTheirPosition() {
        // Each item has a label, an icon resource and a background drawable. The assertions read
        // back the second item's label and colour.
        List<HYGameLoginTypeItem> items = List.of(new HYGameLoginTypeItem("甲", R.drawable.nordevik_icon_quick, new ColorDrawable(Color.RED)),
                new HYGameLoginTypeItem("乙", R.drawable.nordevik_icon_box, new ColorDrawable(Color.BLUE)));
        HYGameLoginTypeAdapter adapter = new HYGameLoginTypeAdapter(activity, items);
        List<Integer> clicked = new ArrayList<>();
        adapter.setOnItemClickListener(clicked::add);
        RecyclerView list = new RecyclerView(activity);
        // With two columns, position 1 is the right-hand cell of the first row.
        list.setLayoutManager(new GridLayoutManager(activity, 2));
        // The spacing is 10 horizontally and 6 vertically, converted with the activity's density
        // as checked below.
        list.addItemDecoration(new GridSpaceItemDecoration(10, 6, activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        View second = list.getChildAt(1);
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Each row is 76 dp wide, converted with the system density and truncated.
        assertEquals((int) (76 * density), second.getLayoutParams().width);
        assertEquals("乙", ((TextView) second.findViewById(R.id.nordevik_login_type_item_tv)).getText().toString());
        assertEquals(Color.BLUE, ((ColorDrawable) second.getBackground()).getColor());
        Rect offsets = new Rect();
        list.getItemDecorationAt(0).getItemOffsets(offsets, second, list, new RecyclerView.State());
        float activityDensity = activity.getResources().getDisplayMetrics().density;
        // Each side gets half the rounded pixel spacing, using integer division. At density 1 this
        // is 10/2 = 5 and 6/2 = 3, giving Rect(5, 3, 5, 3). At density 2 it is 20/2 = 10 and 12/2
        // = 6.
        assertEquals(new Rect((int) (10 * activityDensity + 0.5f) / 2, (int) (6 * activityDensity + 0.5f) / 2,
                (int) (10 * activityDensity + 0.5f) / 2, (int) (6 * activityDensity + 0.5f) / 2), offsets);
        // A click on the icon, not only on the label, reports the adapter position. Here that
        // position is 1.
        second.findViewById(R.id.nordevik_login_type_item_iv).performClick();
        assertEquals(List.of(1), clicked);
    }
}
