/*
 * Wraps the push agent in one shared instance and counts how many callers have started it. Each
 * start installs a handler that opens MainFragmentTabs with the message number and turns the agent
 * on; each stop lowers the count and turns the agent off only when it reaches zero, so every start
 * needs a matching stop.
 */
package com.lansato.bledoor.umeng;

import android.content.Context;
import android.content.Intent;

import com.lansato.bledoor.ui.MainFragmentTabs;
import com.umeng.message.PushAgent;

/**
 * Registers with the push channel: a delivered message opens the main screen with it as the msg extra.
 * The channel stays on until each start has been stopped (a pushed main screen starts before the old one ends).
 */
public class RegisterPush {
    private static RegisterPush registerPush;
    private final PushAgent agent;
    private int starts;

    private RegisterPush(Context context) {
        agent = PushAgent.getInstance(context);
    }

    public static synchronized RegisterPush getRegisterPush(Context context) {
        // A new instance is made when the agent for this context differs from the held one, and
        // its count then starts again at zero.
        if (registerPush == null || registerPush.agent != PushAgent.getInstance(context)) {
            registerPush = new RegisterPush(context);
        }
        return registerPush;
    }

    public void start() {
        agent.setMessageHandler(new PushAgent.MessageHandler() {
            @Override
            public void handleMessage(Context context, int msg) {
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen; CLEAR_TOP
                // replaces a running main screen, and anything above it, with a fresh one.
                context.startActivity(new Intent(context, MainFragmentTabs.class).putExtra("msg", msg)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
        agent.enable();
        starts++;
    }

    public void stop() {
        // Extra stops cannot push the count below zero, so a later start still turns the agent on.
        if (--starts <= 0) {
            starts = 0;
            agent.disable();
        }
    }
}
