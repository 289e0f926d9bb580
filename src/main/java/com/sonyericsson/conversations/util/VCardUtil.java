package com.sonyericsson.conversations.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.conversations.ui.SaveVCardActivity;
import com.velnenor.android.vcard.VCardEntry;
import com.velnenor.android.vcard.VCardEntryConstructor;
import com.velnenor.android.vcard.VCardEntryHandler;
import com.velnenor.android.vcard.VCardParser_V21;
import com.velnenor.android.vcard.exception.VCardException;
import com.velnenor.conversations.util.MediaUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A class responsible for parsing vCard files and
 * creating temporary vCard files from inputstream.
 */
public final class VCardUtil {

    /**
     * Defines an object which contains all the contact data for a single contact.
     */
    static final class ContactInfo {
        // Display name of the contact
        String mName = null;
        // A higher resolution photo of contact picture
        Bitmap mPhoto = null;

        /**
         * The constructor for this class copies over the contact info passed into it as arguments
         * @param name Display name of the contact
         * @param photo Photo of the contact
         */
        ContactInfo(String name, Bitmap photo) {
            mName = name;
            mPhoto = photo;
        }
    }

    /**
     * Create temp file from the given contact file.
     * @param context context for finding application's temp dir
     * @param vCardUri the vCard file URI
     * @return the temp .vcf file URI
     */
    public static Uri createVCardFileFromInputStream(Context context,
            Uri vCardUri) {
        InputStream input = null;
        OutputStream output = null;
        File file = null;
        try {
            input = context.getContentResolver().openInputStream(vCardUri);
            if (input != null) {
                int b;
                // The temp file lives in the image temp directory and is removed when the VM
                // exits; it is created only after the stream opened.
                file = File.createTempFile("vCard", ".vcf", MediaUtil.getImgTempDir(context));
                file.deleteOnExit();
                // The source URI is deleted before its content is copied, so the copy relies on
                // the stream already being open.
                MediaUtil.deleteFileUri(vCardUri);
                boolean eof = false;
                output = new FileOutputStream(file);
                // Copies one byte per read call until read returns -1; an IOException leaves a
                // partial file behind.
                while (!eof) {
                    b = input.read();
                    if (b == -1) {
                        eof = true;
                    } else {
                        output.write(b);
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            // The output stream is closed even when closing the input throws.
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                } finally {
                    if (null != output) {
                        try {
                            output.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // If the stream could not be opened or createTempFile failed, file is still null here.
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Gets vCard contact name. Note; this method does not load the full VCard. We only care about
     * the first "card".
     * @param context context for resolver
     * @param vCardUri the vCard file Uri
     * @return the contact name
     */
    public static String getVCardContactName(Context context, Uri vCardUri) {
        InputStream input = null;
        String displayName = null;
        try {
            // Only FileNotFoundException is caught; other failures from the resolver propagate to
            // the caller.
            input = context.getContentResolver().openInputStream(vCardUri);
            if (input != null) {
                ContactInfo info = getVCardContactNameFromInputStream(input);
                if (info != null) {
                    // Null when the card has no entries or parsing failed.
                    displayName = info.mName;
                }
            }
        } catch (FileNotFoundException e) {
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return displayName;
    }

    /**
     * Gets names of all the contacts contained in given inputstream to the vCard file.
     * Note: name is set to null if not found
     * @param input the InputStream
     * @return the {@link ContactInfo} object
     */
    private static ContactInfo getVCardContactNameFromInputStream(InputStream input) {
        VCardParser_V21 parser = new VCardParser_V21();
        VCardEntryConstructor constructor = new VCardEntryConstructor();
        EntryHolder holder = new EntryHolder();
        constructor.addEntryHandler(holder);
        ContactInfo contactInfo = null;
        try {
            parser.addInterpreter(constructor);
            // The whole stream is parsed, but only the first entry is used; parse errors leave the
            // result null.
            parser.parse(input);
            if (!holder.contacts.isEmpty()) {
                VCardEntry vcardEntry = holder.contacts.get(0);
                String displayName = vcardEntry.getDisplayName();
                // No photo is read here, so mPhoto is always null for this path.
                contactInfo = new ContactInfo(displayName, null);
            }
        } catch (VCardException e) {
        } catch (IOException ioe) {
        }
        return contactInfo;
    }

    /**
     * Gets all VCard contact details.
     * @param context context for resolver
     * @param vCardUri the vCard file Uri
     * @return the contact details
     */
    public static VCardEntry getAllVCardContactDetails(Context context, Uri vCardUri) {
        InputStream input = null;
        VCardEntry vcardEntry = null;
        // A null URI returns null without touching the resolver.
        if (vCardUri != null) {
            try {
                input = context.getContentResolver().openInputStream(vCardUri);
                if (input != null) {
                    VCardParser_V21 parser = new VCardParser_V21();
                    VCardEntryConstructor constructor = new VCardEntryConstructor();
                    EntryHolder holder = new EntryHolder();
                    constructor.addEntryHandler(holder);
                    parser.addInterpreter(constructor);
                    parser.parse(input);
                    if (!holder.contacts.isEmpty()) {
                        // Only the first entry is returned even when the file holds several cards.
                        vcardEntry = holder.contacts.get(0);
                    }
                }
            } catch (VCardException e) {
            } catch (IOException e) {
            } finally {
                if (null != input) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return vcardEntry;
    }

    /**
     * @param context the activity context
     * @param vCardUri the VCard URI
     */
    public static void saveContact(Context context, Uri vCardUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The type string is lowercased by normalization before the activity lookup.
            intent.setDataAndTypeAndNormalize(vCardUri, "text/x-vCard");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the in-app save screen when no app handles a vCard view intent.
            saveContactInternal(context, vCardUri);
        }
    }

    private static void saveContactInternal(Context context, Uri vCardUri) {
        if (vCardUri != null) {
            Intent intent = new Intent(context, SaveVCardActivity.class);
            intent.setData(vCardUri);
            context.startActivity(intent);
        }
    }

    /**
     * Check if a VCard file has more than 1 contacts in it
     * @param context context for resolver
     * @param vCardUri the vCard file Uri
     * @return boolean whether the file is multiple contacts
     */
    public static boolean isMultipleContactsVCard(Context context, Uri vCardUri) {
        // Defaults to true, so unreadable input or an IOException reports multiple contacts.
        boolean multipleContacts = true;
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(vCardUri);
            if (input != null) {
                // Only the first 10000 bytes are inspected; a second card beyond that is not seen
                // and gives false.
                int sizeToCheck = 10000;
                byte[] dataToCheck = new byte[sizeToCheck];
                int bytes = input.read(dataToCheck, 0, sizeToCheck);
                if (bytes == -1) {
                    return true;
                }
                // The whole buffer is decoded, including unused zero bytes past the read count.
                String contactData = new String(dataToCheck, StandardCharsets.UTF_8);
                if (!TextUtils.isEmpty(contactData)) {
                    int index = contactData.indexOf("BEGIN:VCARD");
                    if (index == -1) {
                        return true;
                    }
                    // 11 is the length of "BEGIN:VCARD", so the search starts after the first
                    // marker.
                    if (contactData.indexOf("BEGIN:VCARD", index + 11) == -1) {
                        multipleContacts = false;
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return multipleContacts;
    }

    /**
     * Check if a mime-type corresponds to a VCard
     * @param mimeType the mime-type
     * @return boolean indicating if the MIME-type corresponds to a VCard
     */
    public static boolean isVCardMimeType(String mimeType) {
        // Case-insensitive match of both vCard MIME spellings; null gives false.
        return "text/x-vCard".equalsIgnoreCase(mimeType) || "text/vcard".equalsIgnoreCase(mimeType);
    }

    /**
     * Collects every entry the parser builds, in the order they are created.
     */
    static final class EntryHolder implements VCardEntryHandler {
        public List<VCardEntry> contacts = new ArrayList<VCardEntry>();

        @Override
        public final void onEntryCreated(VCardEntry entry) {
            contacts.add(entry);
        }
    }
}
