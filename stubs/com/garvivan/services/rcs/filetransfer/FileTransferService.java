// Stand-in of the RCS service client API: the file transfer service. A transfer the client starts
// goes into the file transfer log of RcsLogProvider with the file's uri, name, size and type; as
// there is no network behind it, it counts as transferred while the service is registered and
// stays queued otherwise.
package com.garvivan.services.rcs.filetransfer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.garvivan.services.rcs.RcsGenericException;
import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsPermissionDeniedException;
import com.garvivan.services.rcs.RcsPersistentStorageException;
import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceControl;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceListener;
import com.garvivan.services.rcs.RcsServiceNotAvailableException;
import com.garvivan.services.rcs.chat.ChatLog;
import com.garvivan.services.rcs.contact.ContactId;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class FileTransferService extends RcsService {

    private final Set<OneToOneFileTransferListener> mOneToOneListeners =
            new CopyOnWriteArraySet<>();

    private final Set<GroupFileTransferListener> mGroupListeners = new CopyOnWriteArraySet<>();

    public FileTransferService(Context ctx, RcsServiceListener listener) {
        super(ctx, listener);
    }

    ContentResolver resolver() {
        return mCtx.getContentResolver();
    }

    FileTransfer.State sendState() throws RcsServiceNotAvailableException {
        return isServiceRegistered() ? FileTransfer.State.TRANSFERRED : FileTransfer.State.QUEUED;
    }

    /**
     * Tells the listeners of the chat a logged transfer belongs to of its state.
     */
    void notifyState(ContentValues row, FileTransfer.State state,
            FileTransfer.ReasonCode reasonCode) {
        String chatId = row.getAsString("chat_id");
        String transferId = row.getAsString("ft_id");
        if (chatId.equals(row.getAsString("contact"))) {
            for (OneToOneFileTransferListener listener : mOneToOneListeners) {
                listener.onStateChanged(new ContactId(chatId), transferId, state, reasonCode);
            }
        } else {
            for (GroupFileTransferListener listener : mGroupListeners) {
                listener.onStateChanged(chatId, transferId, state, reasonCode);
            }
        }
    }

    private FileTransfer transfer(String chatId, ContactId contact, Uri file)
            throws RcsServiceNotAvailableException, RcsPersistentStorageException {
        checkConnected();
        String name = file.getLastPathSegment();
        long size = 0;
        if ("file".equals(file.getScheme())) {
            size = new File(file.getPath()).length();
        } else {
            try (Cursor cursor = resolver().query(file, new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    size = cursor.getLong(1);
                }
            }
        }
        String mimeType = resolver().getType(file);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.toString()));
        }
        FileTransfer.State state = sendState();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("ft_id", UUID.randomUUID().toString());
        values.put("chat_id", chatId);
        values.put("contact", contact == null ? null : contact.toString());
        values.put("direction", Direction.OUTGOING.toInt());
        values.put("mime_type", mimeType);
        values.put("file", file.toString());
        values.put("filename", name);
        values.put("filesize", size);
        values.put("state", state.toInt());
        values.put("timestamp", now);
        values.put("timestamp_sent", now);
        RcsLogProvider.insert(resolver(), FileTransferLog.CONTENT_URI, values);
        notifyState(values, state, FileTransfer.ReasonCode.UNSPECIFIED);
        return new FileTransfer(this, values.getAsString("ft_id"));
    }

    public FileTransferServiceConfiguration getConfiguration()
            throws RcsServiceNotAvailableException {
        checkConnected();
        return new FileTransferServiceConfiguration(RcsServiceControl.getProvisioning(mCtx));
    }

    public FileTransfer getFileTransfer(String transferId) throws RcsServiceNotAvailableException {
        checkConnected();
        return new FileTransfer(this, transferId);
    }

    public FileTransfer transferFile(ContactId contact, Uri file)
            throws RcsServiceNotAvailableException, RcsPermissionDeniedException,
            RcsPersistentStorageException, RcsGenericException {
        return transfer(contact.toString(), contact, file);
    }

    public FileTransfer transferFileToGroupChat(String chatId, Uri file)
            throws RcsServiceNotAvailableException, RcsPermissionDeniedException,
            RcsPersistentStorageException, RcsGenericException {
        return transfer(chatId, null, file);
    }

    public void markFileTransferAsRead(String transferId)
            throws RcsServiceNotAvailableException, RcsPersistentStorageException,
            RcsGenericException {
        checkConnected();
        ContentValues values = new ContentValues();
        values.put("read_status", ReadStatus.READ.toInt());
        RcsLogProvider.update(resolver(),
                Uri.withAppendedPath(FileTransferLog.CONTENT_URI, transferId), values, null);
    }

    public boolean isAllowedToTransferFile(ContactId contact) throws RcsServiceException {
        List<ContentValues> rows = RcsLogProvider.rows(resolver(), RcsLogProvider.uri("contact"),
                "contact=?", contact.toString());
        return isServiceRegistered() && !rows.isEmpty()
                && rows.get(0).getAsInteger("file_transfer") == 1;
    }

    public boolean isAllowedToTransferFileToGroupChat(String chatId) throws RcsServiceException {
        List<ContentValues> rows = RcsLogProvider.rows(resolver(),
                ChatLog.GroupChat.CONTENT_URI, "chat_id=?", chatId);
        return isServiceRegistered() && !rows.isEmpty() && rows.get(0).getAsInteger("state")
                == com.garvivan.services.rcs.chat.GroupChat.State.STARTED.toInt();
    }

    public void deleteFileTransfer(String transferId)
            throws RcsServiceNotAvailableException, RcsPersistentStorageException,
            RcsGenericException {
        checkConnected();
        Uri uri = Uri.withAppendedPath(FileTransferLog.CONTENT_URI, transferId);
        ContentValues row = RcsLogProvider.row(resolver(), uri);
        RcsLogProvider.delete(resolver(), uri, null);
        String chatId = row.getAsString("chat_id");
        Set<String> transferIds = Collections.singleton(transferId);
        if (chatId.equals(row.getAsString("contact"))) {
            for (OneToOneFileTransferListener listener : mOneToOneListeners) {
                listener.onDeleted(new ContactId(chatId), transferIds);
            }
        } else {
            for (GroupFileTransferListener listener : mGroupListeners) {
                listener.onDeleted(chatId, transferIds);
            }
        }
    }

    public void clearFileTransferDeliveryExpiration(Set<String> transferIds)
            throws RcsServiceNotAvailableException, RcsPersistentStorageException,
            RcsGenericException {
        checkConnected();
        ContentValues values = new ContentValues();
        values.put("expired_delivery", 0);
        for (String transferId : transferIds) {
            RcsLogProvider.update(resolver(),
                    Uri.withAppendedPath(FileTransferLog.CONTENT_URI, transferId), values, null);
        }
    }

    public void addEventListener(OneToOneFileTransferListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mOneToOneListeners.add(listener);
    }

    public void addEventListener(GroupFileTransferListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mGroupListeners.add(listener);
    }

    public void removeEventListener(OneToOneFileTransferListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mOneToOneListeners.remove(listener);
    }

    public void removeEventListener(GroupFileTransferListener listener)
            throws RcsServiceNotAvailableException {
        checkConnected();
        mGroupListeners.remove(listener);
    }
}
