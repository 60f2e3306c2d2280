/* Stand-in for the WeChat open SDK (not in any package registry): the members this app calls. */
package com.tencent.mm.sdk.modelbase;

/** WeChat's answer to a request. */
public abstract class BaseResp {
    public int errCode;
}
