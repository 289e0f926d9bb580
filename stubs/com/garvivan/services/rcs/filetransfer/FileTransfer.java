// Stand-in of the RCS service client API: a file transfer as the file transfer log holds it (see
// FileTransferService).
package com.garvivan.services.rcs.filetransfer;

import android.content.ContentValues;
import android.net.Uri;

import com.garvivan.services.rcs.RcsGenericException;
import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsPermissionDeniedException;
import com.garvivan.services.rcs.RcsPersistentStorageException;
import com.garvivan.services.rcs.RcsServiceNotAvailableException;
import com.garvivan.services.rcs.contact.ContactId;

public class FileTransfer {

    public enum State {
        INVITED, INITIATING, STARTED, TRANSFERRED, ABORTED, FAILED, PAUSED, REJECTED, ACCEPTING,
        DELIVERED, DISPLAYED, QUEUED;

        public int toInt() {
            return ordinal();
        }
    }

    public enum ReasonCode {
        UNSPECIFIED, ABORTED_BY_USER, ABORTED_BY_REMOTE, ABORTED_BY_SYSTEM,
        REJECTED_BY_SECONDARY_DEVICE, REJECTED_BY_TIMEOUT, REJECTED_SPAM, REJECTED_LOW_SPACE,
        REJECTED_MAX_SIZE, REJECTED_MAX_FILE_TRANSFERS, REJECTED_BY_USER, REJECTED_BY_REMOTE,
        REJECTED_MEDIA_FAILED, REJECTED_BY_SYSTEM, PAUSED_BY_SYSTEM, PAUSED_BY_USER,
        FAILED_INITIATION, FAILED_DATA_TRANSFER, FAILED_SAVING, FAILED_DELIVERY, FAILED_DISPLAY,
        FAILED_NOT_ALLOWED_TO_SEND;

        public int toInt() {
            return ordinal();
        }
    }

    private final FileTransferService mService;

    private final String mTransferId;

    FileTransfer(FileTransferService service, String transferId) {
        mService = service;
        mTransferId = transferId;
    }

    private Uri uri() {
        return Uri.withAppendedPath(FileTransferLog.CONTENT_URI, mTransferId);
    }

    private ContentValues row() throws RcsPersistentStorageException {
        return RcsLogProvider.row(mService.resolver(), uri());
    }

    private void setState(State state, ReasonCode reasonCode)
            throws RcsPersistentStorageException {
        ContentValues values = new ContentValues();
        values.put("state", state.toInt());
        values.put("reason_code", reasonCode.toInt());
        RcsLogProvider.update(mService.resolver(), uri(), values, null);
        mService.notifyState(row(), state, reasonCode);
    }

    public ContactId getRemoteContact() throws RcsPersistentStorageException {
        String contact = row().getAsString("contact");
        return contact == null ? null : new ContactId(contact);
    }

    public String getChatId() throws RcsPersistentStorageException {
        return row().getAsString("chat_id");
    }

    public State getState() throws RcsPersistentStorageException, RcsGenericException {
        return State.values()[row().getAsInteger("state")];
    }

    public ReasonCode getReasonCode() throws RcsPersistentStorageException {
        return ReasonCode.values()[row().getAsInteger("reason_code")];
    }

    public String getMimeType() throws RcsPersistentStorageException {
        return row().getAsString("mime_type");
    }

    public Uri getFile() throws RcsPersistentStorageException {
        return Uri.parse(row().getAsString("file"));
    }

    public String getFileName() throws RcsPersistentStorageException {
        return row().getAsString("filename");
    }

    public long getFileSize() throws RcsPersistentStorageException {
        return row().getAsLong("filesize");
    }

    public long getTimestamp() throws RcsPersistentStorageException {
        return row().getAsLong("timestamp");
    }

    public long getTimestampSent() throws RcsPersistentStorageException {
        return row().getAsLong("timestamp_sent");
    }

    public Uri getFileIcon() throws RcsPersistentStorageException {
        String icon = row().getAsString("fileicon");
        return icon == null ? null : Uri.parse(icon);
    }

    /**
     * Accepting starts the download; the stand-in has no network to download from.
     */
    public void acceptInvitation() throws RcsServiceNotAvailableException,
            RcsPermissionDeniedException, RcsPersistentStorageException, RcsGenericException {
        setState(State.ACCEPTING, ReasonCode.UNSPECIFIED);
    }

    public void rejectInvitation() throws RcsServiceNotAvailableException,
            RcsPermissionDeniedException, RcsPersistentStorageException, RcsGenericException {
        setState(State.REJECTED, ReasonCode.REJECTED_BY_USER);
    }

    public void abortTransfer() throws RcsServiceNotAvailableException,
            RcsPermissionDeniedException, RcsPersistentStorageException, RcsGenericException {
        setState(State.ABORTED, ReasonCode.ABORTED_BY_USER);
    }

    public void resendTransfer() throws RcsServiceNotAvailableException,
            RcsPermissionDeniedException, RcsPersistentStorageException, RcsGenericException {
        setState(mService.sendState(), ReasonCode.UNSPECIFIED);
    }
}
