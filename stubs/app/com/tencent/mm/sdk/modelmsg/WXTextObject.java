/* Stand-in for the WeChat open SDK (not in any package registry): the members this app calls. */
package com.tencent.mm.sdk.modelmsg;

/** A text to share. */
public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public int size() {
        return text == null ? 0 : text.length();
    }
}
