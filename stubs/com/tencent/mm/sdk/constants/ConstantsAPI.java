/*
 * Stand-in for the WeChat SDK, which no package registry serves: only the members that the store
 * apps call. See IWXAPI for how it talks to the WeChat app.
 */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {
    int COMMAND_SENDAUTH = 1;
    int COMMAND_SENDMESSAGE_TO_WX = 2;
    int COMMAND_PAY_BY_WX = 5;
}
