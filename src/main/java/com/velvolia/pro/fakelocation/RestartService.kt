/*
 * Starts a service when a broadcast arrives: the RestartFastToolbarService action starts
 * FastToolsService, and any other action starts AppService. The broadcast's extras are copied
 * over, so the start_fast_tools flag reaches onStartCommand.
 */
package com.velvolia.pro.fakelocation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat

class RestartService : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "RestartFastToolbarService") {
            val serviceIntent = Intent(context, FastToolsService::class.java)
            serviceIntent.putExtras(intent)
            // On API 26 and later this calls startForegroundService, so the started service must
            // call startForeground soon after.
            ContextCompat.startForegroundService(context, serviceIntent)
        } else {
            val serviceIntent = Intent(context, AppService::class.java)
            serviceIntent.putExtras(intent)
            ContextCompat.startForegroundService(context, serviceIntent)
        }
    }
}
