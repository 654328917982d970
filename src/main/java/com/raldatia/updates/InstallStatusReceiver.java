/*
 * Forwards each install-session result broadcast to AlphaUpdateInstaller.receiveStatus, which
 * filters and applies it under its lock.
 */
package com.raldatia.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class InstallStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlphaUpdateInstaller.receiveStatus(context, intent);
    }
}
