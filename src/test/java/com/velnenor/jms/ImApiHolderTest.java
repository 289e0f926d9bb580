/*
 * Exercises the RCS layer reached through ImApiHolder against RcsLogProvider and a running RCS
 * service. setUp registers the provider, seeds one contact row and the own number in provisioning,
 * then creates the holder and waits for IMS_CONNECTED, so every test starts connected. Tests send
 * through the conversation API and read back through message-storage cursors, or register
 * listeners and wait for events. Some events are driven by hand, by firing a listener or by
 * running RcsIntentService with the intent the app started. Results that arrive later are polled
 * with await, which idles the main looper between checks.
 */
package com.velnenor.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceControl;
import com.garvivan.services.rcs.chat.ChatLog;
import com.garvivan.services.rcs.contact.ContactId;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.conversation.ImComposeEventListener;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.conversation.ImConversationReceptionEventListener;
import com.velnenor.jms.conversation.RcsEventHandler;
import com.velnenor.jms.environment.ImEnvironmentApi.ConnectionStatus;
import com.velnenor.jms.intent.RcsIntentService;
import com.velnenor.jms.message.ImChatMessage;
import com.velnenor.jms.message.ImChatMessageEventListener;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImGeolocMessage;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImTextMessage;
import com.velnenor.jms.message.ImUndeliveredMessageEventListener;
import com.velnenor.jms.message.ImUserMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The RCS layer as the app starts it, on a device whose RCS service runs (the stand-in in stubs/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "mcc240")
public class ImApiHolderTest {

    /**
     * This is the contact seeded in setUp; a one-to-one conversation with it uses this number as
     * its chat_id too.
     */
    private static final String CONTACT = "+46701234567";

    private Application mApp;
    private ImApiHolder mHolder;

    /**
     * Polls for up to five seconds, idling the main looper and sleeping 10 ms between checks so
     * posted work and other threads can progress. A condition that is already true returns at
     * once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Set before the holder is created, so it is already in place when init runs.
        ShadowSystemProperties.override("ro.somc.rcs_tapi", "true");
        // Registers the provider under its authority so resolver calls, including the insert
        // below, reach it.
        Robolectric.setupContentProvider(RcsLogProvider.class, RcsLogProvider.AUTHORITY);
        // Anna, with file transfer set, is what the display-name and capability tests later expect
        // to see.
        ContentValues contact = new ContentValues();
        contact.put("contact", CONTACT);
        contact.put("display_name", "Anna");
        contact.put("file_transfer", 1);
        mApp.getContentResolver().insert(RcsLogProvider.uri("contact"), contact);
        // commit writes synchronously, so the own number that isMe relies on is stored before
        // init.
        RcsServiceControl.getProvisioning(mApp).edit()
                .putString("my_contact_id", "+46700000000").commit();

        mHolder = new ImApiHolder() { }.init(mApp);
        // Every test is held here until the connection is up; after five seconds setUp fails
        // instead.
        await(() -> mHolder.getImEnvironmentApi().getConnectionStatus()
                == ConnectionStatus.IMS_CONNECTED);
    }

    /**
     * Builds a fresh id on each call, and the tests compare ids with equals, so two ids for the
     * same contact must be equal.
     */
    private ImOne2OneConversationId conversation() {
        return mHolder.getImConversationApi().asOne2OneConversationId(
                mHolder.getImContactApi().asContactId(CONTACT));
    }

    @Test
    public void sentChatMessageComesBackFromMessageStorage() throws Exception {
        List<ImChatMessage.Status> updates = new ArrayList<>();
        ImChatMessageEventListener listener = (id, msgId, status) -> updates.add(status);
        ImMessageStorageApi storage = mHolder.getImMessageStorageApi();
        // Registered before sending so the SENT update cannot be missed.
        storage.registerMessageEventListener(listener);

        mHolder.getImConversationApi().sendMessage(conversation(), "Hello");

        // The stored row already reads SENT right after sendMessage, while the listener's SENT
        // update is awaited because it may arrive later.
        Cursor cursor = storage.getMessages(conversation());
        assertTrue(cursor.moveToFirst());
        ImTextMessage message = storage.asTextMessage(cursor);
        assertEquals("Hello", message.mText);
        assertEquals(ImUserMessage.Direction.OUTGOING, message.getDirection());
        assertEquals(ImChatMessage.Status.SENT, storage.asTextMessageStatus(cursor));
        cursor.close();
        await(() -> updates.contains(ImChatMessage.Status.SENT));
    }

