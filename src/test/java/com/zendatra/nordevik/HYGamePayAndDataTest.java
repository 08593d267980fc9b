/*
 * Tests payment orders, policy storage and event uploads against the test backend. createOrder
 * fills the other HYGamePayCtrl.createOrder arguments with fixed values. It returns either the
 * success text (an order id) or the failure text, so each check compares one string. The event
 * test counts backend events before and after five uploads, then searches their joined text for
 * paths and JSON fields.
 */
package com.zendatra.nordevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordevik.ctrls.HYGameDataUploadCtrl;
import com.nordevik.ctrls.HYGamePayCtrl;
import com.nordevik.ctrls.HYGamePolicyController;
import com.nordevik.utils.HYGameSettings;
import com.zendatra.nordevik.backend.HYGameTestBase;

import org.junit.Test;

import java.util.TimeZone;

public class HYGamePayAndDataTest extends HYGameTestBase {

    private String createOrder(String money, String goodsName, String goodsId, String serverId, String roleId, String roleName) {
        Result result = call(r -> HYGamePayCtrl.instance().createOrder(activity, money, 60, goodsName, goodsId, "60元宝", serverId, "", roleId, roleName, r));
        return result.success != null ? result.success : result.failed;
    }

    @Test
    public void createOrderAndCheckItUnpaidThenPaid() {
        loginNewAccount();
        String orderId = createOrder("6", "元宝", "g1", "s1", "r1", "角色");
        // Order ids from this backend begin with "ND".
        assertTrue(orderId.startsWith("ND"));

        // Checking an unpaid order fails and also reports "payFailed 202" to the game callback.
        assertEquals("订单未支付", call(r -> HYGamePayCtrl.instance().checkOrderSuccess(activity, orderId, r)).failed);
        assertTrue(game.contains("payFailed 202"));
        // markPaid changes the order on the backend, so the next check succeeds and the game
        // receives "paid".
        markPaid(orderId);
        assertEquals(string("nordevik_function_success"), call(r -> HYGamePayCtrl.instance().checkOrderSuccess(activity, orderId, r)).success);
        assertTrue(game.contains("paid"));
    }

    @Test
    public void createOrderRefusesEmptyFields() {
        // Each call leaves exactly one field empty and expects the matching message, so the order
        // of the checks inside createOrder does not affect these cases.
        assertEquals("价格不能为空", createOrder("", "元宝", "g1", "s1", "r1", "角色"));
        assertEquals("商品名不能为空", createOrder("6", "", "g1", "s1", "r1", "角色"));
        assertEquals("商品id不能为空", createOrder("6", "元宝", "", "s1", "r1", "角色"));
        assertEquals("服务器id不能为空", createOrder("6", "元宝", "g1", "", "r1", "角色"));
        assertEquals("角色id不能为空", createOrder("6", "元宝", "g1", "s1", "", "角色"));
        assertEquals("角色名不能为空", createOrder("6", "元宝", "g1", "s1", "r1", ""));
    }

    @Test
    public void policyStatusIsKeptAcrossInstances() {
        // Two separate instances see the same value, so it is kept in persistent storage rather
        // than only in the object.
        new HYGamePolicyController().savePolicyStatus(activity, true);
        assertTrue(new HYGamePolicyController().getPolicyStatus(activity));
    }

    @Test
    public void roleAndPhoneEventsReachTheBackend() {
        // With UTC as the default time zone the expected create_time is fixed. "1970-01-01
        // 00:01:00" is 60 seconds after the epoch, matching the last argument "60" read as
        // seconds.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        HYGameSettings.instance().hyUserId = "100777";
        // Counting from the current size makes the check independent of events left by earlier
        // steps.
        int before = events().size();
        HYGameDataUploadCtrl.instance().upLoadRoleCreate(activity, "r7", "角色", "1", "s7", "一服", "60");
        HYGameDataUploadCtrl.instance().upLoadRoleLogin(activity, "r7", "角色", "2", "s7", "一服", "60");
        HYGameDataUploadCtrl.instance().upLoadRoleLevelUp(activity, "r7", "角色", "3", "s7", "一服", "60");
        HYGameDataUploadCtrl.instance().upLoadPhoneBind(activity, "open");
        HYGameDataUploadCtrl.instance().upLoadPnsLogin(activity, "138****0000");
        // There are five uploads, so the wait ends when five new events have arrived.
        await(() -> events().size() == before + 5);
        String all = String.join("\n", events());
        for (String path : new String[]{"data/role_create", "data/role_login", "data/role_level_up"}) {
            assertTrue(all, all.contains(path));
        }
        assertTrue(all.contains("\"create_time\":\"1970-01-01 00:01:00\""));
        assertTrue(all.contains("\"role_id\":\"r7\"") && all.contains("\"server_id\":\"s7\"") && all.contains("\"user_id\":\"100777\""));
        assertTrue(all.contains("data/phone_bind_popup") && all.contains("\"phone\":\"open\""));
        assertTrue(all.contains("data/quick_verification") && all.contains("\"mobile\":\"138****0000\""));
    }
}
