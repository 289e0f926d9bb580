package com.sonyericsson.conversations.notifications;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.NotificationInvokeProviderWrapper;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.ConversationListBubbleActivity;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.exception.ImServiceException;

import java.util.Iterator;
import java.util.List;

public final class NotificationUtil {

    /**
     * Highest ordinal of NotificationType; ids 0..this value are kept for per-type notifications.
     * With five types it is 4.
     */
    private static final int TYPE_ID_LAST_VALUE = NotificationManagerApi.NotificationType.values().length - 1;
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * Get the delete intent that is fired when a notification is discarded.
     *
     * @param context application context
     * @param type the notification type of the notification that was cleared
     * @return delete intent.
     */
    public static PendingIntent getDeleteIntent(final Context context,
            final NotificationManagerApi.NotificationType type) {
        return getDeleteIntent(context, type, null);
    }

    /**
     * Get the delete intent that is fired when a notification is discarded.
     *
     * @param context application context
     * @param type the notification type of the notification that was cleared
     * @param id the conversation id
     * @return delete intent.
     */
    public static PendingIntent getDeleteIntent(final Context context,
            final NotificationManagerApi.NotificationType type, final ConversationId id) {
        // Without a conversation the request code is the type ordinal, so each type gets its own
        // PendingIntent slot.
        int uniqueId = type.ordinal();
        Intent intent = new Intent("com.sonyericsson.conversations.notifications.ACTION_NOTIFICATION_CLEAR");
        intent.setClass(context, DeleteNotificationReceiver.class);
        // A null id puts a null key extra in the intent, so the receiver must accept a missing
        // conversation.
        String key = (id != null ? id.getKey() : null);
        intent.putExtra("EXTRA_CONVERSATION_ID_KEY", key);
        intent.putExtra(NotificationManager.ACTION_NOTIFICATION_CLEAR_TYPE_EXTRA, type.ordinal());
        if (id != null) {
            // A per-conversation request code keeps the PendingIntents of different conversations
            // apart. Intents that differ only in extras would otherwise be merged by the system.
            uniqueId = getUniqueId(id, type);
        }
        // There is no FLAG_UPDATE_CURRENT here, so if a matching PendingIntent already exists it
        // keeps its old extras.
        return PendingIntent.getBroadcast(context, uniqueId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Prepares the content intent when a notification is clicked but no
     * conversation specified.
     *
     * @param context android context
     * @param type of notification
     * @return PendingIntent for content intent.
     */
    public static PendingIntent getContentIntentNoConversation(final Context context,
                                                               final int type) {
        // The type doubles as the request code below, so each type gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the type extra of that PendingIntent.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, ConversationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(NotificationManager.ACTION_NOTIFICATION_CLEAR_TYPE_EXTRA, type);
        return PendingIntent.getActivity(
                context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates the content text for aggregating the latest messages from several
     * conversation when a summary notification is displayed.
     *
     * Example:<br>
     * "Title 1 - Title 2 - Title 3"
     *
     * @param summaryItems List of summary items
     * @return Formatted text.
     */
    public static String getContentTextForAggregationOfSeveralConversations(
            final List<NotificationItemApi> summaryItems) {
        // An empty list gives an empty string, and a single item gives its title with no
        // separator.
        final Iterator<NotificationItemApi> iterator = summaryItems.iterator();
        final SpannableStringBuilder builder = new SpannableStringBuilder();

        // first summary item
        if (iterator.hasNext()) {
            NotificationItemApi item = iterator.next();
            builder.append(item.getTitle());
        }

        // rest of the summary items
        while (iterator.hasNext()) {
            NotificationItemApi item = iterator.next();
            builder.append(" - ").append(item.getTitle());

        }
        return builder.toString();
    }

    /**
     * Get unique id based on the conversation id and type
     *
     * @param id conversation id
     * @param type notification type
     * @return unique id.
     */
    public static int getUniqueId(final ConversationId id, final NotificationManagerApi.NotificationType type) {
        // The ordinal is joined to the key before hashing. Type 1 with key "abc" hashes the string
        // "1abc".
        final String uniqueIdString = new StringBuffer().append(type.ordinal()).append(id.getKey()).toString();
        // The hash can be negative or collide between different keys. Only the
        // 0..TYPE_ID_LAST_VALUE range is pushed out below.
        int number = uniqueIdString.hashCode();
        // Avoid collisions with the ids 0..TYPE_ID_LAST_VALUE that are based on the notification type alone.
        if(number >= 0 && number <= TYPE_ID_LAST_VALUE) {
            // A hash of 0 becomes TYPE_ID_LAST_VALUE, which still lies in the reserved range.
            // Values 1..last become last+1..2*last.
            number += TYPE_ID_LAST_VALUE;
        }
        return number;
    }

    /**
     * Check if the notification sound file is accessible
     *
     * @param context The context
     * @param soundUri Sound uri as string
     * @return true if file can be accessed
     */
    public static boolean soundFileAccessible(final Context context, final String soundUri) {
        // Null means the sound can't be resolved. This is kept apart from the empty string handled
        // below.
        if (soundUri == null || context == null) {
            return false;
        }

        if (soundUri.isEmpty()) {
            // Silent.
            return true;
        }

        // The player is only used to probe the URI and is released in finally on every path.
        final MediaPlayer player = new MediaPlayer();
        try {
            // If we can set data source on media player without any exceptions
            // we will be able to use the uri.
            player.setDataSource(context, Uri.parse(soundUri));
            return true;
        } catch (final Exception e) {
            return false;
        } finally {
            player.release();
        }
    }

    /**
     * Mark an message as read
     *
     * @param messageUri uri of the message.
     * @param context The application context.
     */
    public static void markMessageAsRead(final Uri messageUri, final Context context) {
        MessageUtil.markXmsAsReadAndSendReadReport(messageUri, context);

        // The message is marked read first, then its notification is removed, then the badge is
        // updated, so the badge count reflects the read state.
        final NotificationManagerApi api = ApiHolder.getApis().getNotificationManagerProxy();
        api.removeSpecificNotification(messageUri);
        api.updateBadgeIcon();
    }

    /**
     * Mark all messages in a conversation as read
     *
     * @param context The application context.
     * @param id The conversation id.
     * @param skipRemoval if true skip removal of notification, dismiss should be
     *            called outside of this method
     */
    public static void markXmsMessagesAsRead(final Context context,
            final ConversationId id, final boolean skipRemoval) {
        MessageUtil.markXmsMessagesAsRead(context, id);

        final NotificationManagerApi api = ApiHolder.getApis().getNotificationManagerProxy();
        // Bubble removal is used when called from the bubble activity or when the conversation's
        // channel can bubble. Otherwise plain removal is used. With skipRemoval set, only the
        // badge is updated.
        if (!skipRemoval && ((context instanceof ConversationListBubbleActivity) || isBubblesAllowed(context, id))) {
            // dismiss bubble for conversation
            api.removeNotificationsForBubbleConversation(id.getKey());
        } else if (!skipRemoval) {
            api.removeNotificationsForConversation(id.getKey());
        }

        api.updateBadgeIcon();
    }

    /**
     * Convert the sound path to internal media URI.
     *
     * @param context Context.
     * @param soundPath The update sound path to convert.
     * @return converted sound path, or original if nothing to convert was found.
     */
    public static String convertNotificationPathToInternalUri(final Context context, final String soundPath) {
        // Unlike the other paths, null and empty input both return null rather than the original
        // path.
        if (context == null || TextUtils.isEmpty(soundPath)) {
            return null;
        }

        String convertedPath = null;
        String nullSoundNotificationPath = null;

        // Check if there is a registered null sound notification
        String soundUri = soundPath;
        // Only the default notification URI is replaced by a registered null-sound path, if there
        // is one.
        if (soundPath.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
            nullSoundNotificationPath = NotificationInvokeProviderWrapper.getNotificationSound(context);
            // If null-sound is registered, ignore updated path and use what is registered.
            if (nullSoundNotificationPath != null) {
                soundUri = nullSoundNotificationPath;
            }
        }

        // The second test is true only when a registered path differs from soundPath. The null
        // test cannot be true here, since soundUri starts as a non-empty soundPath.
        if (soundUri == null || !soundUri.equals(soundPath)) {
            // Got a new soundUri to read. Use this instead of the original path.
            convertedPath = soundUri;
        } else {
            // Got a valid path. Use this instead of one that we can't convert.
            if (!soundPath.startsWith("content://")) {
                // Prefix path with content uri for CDM.
                soundUri = "content://com.sonyericsson.provider.customization/content/com.sonyericsson.conversations/"
                        + soundPath;
            }

            // Need to extract the ringtone file name and use it to do a lookup in
            // ringtone database.
            int lastSlashPos = soundUri.lastIndexOf('/');
            String fileName = null;
            if (lastSlashPos != -1) {
                fileName = soundUri.substring(lastSlashPos + 1);
            }

            // -1 means no media entry matches the file name.
            long mediaId = NotificationInvokeProviderWrapper.getMediaIdByFileName(context, fileName);
            if (mediaId != -1) {
                final Uri mediaUri = ContentUris.withAppendedId(NotificationInvokeProviderWrapper.getMediaInfoUri(),
                        mediaId);
                convertedPath = mediaUri.toString();
                if (DEBUG) {
                    LogUtil.d("Converted external notification path: " + soundUri + " to internal URI: "
                            + convertedPath);
                }
            } else if (fileName != null && soundUri.startsWith("content://settings/system/notification_sound/")) {
                // A ringtone filename was extracted. Using it to generate
                // a filesystem path to the preloaded sound.
                convertedPath = "/oem/media/audio/notifications/" + fileName;
                if (DEBUG) {
                    LogUtil.d("Converted external notification path to file uri " + convertedPath);
                }
            } else {
                if (DEBUG) {
                    LogUtil.d("Failed to convert external notification path: " + soundUri);
                }
                // If nothing could be converted, the path is returned, including any content
                // prefix added above.
                convertedPath = soundUri;
            }
        }

        return convertedPath;
    }

    /**
     * Checks if the notification has alredy been added to index.
     * If the string represents rigttone index uri, it has been added.
     *
     * @param notificationSound notification sound
     * @return true if notification sound is present in index.
     */
    public static boolean notificationHasBeenIndexed(final String notificationSound) {
        boolean isIndexed = false;
        if (!TextUtils.isEmpty(notificationSound) && notificationSound.startsWith("content://media/")) {
            int lastSlashPos = notificationSound.lastIndexOf('/');
            if (lastSlashPos != -1) {
                String tmpString = notificationSound.substring(lastSlashPos + 1);
                if (tmpString.matches("[0-9]+")) {
                    isIndexed = true;
                }
            }
        }
        return isIndexed;
    }

    /**
     * Returns group content title. First tries to find GroupChat subject
     * if that is not available tries to create content title from participants
     *
     * @param context Context
     * @param id of the requested group
     * @return Group content title
     */
    public static CharSequence getGroupContentTitle(final Context context, final ImGroupConversationId id) {
        try {
            // An empty or missing subject falls through to the participant list.
            String result = ApiHolder.getApis().getImConversationApi().getSubject(id);
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        } catch (ImServiceException e) {
            LogUtil.log("Unable to get subject for ImConversation '").add(id).add("'").flushAsError(e);
        }

        try {
            return ParticipantUtils.getFormattedList(context,
                    ConversationManager.getImGroupConversationParticipants(id));
        } catch (ImServiceException noImConversation) {
            // If the participants can't be read, a generic group chat label is shown.
            return context.getResources().getString(R.string.conversations_strings_joyn_group_chat);
        }
    }

    /**
     * Get notification tone and vibrator settings and playback selected settings
     *
     * @param context Context
     */
    public static void playNotificationSoundAndVibrate(final Context context) {
        final android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null if the channel has not been created, and the calls on channel below would
        // then throw.
        NotificationChannel channel =
                notificationManager.getNotificationChannel("conversation_messages_channel");

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Sound plays only in normal ringer mode. Vibration is allowed in normal and vibrate modes
        // when the channel asks for it.
        boolean playTone = (ringerMode == AudioManager.RINGER_MODE_NORMAL) ? true : false;
        boolean vibrate = (channel.shouldVibrate()
                && (ringerMode != AudioManager.RINGER_MODE_SILENT))? true : false;
        // Play tone if necessary.
        if (playTone) {
            Uri ringerUri = channel.getSound();

            // An unreadable channel sound falls back to the system default notification sound.
            // That default may itself be null.
            if (ringerUri == null || !soundFileAccessible(context, ringerUri.toString())) {
                ringerUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if (ringerUri != null) {
                final Ringtone ringtone = RingtoneManager.getRingtone(context, ringerUri);
                if (ringtone != null) {
                    ringtone.setAudioAttributes(
                            new android.media.AudioAttributes.Builder()
                                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                                    .build());
                    ringtone.play();
                }
            }
        }
        // Trigger vibration if necessary.
        if (vibrate) {
            final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                final String property = "config_defaultNotificationVibePattern";
                // The pattern comes from a platform resource that is looked up by name. 0 means
                // the resource is missing, so vibration is skipped.
                int id = Resources.getSystem().getIdentifier(property, "array", "android");
                if (id == 0) {
                    return;
                }

                final int[] arrayPattern = Resources.getSystem().getIntArray(id);
                if (arrayPattern == null) {
                    return;
                }

                // vibrate(long[], int) needs longs, so the int array is widened element by
                // element.
                final long[] longPattern = new long[arrayPattern.length];
                int i = 0;
                for (int pattern : arrayPattern) {
                    longPattern[i] = pattern;
                    i++;
                }
                // A repeat index of -1 plays the pattern once.
                vibrator.vibrate(longPattern, -1);
            }
        }
    }

    /**
     * Creates bubble metadata for active bubble conversation
     *
     * @param context android context
     * @param iconBitmap bubble icon
     * @param bubbleIntent pending intent for bubble
     * @return bubble metadata
     */
    public static NotificationCompat.BubbleMetadata getBubbleMetadata(Context context, Bitmap iconBitmap,
            PendingIntent bubbleIntent) {
        Bitmap bubbleIcon = iconBitmap;
        if (bubbleIcon == null) {
            LogUtil.i("BubbleMetadata iconBitmap is null");
            // Bubbles need an icon, so a generic avatar is used when no photo is given.
            bubbleIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person_avatar);
        }
        return new NotificationCompat.BubbleMetadata.Builder()
                .setDesiredHeight(context.getResources().getDimensionPixelSize(R.dimen.bubble_activity_desired_height))
                .setIcon(IconCompat.createWithAdaptiveBitmap(bubbleIcon))
                .setIntent(bubbleIntent)
                .setAutoExpandBubble(false)
                .build();
    }

    /**
     * Create a Person object needed to assign metadata for bubbles.
     *
     * @param name name of the contact
     * @param icon Bitmap of the contact
     * @return Person object
     */
    public static Person getPerson(String name, Bitmap icon) {
        return new Person.Builder()
                .setName(name)
                .setImportant(true)
                .setIcon(
                        (icon != null) ?
                                IconCompat.createWithAdaptiveBitmap(icon) :
                                null)
                .build();
    }

    /**
     * Checks if bubbles are allowed.
     * Checks if bubbles is enabled (notification_bubbles != 0).
     * Also check if the conversation channel permit bubbles.
     *
     * @return true if bubble is enabled, false otherwise
     */
    public static Boolean isBubblesAllowed(Context context, ConversationId id) {
        try {
            // A missing global setting counts as disabled.
            int bubblesEnabled = Settings.Global.getInt(context.getContentResolver(),
                    "notification_bubbles");
            if (bubblesEnabled == 0) {
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            LogUtil.w("Failed to get settings", e);
            return false;
        }

        final android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This asks for the conversation-specific channel, keyed by the conversation key, under
        // the parent messages channel.
        NotificationChannel channel = notificationManager.getNotificationChannel(
                "conversation_messages_channel", id.getKey());

        // Without a conversation channel there is no bubble. The app APIs are set up first if
        // they are not yet, before returning false.
        if (channel==null){
            if (ApiHolder.getApis() == null) {
                ConversationsApp conversationsApp = new ConversationsApp();
                conversationsApp.setBaseAppContext();
                ApiHolder.initApis(conversationsApp);
            }
            return false;
        }
        if (DEBUG) {
            LogUtil.v("Conversation canBubble " + channel.canBubble());
        }
        return channel.canBubble();
    }

    /**
     * Update notification category
     *
     * @param builder NotificationCompat.Builder
     */
    public static void updateNotificationCategory(NotificationCompat.Builder builder) {
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
    }
}
