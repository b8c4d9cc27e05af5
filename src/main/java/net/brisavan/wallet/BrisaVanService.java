/*
 * Each start command posts one ongoing notification and promotes the service to the foreground
 * with it. onBind returns null, so other components can only start and stop the service, never
 * bind to it.
 */
package net.brisavan.wallet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service started by BrisaVanActivity that keeps the wallet
 * running in background while the app lives.
 */
public class BrisaVanService extends Service
{
    private static final String CHANNEL_ID = "brisavan_wallet";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Notification.Builder b;
        // Notification channels exist only from API 26 (O). Creating the channel again on a later
        // start just updates the existing one. Older releases build the notification without a
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "BrisaVan Wallet", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        Notification n = b.setSmallIcon(R.drawable.icon)
                .setContentTitle("BrisaVan Wallet")
                .setContentText("Wallet is running")
                .setOngoing(true)
                .build();
        // Reusing id 1 on every start replaces the same notification rather than adding a second
        // one.
        startForeground(NOTIFICATION_ID, n);
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, but this method never reads it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
