package com.welverex.resapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Wakeful receiver so the device stays awake until GCMIntentService finishes and calls
 * completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver 
{
	@Override
    public void onReceive(Context context, Intent intent) 
	{
        // Explicitly specify that GCMIntentService will handle the intent.
        Logger.debug("receiver", "received message, context package name is: " + context.getPackageName() +
        		", GCMIntentService class names is: " + GCMIntentService.class.getName());
        // Targets the service explicitly so the message is delivered only to this app's
        // GCMIntentService.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports the broadcast as handled.
        setResultCode(Activity.RESULT_OK);
	}
}
