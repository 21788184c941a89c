/*
 * On any broadcast it receives, stops BluetoothService and then ends the whole process with
 * System.exit(0).
 */
package com.zalterel.pfmuscle.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalterel.pfmuscle.service.BluetoothService;

public class LanguageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context,BluetoothService.class);
        context.stopService(service);
        // Exit comes after stopService, so the stop request is issued before the process ends.
        System.exit(0);
    }
}
