/*
 * Robolectric tests of account login flows against the backend set up by HYGameTestBase. Each test
 * drives HYGameLoginCtrl through call with a Result, then checks the success or failure text. It
 * also checks the game-callback events in game, saved accounts, images in the Pictures folder and
 * settings flags. A repeated login on the same controller gets no answer, as the repeat check
 * below shows, so tests that log in twice clear the static ctrl field through resetLoginThrottle.
 * SMS codes are read back with code("<target>#<type>").
 */
package com.zendatra.nordevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.nordevik.ctrls.HYGameLoginCtrl;
import com.nordevik.ctrls.HYGamePolicyController;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.utils.HYGameUtils;
import com.nordevik.views.activitys.ContainerActivity;
import com.nordevik.views.login.HYGamePhoneBindDialog;
import com.zendatra.nordevik.backend.HYGameTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

public class HYGameLoginTest extends HYGameTestBase {

    private HYGameLoginCtrl ctrl;

    @Before
    public void setUpCtrl() {
        ctrl = HYGameLoginCtrl.instance();
    }

    /**
     * Quick and phone logins save an image named after the account in the public Pictures folder.
     * The tests check that the file exists to confirm the account was saved.
     */
    private static File picture(String account) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), account + ".png");
    }

    private void resetLoginThrottle() throws Exception {
        // Nulling the static field makes the next instance() call build a new controller, dropping
        // the state that blocks a repeated request.
        setStatic(HYGameLoginCtrl.class, "ctrl", null);
    }

    @Test
    public void picCaptcha() {
        // The captcha comes back as a data URL holding a base64 SVG.
        assertTrue(call(r -> ctrl.getPicCodeCtrl(activity, r)).success.startsWith("data:image/svg+xml;base64,"));
    }

    @Test
    public void backendDownGivesHostUrlError() {
        // Nothing is expected to listen on loopback port 1, so register and login both hit the
        // connection-failure message.
        pointAt("http://127.0.0.1:1/");
        assertEquals(string("nordevik_hosturl_error"), call(r -> ctrl.register(activity, "someone", "pw", null, false, r)).failed);
        assertEquals(string("nordevik_hosturl_error"), call(r -> ctrl.login(activity, "someone", "pw", r)).failed);
    }

    @Test
    public void quickLoginRegistersOnANewDeviceThenLogsInTheSavedAccount() throws Exception {
        String name = call(r -> ctrl.startQuickLogin(activity, r)).success;
        assertTrue(picture(name).exists());
        // game records callback events as strings. The first one starts with "login <userId> ",
        // which ties the event to the user id stored in settings.
        assertTrue(game.get(0).startsWith("login " + HYGameSettings.instance().hyUserId + " "));

        resetLoginThrottle();
        // Uses instance() again because the ctrl field still points to the controller from before
        // the reset.
        assertEquals(name, call(r -> HYGameLoginCtrl.instance().startQuickLogin(activity, r)).success);
        // Both login events carry the same user id, so the second quick login reused the saved
        // account instead of registering a new one.
        assertEquals(game.get(0).split(" ")[1], game.get(1).split(" ")[1]);
    }

    @Test
    public void quickLoginRefusesEmulatorsAndAccountsWithoutPassword() {
        HYGameSettings.instance().isOpenEmulatorCheck = true;
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11");
        assertEquals(string("nordevik_emulator_forbidden"), call(r -> ctrl.startQuickLogin(activity, r)).failed);
        UserDBManager.getInstance().addNormalUserInfo("nopass", "0", "0", "0", "0", "0");
        assertEquals(string("nordevik_no_password"), call(r -> ctrl.startQuickLogin(activity, r)).failed);
    }

    @Test
    public void registerRefusesATakenName() {
        assertNotNull(call(r -> ctrl.register(activity, "taken1", "pw123456", null, false, r)).success);
        assertTrue(HYGameSettings.instance().isRegister);
        // Registering the same name a second time fails with the backend's "account exists" text.
        assertEquals("账号已存在", call(r -> ctrl.register(activity, "taken1", "pw123456", null, false, r)).failed);
    }

    @Test
    public void accountLoginSavesTheAccountAndRefusesWrongPasswordAndRepeats() throws Exception {
        String name = loginNewAccount();
        assertEquals(name, UserDBManager.getInstance().getAllUserInfo().get(0).getUsername());
        assertTrue(game.get(0).endsWith(" " + name));
        // Besides the saved account, a successful login stores policy consent, marks the account
        // as used on this device and sets isLogined.
        assertTrue(HYGamePolicyController.instance().getPolicyStatus(activity));
        assertTrue(HYGameUtils.checkUserLoginOnThisDevice(activity, name));
        assertTrue(HYGameSettings.instance().isLogined);

        resetLoginThrottle();
        assertEquals("账号或密码错误", call(r -> HYGameLoginCtrl.instance().login(activity, name, "wrong", r)).failed);
        // The login is repeated right after the wrong-password attempt on the same new controller.
        // After 300 ms and draining the main looper there is still no success, so the repeat was
        // not answered with a login.
        Result repeat = new Result();
        HYGameLoginCtrl.instance().login(activity, name, "pw123456", repeat);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(repeat.success);
    }

    @Test
    public void phoneCodeLoginMakesAnAccountThatLogsInWithPhoneAndPassword() throws Exception {
        String phone = "13800000001";
        assertEquals(string("nordevik_no_phone"), call(r -> ctrl.getPhoneLoginCode(activity, "", null, r)).failed);
        assertEquals(string("nordevik_error_phone"), call(r -> ctrl.getPhoneLoginCode(activity, "1380000000", null, r)).failed);
        // A successful send reports an empty message.
        assertEquals("", call(r -> ctrl.getPhoneLoginCode(activity, phone, null, r)).success);
        // code(phone + "#1") reads the code the backend issued for this phone with type 1. The
        // second space-separated word of the success text is the generated password, used below
        // for a password login.
        String password = call(r -> ctrl.loginByPhoneAndCode(activity, phone, code(phone + "#1"), r)).success.split(" ")[1];
        assertTrue(HYGameSettings.instance().isBindPhone);
        assertTrue(picture(phone).exists());

        resetLoginThrottle();
        assertNotNull(call(r -> HYGameLoginCtrl.instance().login(activity, phone, password, r)).success);
    }

    @Test
    public void resetPasswordCodesAreSent() {
        assertEquals("", call(r -> ctrl.findPwdByPhoneCode(activity, "13800000002", null, r)).success);
        assertNotNull(code("13800000002#3"));
        assertEquals(string("nordevik_enter_email"), call(r -> ctrl.findPwdByEmailCode(activity, "", r)).failed);
        assertEquals("", call(r -> ctrl.findPwdByEmailCode(activity, "me@example.com", r)).success);
        assertNotNull(code("me@example.com#2"));
    }

    @Test
    public void deviceVerificationAsksForTheBoundPhonesCodeOnAnUnknownDevice() throws Exception {
        HYGameSettings.instance().isOpenDeviceVerification = true;
        String phone = "13800000003";
        call(r -> ctrl.getPhoneLoginCode(activity, phone, null, r));
        Result login = new Result();
        ctrl.loginByPhoneAndCode(activity, phone, code(phone + "#1"), login);
        // With device verification on, the login result stays pending while the verification page
        // is started, so the test waits for the started activity instead of the result.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(10, intent.getExtras().getInt("FUNCTION_CODE"));

        ContainerActivity page = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // The page prefills the bound phone with only the first three and last four digits
        // visible.
        assertEquals("138****0003", ((EditText) page.findViewById(R.id.nordevik_phone_et)).getText().toString());
        page.findViewById(R.id.nordevik_get_code_btn).performClick();
        await(() -> code(phone + "#4") != null);
        ((EditText) page.findViewById(R.id.nordevik_code_et)).setText("wrong");
        page.findViewById(R.id.nordevik_confirm_btn).performClick();
        await(() -> toasts(page).contains("验证码错误"));
        // A wrong code shows a toast and produces no game-callback event.
        assertTrue(game.isEmpty());

        Thread.sleep(1100);
        ((EditText) page.findViewById(R.id.nordevik_code_et)).setText(code(phone + "#4"));
        page.findViewById(R.id.nordevik_confirm_btn).performClick();
        await(() -> login.success != null);
        // The right code finishes the page and completes the original login, with exactly one game
        // event.
        assertTrue(page.isFinishing());
        assertEquals(1, game.size());

        resetLoginThrottle();
        assertNotNull(call(r -> HYGameLoginCtrl.instance().login(activity, phone, login.success.split(" ")[1], r)).success);
    }

    @Test
    public void deviceVerificationOfAnAccountWithoutPhoneOnlyTellsAndGoesOn() throws Exception {
        call(r -> ctrl.register(activity, "nophone1", "pw123456", null, false, r));
        HYGameSettings.instance().isOpenDeviceVerification = true;
        assertNotNull(call(r -> ctrl.login(activity, "nophone1", "pw123456", r)).success);
        // An account with no bound phone is not blocked: the login succeeds and a toast tells the
        // user.
        assertTrue(toasts(activity).contains(string("nordevik_device_verification_msg3")));

        call(r -> ctrl.register(activity, "nophone2", "pw123456", null, false, r));
        ctrl.loginByUsername(activity, "nophone2", "pw123456", new Result());
        // The backend is moved away right after the login starts, so the next request in that flow
        // fails with the host-error toast.
        pointAt("http://127.0.0.1:1/");
        await(() -> toasts(activity).contains(string("nordevik_hosturl_error")));
    }

    @Test
    public void tokenRefreshKeepsTheNewTokenAndLogsOutWhenRefused() throws Exception {
        // Clearing the static thread first makes the login below start a fresh refresher, which
        // the test then reads by reflection.
        setStatic(HYGameLoginCtrl.class, "refreshTokenThread", null);
        loginNewAccount();
        java.lang.reflect.Field field = HYGameLoginCtrl.class.getDeclaredField("refreshTokenThread");
        field.setAccessible(true);
        Thread refresher = (Thread) field.get(null);
        String oldToken = HYGameSettings.instance().accessToken;
        // Interrupting the refresher makes it refresh now; the test then waits for the stored
        // token to change.
        refresher.interrupt();
        await(() -> !oldToken.equals(HYGameSettings.instance().accessToken));
        assertNotNull(HYGameSettings.instance().accessToken);

        HYGameImp.instance().impShowUserCenter();
        assertNotNull(activity.findViewById(R.id.nordevik_text_tv));
        // A token the backend refuses makes the next refresh log out. The game receives "logout",
        // the user id is cleared and the user-center view is removed.
        HYGameSettings.instance().accessToken = "refused";
        refresher.interrupt();
        await(() -> game.contains("logout"));
        assertNull(HYGameSettings.instance().hyUserId);
        assertNull(activity.findViewById(R.id.nordevik_text_tv));
    }

    @Test
    public void bindPhonePromptBindsWithACodeAndIsNotShownAgain() {
        loginNewAccount();
        HYGameImp.instance().impShowUserCenter();
        ctrl.showBindPhoneView(activity);
        // The dialog appears asynchronously, so the test waits for it instead of reading it right
        // away.
        await(() -> ShadowDialog.getLatestDialog() instanceof HYGamePhoneBindDialog);
        HYGamePhoneBindDialog dialog = (HYGamePhoneBindDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nordevik_phone_et)).setText("13800000004");
        dialog.findViewById(R.id.nordevik_get_code_btn).performClick();
        // Binding uses SMS type 2, the same type HYGamePhoneBindDialog passes to personalSendSms.
        await(() -> code("13800000004#2") != null);
        ((EditText) dialog.findViewById(R.id.nordevik_code_et)).setText(code("13800000004#2"));
        dialog.findViewById(R.id.nordevik_confirm_btn).performClick();
        await(() -> !dialog.isShowing());
        assertTrue(HYGameSettings.instance().isBindPhone);
        await(() -> ShadowLog.getLogsForTag("kxd").stream().anyMatch(l -> l.msg.contains("手机验证码绑定成功")));

        // Once the phone is bound, a second request only logs, and the latest dialog is still the
        // one closed above.
        ctrl.showBindPhoneView(activity);
        await(() -> ShadowLog.getLogsForTag("kxd").stream().anyMatch(l -> l.msg.contains("不需要弹出绑定手机弹窗")));
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