    @Test
    public void expiredDeliveryReachesUndeliveredMessageListeners() throws Exception {
        List<ImOne2OneConversationId> detected = new ArrayList<>();
        ImMessageStorageApi storage = mHolder.getImMessageStorageApi();
        storage.registerMessageEventListener(
                (ImUndeliveredMessageEventListener) detected::add);
        ImConversationApi conversations = mHolder.getImConversationApi();
        conversations.sendMessage(conversation(), "Hello");

        // Forcing the timer marks the message as expired at once and also produces a broadcast.
        conversations.expireDeliveryTimeoutTimer(conversation());

        assertTrue(storage.hasUserMessagesWithExpiredDelivery(conversation()));
        // Takes the first broadcast the app sent during the test and hands it to the
        // intent-service API, whose processing informs the undelivered-message listener.
        Intent expired = shadowOf(mApp).getBroadcastIntents().get(0);
        ImApiHolder.getRcsIntentServiceApi().pushRcsIntentForProcessing(expired);
        await(() -> detected.contains(conversation()));
    }

    @Test
    public void composingContactOfOneToOneChatIsTheConversation() throws Exception {
        List<ImContactId> composing = new ArrayList<>();
        mHolder.getImConversationApi().registerConversationEventListener(
                (ImComposeEventListener) (id, contact, status) -> {
                    // Only IS_TYPING events are kept, so a stop-typing event would not count.
                    if (status == ImComposeEventListener.ImComposingStatus.IS_TYPING) {
                        composing.add(contact);
                    }
                });

        ((RcsEventHandler) ImApiHolder.getRcsIntentServiceApi()).mRcsOne2OneChatEventListener
                .onComposingEvent(new ContactId(CONTACT), true);

        // contains calls conversation().equals(contact), so this passes only if the one-to-one
        // conversation id equals the contact id the event carried.
        await(() -> composing.contains(conversation()));
    }

    @Test
    public void firstConnectionCachesDisplayNamesOfRcsContacts() throws Exception {
        ImContactId contact = mHolder.getImContactApi().asContactId(CONTACT);
        // The name comes from the seeded row, and it is awaited because the cache may fill after
        // setUp returns.
        await(() -> "Anna".equals(mHolder.getImContactApi().getDisplayName(contact)));
    }

    @Test
    public void capabilitiesReachPermissionListenersOnceConnected() throws Exception {
        List<ImContactId> changed = new ArrayList<>();
        mHolder.getImPermissionApi().registerContactPermissionChangeListener(changed::add);
        ImContactId contact = mHolder.getImContactApi().asContactId(CONTACT);

        mHolder.getImPermissionApi().tryToRequestUpdatedPermissions(contact);

        // The permission change reaches the listener later, so it is awaited rather than checked
        // at once.
        await(() -> changed.contains(contact));
    }

    @Test
    public void ownNumberFromProvisioningIsMe() {
        // No await is needed, since the provisioned number is already known once setUp returns.
        assertTrue(mHolder.getImContactApi().isMe(
                mHolder.getImContactApi().asContactId("+46700000000")));
        assertFalse(mHolder.getImContactApi().isMe(
                mHolder.getImContactApi().asContactId(CONTACT)));
    }

