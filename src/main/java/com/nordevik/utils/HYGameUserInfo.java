/*
 * Read-only record of a saved account; sorting puts the most recent login first.
 */
package com.nordevik.utils;

/*
* 本机登录过的账号，最近登录的排在前面
* */
public class HYGameUserInfo implements Comparable<HYGameUserInfo> {

    private String username;
    private String password;
    private long loginTime;

    public HYGameUserInfo(String username, String password, long loginTime) {
        this.username = username;
        this.password = password;
        this.loginTime = loginTime;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int compareTo(HYGameUserInfo other) {
        // Arguments are reversed to sort descending: login times 200 and 100 sort as 200, then
        // 100.
        return Long.compare(other.loginTime, loginTime);
    }
}
