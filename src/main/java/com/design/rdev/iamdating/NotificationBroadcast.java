package com.design.rdev.iamdating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcast extends BroadcastReceiver {

    /**
     * Opens Messages whenever this fires. The "Message" extra is not read here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent messages_intent = new Intent(context, Messages.class);
        messages_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(messages_intent);
    }


}
