/* Stand-in for the Umeng push channel (not in any package registry): it delivers a message to the app's handler while enabled. */
package com.umeng.message;

import android.content.Context;

/** The push channel of this app. */
public class PushAgent {
    /** Receives a delivered message. */
    public interface MessageHandler {
        void handleMessage(Context context, int msg);
    }

    private static PushAgent agent;
    private final Context context;
    private MessageHandler handler;
    private boolean enabled;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (agent == null || agent.context != context.getApplicationContext()) {
            agent = new PushAgent(context);
        }
        return agent;
    }

    public void setMessageHandler(MessageHandler handler) {
        this.handler = handler;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    /** Delivers a message, as the push server would; false while the app is not registered. */
    public boolean deliver(int msg) {
        if (!enabled || handler == null) {
            return false;
        }
        handler.handleMessage(context, msg);
        return true;
    }
}
