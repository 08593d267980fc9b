/* Stand-in for the carrier one-key login SDK's listener (not served by any registry). */
package com.chuanglan.shanyan_sdk.listener;

public interface LoginAuthListener {
    void getLoginTokenStatus(int code, String result);
}
