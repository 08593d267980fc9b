/*
 * Base class for the Robolectric tests. It keeps one HYGameBackend per test JVM in static fields,
 * so the server outlives the per-test instances that JUnit creates. Before each test it clears the
 * SDK's static singletons by reflection, so each instance() call builds a new object. It then
 * makes a new Activity and initialises HYGameImp with a callback that records into game. Tests use
 * await and call to wait for asynchronous answers, and reach into the backend's maps to read
 * issued codes, mark orders paid, issue box codes or read uploaded events.
 */
package com.zendatra.nordevik.backend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.nordevik.ctrls.HYGameBoxCtrl;
import com.nordevik.ctrls.HYGameChuangLanPnsLoginCtrl;
import com.nordevik.ctrls.HYGameLoginCtrl;
import com.nordevik.ctrls.HYGamePermissionCtrl;
import com.nordevik.ctrls.HYGameWechatCtrl;
import com.nordevik.interfaces.HYGameCallBack;
import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameUserCb;
import com.nordevik.tools.HYGameAppInfo;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/* Starts the backend stand-in once, points the app's GGOD_HOST_URL at it, and resets the SDK's singletons per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HYGameTestBase {

    protected static HYGameBackend backend;
    private static String backendUrl;

    protected Activity activity;
    /**
     * The game callback appends one entry per call, in order, for example "login 100001 <token>
     * <name>" or "payFailed <code>".
     */
    protected final List<String> game = new ArrayList<>();

    protected final HYGameCallBack gameCallBack = new HYGameCallBack() {
        public void onLoginSuccess(String userId, String token, String userName) { game.add("login " + userId + " " + token + " " + userName); }
        public void onLogoutSuccess() { game.add("logout"); }
        public void onPaySuccess(JSONObject result) { game.add("paid"); }
        public void onPayFailed(String code, String msg, String extra) { game.add("payFailed " + code); }
    };

    @Before
    public void setUpSdk() throws Exception {
        if (backend == null) {
            // The key comes from the app's GGOD_APP_KEY meta-data, so the backend checks request
            // signatures with the same key the app uses. The null second argument means no update
            // is announced.
            backend = new HYGameBackend(HYGameAppInfo.getMetaData(RuntimeEnvironment.getApplication(), "GGOD_APP_KEY"), null);
            // Port 0 lets the system pick a free port, and the returned base URL records it.
            backendUrl = backend.start(0);
        }
        // The URL is re-applied before every test because a test may point the app at another
        // server.
        pointAt(backendUrl);
        // A new settings object drops any login state a previous test stored.
        HYGameSettings.settings = new HYGameSettings();
        // Each name must match the declared static field exactly. Otherwise getDeclaredField
        // throws NoSuchFieldException and setup fails.
        setStatic(HYGameImp.class, "model", null);
        setStatic(HYGamePermissionCtrl.class, "model", null);
        setStatic(HYGameChuangLanPnsLoginCtrl.class, "model", null);
        setStatic(HYGameBoxCtrl.class, "ctrl", null);
        setStatic(HYGameWechatCtrl.class, "ctrl", null);
        setStatic(HYGameLoginCtrl.class, "ctrl", null);
        setStatic(OneKeyLoginManager.class, "manager", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing null as the third argument leaves out the message that the permission test
        // passes in.
        HYGameImp.instance().init(activity, gameCallBack, null);
    }

    protected static void pointAt(String url) {
        // Writing into the mutable package info changes the meta-data that later reads of
        // GGOD_HOST_URL see, without rebuilding the application.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.bxplus.aligames")
                .applicationInfo.metaData.putString("GGOD_HOST_URL", url);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        // setAccessible lets the reflective write reach private fields. A null receiver works
        // because the fields are static.
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Polls for up to 10 s. Each pass idles the main looper so posted callbacks run, then sleeps
     * 10 ms so background threads can progress. A condition that is already true returns without
     * idling anything.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /* Runs the action with a fresh result and waits for its first answer. */
    protected static Result call(Consumer<Result> action) {
        Result result = new Result();
        action.accept(result);
        // This returns as soon as either field is set. It times out through await if neither
        // callback is called.
        await(() -> result.success != null || result.failed != null);
        return result;
    }

    public static class Result implements HYGameCommonResult, HYGameUserCb {
        /**
         * The fields are volatile because the callbacks may write them on another thread while
         * await reads them on the test thread.
         */
        public volatile String success, failed;
        public void onSuccess(String msg) { success = msg; }
        public void onFailed(String msg) { failed = msg; }
        /**
         * The user callback stores "name password" in success. Its other arguments are not kept.
         */
        public void onSuccess(String name, String password, String userId, String token, String isBindPhone, String isIdentity) { success = name + " " + password; }
    }

    /* Texts of the toasts shown over this activity. */
    protected static List<String> toasts(Activity activity) {
        List<String> texts = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    protected String string(String name) {
        return com.nordevik.tools.HYGameRes.instance().getString(activity, name);
    }

    /* Registers a new account and logs it in; returns its name. */
    protected String loginNewAccount() {
        // The name is "t" followed by up to 8 digits of nanoTime, for example 1234567890123 giving
        // "t67890123". The backend rejects duplicate usernames, so a clash fails the assertion on
        // register.
        String name = "t" + System.nanoTime() % 100000000;
        assertNotNull(call(r -> HYGameLoginCtrl.instance().register(activity, name, "pw123456", null, false, r)).success);
        assertNotNull(call(r -> HYGameLoginCtrl.instance().login(activity, name, "pw123456", r)).success);
        return name;
    }

    protected static String code(String key) {
        // Keys are the phone number or e-mail, then "#", then the request's type, matching how the
        // backend stores the codes it issues.
        return backend.codes.get(key);
    }

    protected static void markPaid(String orderId) {
        // After this, pay/check_order answers success with code 201 instead of "not paid".
        backend.orders.put(orderId, true);
    }

    protected static void issueBoxCode(String code, String bbsUserId) {
        // The backend removes the code when box/verify uses it, and accepts it only together with
        // the same bbs_user_id.
        backend.boxCodes.put(code, bbsUserId);
    }

    protected static List<String> events() {
        // This returns the backend's own list, not a copy, so it reflects uploads that arrive
        // later.
        return backend.events;
    }
}
