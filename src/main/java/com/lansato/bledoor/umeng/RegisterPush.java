package com.lansato.bledoor.umeng;

import android.content.Context;
import android.content.Intent;

import com.lansato.bledoor.ui.MainFragmentTabs;
import com.umeng.message.PushAgent;

/**
 * Registers with the push channel: a delivered message opens the main screen with it as the msg extra.
 */
public class RegisterPush {
    private static RegisterPush registerPush;
    private final PushAgent agent;

    private RegisterPush(Context context) {
        agent = PushAgent.getInstance(context);
    }

    public static synchronized RegisterPush getRegisterPush(Context context) {
        if (registerPush == null || registerPush.agent != PushAgent.getInstance(context)) {
            registerPush = new RegisterPush(context);
        }
        return registerPush;
    }

    public void start() {
        agent.setMessageHandler(new PushAgent.MessageHandler() {
            @Override
            public void handleMessage(Context context, int msg) {
                context.startActivity(new Intent(context, MainFragmentTabs.class).putExtra("msg", msg)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
        agent.enable();
    }

    public void stop() {
        agent.disable();
    }
}
