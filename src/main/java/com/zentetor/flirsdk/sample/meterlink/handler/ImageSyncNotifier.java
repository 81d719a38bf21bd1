/*
 * Tells the user about files downloaded from the camera during sync. showNotification first asks
 * the activity to refresh its directory listing. Then it posts or replaces a single notification
 * under a fixed id, unless the activity is an instrument listener that is both in library view and
 * active. A running count since the last resetNotificationCount picks the singular or plural
 * title, and the file path supplies the text, thumbnail and tap action.
 */
package com.zentetor.flirsdk.sample.meterlink.handler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.interfaces.SyncCountUpdater;
import com.zentetor.flirsdk.sample.meterlink.OnInstrumentActionListener;
import com.zentetor.flirsdk.sample.meterlink.OnMainActionListener;
import com.zentetor.flirsdk.tools.FileOperations;

import java.io.File;

/**
 * Class for handling information to the user concerning a file synchronization with the camera.
 */
public class ImageSyncNotifier implements SyncCountUpdater
{
    public static final int NOTIFICATION_ID = 1234;
    public static final String EXTRA_TOOLS = "com.zentetor.flirsdk.sample.meterlink.handler.InstrumentMessageHandler.notification";

    private final static int THUMBNAIL_WIDTH = 160;
    private final static int THUMBNAIL_HEIGHT = 120;

    /**
     * Counts notifications posted since the last reset; it grows only when a notification is
     * actually shown.
     */
    private int mNotificationCount = 0;

    ImageSyncNotifier()
    {

    }

    private CharSequence getContentString(CameraInstrument camera, String path, Context context)
    {
        int separatorIndex = path.lastIndexOf(File.separator);
        // If there is no separator, or only one at index 0, the full path is kept: "/a.jpg" stays
        // "/a.jpg", while "dir/a.jpg" becomes "a.jpg".
        String shortPath = separatorIndex <= 0 ? path : path.substring(separatorIndex+1, path.length());

        // Only a lowercase .jpg suffix counts as an image. The chosen string is then formatted
        // with the short name and either the camera name or a default name.
        String contentString = path.endsWith(".jpg") ?
                context.getString(AppResources.StringResources.AutoSync_newImageDownloaded) :
                context.getString(AppResources.StringResources.AutoSync_newFileDownloaded);

        String cameraDefaultName = context.getString(AppResources.StringResources.AutoSync_cameraDefaultName);
        return String.format(contentString, shortPath, camera != null ? camera.getName() : cameraDefaultName);
    }

    private PendingIntent getPendingIntent(String path, Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The same .jpg check gives a wildcard image MIME type, so any image viewer can offer to
        // open the file.
        String type = path.endsWith(".jpg") ? "image/*" : "*/*";
        intent.setDataAndType(Uri.fromFile(new File(path)), type);
        intent.putExtra(EXTRA_TOOLS, true);

        return PendingIntent.getActivity(context, NOTIFICATION_ID, intent, 2097152);
    }

    @Override
    public synchronized void resetNotificationCount()
    {
        mNotificationCount = 0;
    }

    @SuppressLint("InlinedApi")
    @TargetApi(16)
    synchronized void showNotification(String path, Fragment fragment, CameraInstrument camera)
    {
        Activity context = fragment.getActivity();

        if(context instanceof OnMainActionListener)
        {
            ((OnMainActionListener)context).onRefreshDirectoryListing();
        }

        // The notification is skipped only when the activity implements
        // OnInstrumentActionListener, is in library mode and is active.
        boolean showNotification = (!(context instanceof OnInstrumentActionListener) || !((OnInstrumentActionListener)context).isLibrary() || !((OnInstrumentActionListener)context).isActive());

        if (showNotification)
        {
            ++mNotificationCount;
            android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
            builder.setContentText(getContentString(camera, path, context));
            builder.setSmallIcon(AppResources.DrawableIds.ic_notification_simplified);
            builder.setLargeIcon(FileOperations.getScaledBitmap(context, path, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
            builder.setAutoCancel(true);
            builder.setOnlyAlertOnce(true);
            builder.setContentIntent(getPendingIntent(path, context));

            // For example, the first file gets the singular title, while a third file before any
            // reset gets the plural string with a count of 3.
            String titleString = mNotificationCount == 1 ?
                    context.getString(AppResources.StringResources.AutoSync_newFileTitle) :
                    context.getResources().getQuantityString(AppResources.PluralResources.AutoSync_newFilesTitle, mNotificationCount, mNotificationCount);

            builder.setContentTitle(titleString);

            Notification notification;

            // Priority and build() are used only from API 16; older versions fall back to
            // getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                builder.setPriority(Notification.PRIORITY_LOW);
                notification = builder.build();
            } else
            {
                notification = builder.getNotification();
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing NOTIFICATION_ID replaces the earlier notification, so a single entry shows
            // the latest file with the running count.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
