/*
 * Caches the stored Messages in memory. It loads them lazily through StorageHandler and falls back
 * to an empty Messages when no readable file exists.
 */
package dk.oblarel.venue.handlers;

import android.content.Context;

import dk.oblarel.venue.models.datamodels.Messages;

/**
 * The push messages kept on the device.
 */
public class MessagesHandler {
    private static MessagesHandler instance;
    private final Context mContext;
    private Messages mMessages;

    private MessagesHandler(Context context) {
        mContext = context;
    }

    public static synchronized MessagesHandler getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Keyed on the application context; a different application context replaces the instance
        // and drops its cache.
        if (instance == null || instance.mContext != app) {
            instance = new MessagesHandler(app);
        }
        return instance;
    }

    public Messages getMessages() {
        if (mMessages == null) {
            mMessages = StorageHandler.getInstance(mContext).readFile(Messages.class, Messages.FILE_NAME);
        }
        // A null read, from a missing or unreadable file, gives a fresh empty object that is not
        // written back.
        if (mMessages == null) {
            mMessages = new Messages();
        }
        return mMessages;
    }

    public void clearAll() {
        mMessages = new Messages();
        // The path is deleted recursively, so this works whether FILE_NAME names a file or a
        // folder.
        StorageHandler.getInstance(mContext).deleteDirectory(Messages.FILE_NAME);
    }
}
