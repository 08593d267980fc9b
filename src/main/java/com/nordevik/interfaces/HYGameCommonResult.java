/*
 * Success or failure with a message; HYGameWebApi.commonResult maps server replies onto it.
 */
package com.nordevik.interfaces;

public interface HYGameCommonResult {
    void onSuccess(String msg);
    void onFailed(String msg);
}
