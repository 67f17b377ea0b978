/*
 * Keeps one lazily created manager that holds the first caller's Context and a compat notification
 * manager, and registers the notification channel when that manager is first built. All static
 * send methods do nothing until getInstance has been called at least once. Each event helper
 * supplies a string resource and a fixed notification ID to sendNotificationAboutThermotec. That
 * method posts the notification under the device ID as tag, so each device shows at most one
 * notification per ID.
 */
package ba.bsmart.thermotec.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ba.bsmart.thermotec.Activity.Thremotec.ActivityThremotec;
import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;

public class MyNotificationManager {
    /**
     * Channel settings are bound to this ID once it is registered, so changing sound or importance
     * needs a new ID.
     */
    private static final String CHANNEL_ID = "ThermotecChannelID5";
    Context _context;
    /**
     * Set once by getInstance and never cleared; the static send methods check it and return
     * silently while it is null.
     */
    static MyNotificationManager instance = null;
    NotificationManagerCompat notificationManager;

    private MyNotificationManager(Context c) {
        _context = c;
        notificationManager = NotificationManagerCompat.from(_context);
    }

    /**
     * Only the Context from the first call is stored and used; Contexts passed later are ignored.
     */
    public static MyNotificationManager getInstance(Context c) {
        if (instance == null) {
            instance = new MyNotificationManager(c);
            instance.createNotificationChannel();
        }

        return instance;
    }

    /**
     * Does nothing below Android O, where channels do not exist; there, the sound set on each
     * notification applies instead.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            CharSequence name = _context.getString(R.string.channel_name);
            String description = _context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setDescription(description);
            channel.setSound(soundUri, attributes);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = _context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void sendNotificationAboutThermotec(Device device, String text, int notificationID) {
        if (instance != null) {
            // Devices on the user's ignore list get no notification at all.
            if (UserAccount.isDeviceInIgnoreNotification(instance._context, device))
                return;

            Intent intent = null;
            // Only Thermotec devices get a tap action; any other device gets a notification that
            // opens nothing.
            if (device instanceof Thermotec)
                intent = new Intent(instance._context, ActivityThremotec.class);

            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The opened activity reads the device ID from the extra "deviceID2".
                intent.putExtra("deviceID2", device.getID());
            }

            PendingIntent pendingIntent = null;
            if (intent != null)
                pendingIntent = PendingIntent.getActivity(instance._context, device.getID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(instance._context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.radijator)
                    .setContentTitle(device.getName())
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOnlyAlertOnce(true);

            // Auto-cancel is set only when tapping leads somewhere.
            if (pendingIntent != null)
                builder = builder.setContentIntent(pendingIntent).setAutoCancel(true);

            Notification notification = builder.build();
            // The sound is also set on the notification itself, which covers versions without
            // channels.
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Tag plus ID identify the notification, so a repeat event for the same device
            // replaces the earlier one rather than stacking, and setOnlyAlertOnce keeps the repeat
            // silent.
            instance.notificationManager.notify(device.getID(), notificationID, notification);
        }
    }

    public static void sendNotificationAboutWindowOpen(Thermotec thermotec) {
        if (instance != null) {
            // The IDs in use are 1 for window open, 2 for overheating and 3 for room sensor error.
            sendNotificationAboutThermotec(thermotec, instance._context.getString(R.string.window_opened), 1);
        }
    }

    public static void sendNotificationAboutOverheating(Thermotec thermotec) {
        if (instance != null) {
            sendNotificationAboutThermotec(thermotec, instance._context.getString(R.string.overheating_detected), 2);
        }
    }

    public static void sendNotificationAboutOverheatingSensorError(Thermotec thermotec) {
        if (instance != null) {
            // This uses ID 2, the same as overheating, so for one device the two messages replace
            // each other.
            sendNotificationAboutThermotec(thermotec, instance._context.getString(R.string.overheat_sensor_error), 2);
        }
    }

    public static void sendNotificationAboutRoomSensorError(Thermotec thermotec) {
        if (instance != null) {
            sendNotificationAboutThermotec(thermotec, instance._context.getString(R.string.room_sensor_error), 3);
        }
    }
}
