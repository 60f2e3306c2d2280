/* Stand-in for the WeChat open SDK (not in any package registry): the members this app calls. */
package com.tencent.mm.sdk.modelbase;

/** A request to WeChat. */
public abstract class BaseReq {
    public String transaction;
}
