/*
 * Delivers account credentials, token and bind/identity flags, or a failure message.
 */
package com.nordevik.interfaces;

public interface HYGameUserCb {
    void onSuccess(String name, String password, String userId, String token, String isBindPhone, String isIdentity);
    void onFailed(String msg);
}
