/*
 * Stand-in for the WeChat SDK, which no package registry serves: only the members that the store
 * apps call. See IWXAPI for how it talks to the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public abstract boolean checkArgs();
}