    @Test
    public void sentFileComesBackAsFileMessageFromMessageStorage() throws Exception {
        // A three-byte file, so the stored size can be checked exactly.
        File file = new File(mApp.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        ImMessageStorageApi storage = mHolder.getImMessageStorageApi();

        mHolder.getImConversationApi().sendMessage(conversation(), Uri.fromFile(file));

        // File messages are read through getFileMessages; the type, name, size and direction are
        // all taken from the stored row.
        Cursor cursor = storage.getFileMessages(conversation());
        assertTrue(cursor.moveToFirst());
        assertEquals(ImMessageStorageApi.ImMessageType.FILE_MESSAGE,
                storage.asMessageType(cursor));
        ImFileMessage message = storage.asFileMessage(cursor);
        assertEquals("photo.jpg", message.mFileName);
        assertEquals(3, message.mFileSize);
        assertEquals(ImUserMessage.Direction.OUTGOING, message.getDirection());
        cursor.close();
    }

    @Test
    public void messageOfStartedGroupChatComesBackWithTheGroupConversation() throws Exception {
        ImContactApi contacts = mHolder.getImContactApi();
        Set<ImContactId> invitees = new HashSet<>(Arrays.asList(
                contacts.asContactId(CONTACT), contacts.asContactId("+46709876543")));
        ImConversationApi conversations = mHolder.getImConversationApi();

        // The own number is not among the invitees, and the participant keys checked below must
        // equal the invitees exactly.
        ImGroupConversationId group = conversations.startGroupConversation(invitees, "Lunch");
        conversations.sendMessage(group, "Noon?");

        ImMessageStorageApi storage = mHolder.getImMessageStorageApi();
        Cursor cursor = storage.getMessages(group);
        assertTrue(cursor.moveToLast());
        assertEquals("Noon?", storage.asTextMessage(cursor).mText);
        // The conversation id read back from the row must equal the id that startGroupConversation
        // returned.
        assertEquals(group, storage.asConversationId(cursor));
        cursor.close();
        assertEquals(invitees, conversations.getParticipants(group).keySet());
    }

    @Test
    public void incomingChatMessageBroadcastReachesReceptionListeners() throws Exception {
        List<ImTextMessage> received = new ArrayList<>();
        mHolder.getImConversationApi().registerConversationEventListener(
                new ImConversationReceptionEventListener() {
                    @Override
                    public void onTextMessageReceived(ImConversationId id, ImTextMessage message) {
                        // Only messages of the seeded contact's conversation are kept.
                        if (id.equals(conversation())) {
                            received.add(message);
                        }
                    }

                    @Override
                    public void onGeolocMessageReceived(ImConversationId id,
                            ImGeolocMessage message) {
                    }

                    @Override
                    public void onFileMessageInvitationReceived(ImConversationId id,
                            ImInvitationStatus status, ImFileMessage message) {
                    }

                    @Override
                    public void onGroupConversationInvitationReceived(ImGroupConversationId id,
                            ImInvitationStatus status, ImTextMessage message) {
                    }
                });
        // The service logs the message it received, then tells its clients.
        ContentValues message = new ContentValues();
        // This must match the messageId extra of the broadcast below, so that the broadcast refers
        // to this row.
        message.put("msg_id", "in-1");
        // A one-to-one chat uses the contact number as its chat id.
        message.put("chat_id", CONTACT);
        message.put("contact", CONTACT);
        message.put("direction", RcsService.Direction.INCOMING.toInt());
        message.put("mime_type", "text/plain");
        message.put("content", "Hi there");
        // Enum values are stored through toInt because the columns hold integers.
        message.put("status", ChatLog.Message.Content.Status.RECEIVED.toInt());
        message.put("timestamp", 1000L);
        message.put("timestamp_sent", 900L);
        mApp.getContentResolver().insert(ChatLog.Message.CONTENT_URI, message);

        mApp.sendBroadcast(new Intent(
                "com.garvivan.services.rcs.chat.action.NEW_ONE_TO_ONE_CHAT_MESSAGE")
                .putExtra("messageId", "in-1").putExtra("mimeType", "text/plain"));
        // Idling delivers the broadcast; the receiver only starts RcsIntentService, which is run
        // here by hand with the intent it was given.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(RcsIntentService.class, started).create().startCommand(0, 1);

        await(() -> !received.isEmpty());
        // Text and direction come from the logged row, so the listener got the stored message, not
        // just the broadcast.
        assertEquals("Hi there", received.get(0).mText);
        assertEquals(ImUserMessage.Direction.INCOMING, received.get(0).getDirection());
    }
}
