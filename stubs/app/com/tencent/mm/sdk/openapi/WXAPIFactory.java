/* Stand-in for the WeChat open SDK (not in any package registry): the members this app calls. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/** Makes the link to WeChat. Here no WeChat app is installed: a request is logged (tag WXAPI), not sent. */
public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored here; in the WeChat SDK it controls whether the installed WeChat
     * app's signature is checked.
     */
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                StringBuilder line = new StringBuilder("share transaction=").append(req.transaction);
                if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                    line.append(" scene=").append(share.scene);
                    if (share.message != null && share.message.mediaObject != null) {
                        line.append(" type=").append(share.message.mediaObject.getClass().getSimpleName())
                                .append(" size=").append(share.message.mediaObject.size())
                                .append(" thumb=").append(share.message.thumbData == null ? 0 : share.message.thumbData.length);
                    }
                }
                Log.i("WXAPI", line.toString());
                return true;
            }
        };
    }
}
