/*
 * Checks two rules: request signing and the order of saved accounts. getSign must equal the
 * uppercase MD5 of the params sorted by key, joined as k=v with &, with the old sign entry left
 * out and key=<app key> appended. Saving the same name twice must leave one row, holding the newer
 * password and sorted first.
 */
package com.zendatra.nordevik;

import static org.junit.Assert.assertEquals;

import com.nordevik.tools.HYGameMD5;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameUserInfo;
import com.zendatra.nordevik.backend.HYGameTestBase;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HYGameRulesTest extends HYGameTestBase {

    @Test
    public void signIsTheUpperCaseMd5OfSortedParamsAndAppKey() {
        // The MD5 of "abc" is the standard test vector, which confirms uppercase hex output.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", HYGameMD5.upperCaseMd5("abc"));
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("sign", "old");
        // "a" sorts before "b" even though it was put second, and "sign" is excluded from the
        // signed text.
        assertEquals(HYGameMD5.upperCaseMd5("a=1&b=2&key=nordevik_app_key"), HYGameWebApi.getInstance().getSign(activity, params));
    }

    @Test
    public void savedAccountsSortMostRecentLoginFirst() throws Exception {
        UserDBManager.getInstance().addNormalUserInfo("first", "p1", "0", "0", "0", "0");
        // The short sleeps give each save a later time, so the sort is decided by save order.
        Thread.sleep(5);
        UserDBManager.getInstance().addNormalUserInfo("second", "p2", "0", "0", "0", "0");
        Thread.sleep(5);
        UserDBManager.getInstance().addNormalUserInfo("first", "p3", "0", "0", "0", "0");
        List<HYGameUserInfo> users = UserDBManager.getInstance().getAllUserInfo();
        Collections.sort(users);
        assertEquals(2, users.size());
        assertEquals("first", users.get(0).getUsername());
        assertEquals("p3", users.get(0).getPassword());
    }
}
