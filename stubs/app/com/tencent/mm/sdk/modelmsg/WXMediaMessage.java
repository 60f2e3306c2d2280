/* Stand-in for the WeChat open SDK (not in any package registry): the members this app calls. */
package com.tencent.mm.sdk.modelmsg;

/** A message to share: its content object, a thumbnail and a description. */
public class WXMediaMessage {
    /** The content of a message: a picture or a text. */
    public interface IMediaObject {
        /** The content's size in bytes. */
        int size();
    }

    public IMediaObject mediaObject;
    public byte[] thumbData;
    public String description;
}
