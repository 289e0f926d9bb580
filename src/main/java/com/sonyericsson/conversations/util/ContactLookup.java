/*
 * Caches contact and owner-profile lookups keyed by phone number or email address, filling them
 * from the Android contacts provider. init stores the ContentResolver and picks the lookup URI,
 * then queues a bulk preload and a blocked-number refresh on one single-thread executor, so the
 * two run in that order. getPerson answers from the profile cache, then the person LRU cache, and
 * only then queries the provider, caching even misses. The update task compares raw-contact
 * version snapshots to detect edits, clears and reloads the person cache when anything changed,
 * and notifies listeners. Profile data is reloaded lazily whenever mNeedToRequeryProfileData is
 * set.
 */
package com.sonyericsson.conversations.util;

import static android.provider.BlockedNumberContract.canCurrentUserBlockNumbers;
import static com.velnenor.conversations.debug.LogUtil.DEBUG_LOG;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.BlockedNumberContract;
import android.provider.BlockedNumberContract.BlockedNumbers;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.jobs.ContactLookupJobService;
import com.sonyericsson.conversations.jobs.ConversationShortcutsJobService;
import com.sonyericsson.conversations.model.Participant;
import com.velnenor.conversations.debug.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Singleton used to do the heavy contact lookups and to cache their results.
 */
public final class ContactLookup {
    /**
     * Assigned only in init; every query below goes through it, so init must run before any lookup
     * or task.
     */
    private transient ContentResolver mContentResolver;

    // The cache of profiles (ie. owner contact) that can be refreshed async
    private LruCache<String, ContactMatch> mProfileMap;
    // The cache of contacts that can be refreshed async
    LruCache<String, ContactMatch> mPersonMap;
    /**
     * Filter URI chosen once in init and used by queryForPerson for phone lookups; it stays null
     * until init runs.
     */
    private Uri mLookupUri;

    /**
     * Last snapshot of raw-contact versions keyed by contact id (cast to int); the update task
     * diffs the next snapshot against it.
     */
    SparseArray<ContactVersion> mContactsVersions;
    /**
     * Profile last-updated timestamp, or -1 when it could not be read; returned as the version
     * string for the self participant.
     */
    long mProfileLastUpdated;

    /**
     * A single thread, so tasks submitted with executeOnExecutor run one after another in
     * submission order.
     */
    public Executor mContactInformationExecutor;
    /**
     * Copy-on-write, so listeners can be added or removed while onPostExecute iterates; adding the
     * same listener twice keeps one entry.
     */
    Set<ContactLookupListener> mListeners;

    /**
     * Lookup key of the owner profile; null until queryForProfile finds a profile row, and reset
     * to null whenever profile data is marked stale.
     */
    String mProfileLookupKey = null;
    /**
     * Starts true so the first profile access runs queryForProfile.
     */
    boolean mNeedToRequeryProfileData = true;

    /**
     * LruCache counts entries here, so the caches hold at most 32 profile and 4000 person matches
     * before evicting the least recently used.
     */
    public ContactLookup() {
        mProfileMap = new LruCache<String, ContactMatch>(32);
        mPersonMap = new LruCache<String, ContactMatch>(4000);
        mContactsVersions = new SparseArray<>();
        mContactInformationExecutor = Executors.newSingleThreadExecutor();
        mListeners = new CopyOnWriteArraySet<>();
    }

    /**
     * The holder class is initialized on first access, which creates the single instance lazily.
     */
    public static synchronized ContactLookup getInstance() {
        return ContactLookupHolder.INSTANCE;
    }

    /** Always this instance's init method should be called from the UI thread */
    public synchronized void init(final Context context) {
        // Stored before anything is queued, because the tasks below read mContentResolver on the
        // executor thread.
        mContentResolver = context.getContentResolver();
        ContactLookupJobService.scheduleJob(context, 5);
        ContactLookupJobService.scheduleJob(context, 11);
        PackageManager pm = context.getPackageManager();
        // The enterprise filter URI is used only when the device supports managed users; otherwise
        // the plain PhoneLookup filter URI.
        mLookupUri = pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)
                ? PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI : PhoneLookup.CONTENT_FILTER_URI;
        // Queued before the blocked-number task; the single-thread executor finishes this preload
        // and the version snapshot first.
        new LoadContactInformationTask().executeOnExecutor(mContactInformationExecutor);
        executeBlockedNumberLookupTask(null);
    }

    /**
     * Only cancels the scheduled job; cached matches, versions and listeners stay as they are.
     */
    public synchronized void cleanup(Context context) {
        ContactLookupJobService.cancelJob(context);
    }

    /**
     * Returns the profile timestamp for the self participant, otherwise the stored raw-contact
     * version for the contact id, e.g. contact 42 stored at version 7 gives "7", and an unknown id
     * gives "-1".
     */
    public final String getVersionString(Participant participant) {
        if (participant == Participant.MYSELF_PARTICIPANT) {
            return String.valueOf(mProfileLastUpdated);
        }
        final long id = participant.getContactId();
        final ContactVersion contactVersion = mContactsVersions.get((int) id);
        if (contactVersion == null) {
            return String.valueOf(-1);
        }
        return String.valueOf(contactVersion.mVersion);
    }

    /**
     * One row of the version snapshot: a contact id and the raw contact's version number.
     */
    static final class ContactVersion {
        int mId;
        int mVersion;
    }

    /**
     * Builds a contact-id-to-version map from all raw contacts. Rows come in descending _ID order
     * and put overwrites, so a contact with raw contacts _ID 12 (version 8) and _ID 10 (version 3)
     * ends with version 3. A null cursor or any exception yields an empty or partial map rather
     * than an error.
     */
    final SparseArray<ContactVersion> getContactVersions() {
        final SparseArray<ContactVersion> result = new SparseArray<>();
        try (final Cursor cursor = mContentResolver.query(
                RawContacts.CONTENT_URI,
                new String[] { Data.CONTACT_ID, RawContacts.VERSION },
                null,
                null,
                BaseColumns._ID + " DESC")) {
            if (cursor == null) {
                if (DEBUG_LOG) {
                    LogUtil.d("Error while querying for contact versions, returned cursor null");
                }
            } else {
                ContactVersion contactVersion;
                while (cursor.moveToNext()) {
                    contactVersion = new ContactVersion();
                    contactVersion.mId = cursor.getInt(cursor.getColumnIndex(Data.CONTACT_ID));
                    contactVersion.mVersion = cursor.getInt(cursor.getColumnIndex(RawContacts.VERSION));
                    result.put(contactVersion.mId, contactVersion);
                }
            }
        } catch (Exception e) {
            if (DEBUG_LOG) {
                LogUtil.e("Error while querying for contact versions", e);
            }
        }
        return result;
    }

    /**
     * Reads the profile's last-updated timestamp from the first profile row; returns -1 on a null
     * cursor, no profile row, or an exception.
     */
    final long getProfileLastUpdatedTimeStamp() {
        long result = -1;
        try (final Cursor cursor = mContentResolver.query(
                Profile.CONTENT_URI,
                new String[] { Profile.CONTACT_LAST_UPDATED_TIMESTAMP },
                null,
                null,
                null)) {
            if (cursor == null) {
                return result;
            }
            if (cursor.moveToFirst()) {
                result = cursor.getLong(cursor.getColumnIndex(Profile.CONTACT_LAST_UPDATED_TIMESTAMP));
            }
        } catch (Exception e) {
            if (DEBUG_LOG) {
                LogUtil.e("Error while querying for profile version", e);
            }
        }
        return result;
    }

    /**
     * Diffs two version snapshots without changing them, working on clones. A deleted contact
     * contributes its old entry, a changed version its current entry. Every old key is removed
     * from the current copy, so what remains are new contacts. Example: old {1:v2, 2:v5}, current
     * {1:v2, 2:v6, 3:v1} gives [2:v6], and contact 3 is ignored because something else already
     * changed.
     */
    final List<ContactVersion> resolveUpdatedContact(final SparseArray<ContactVersion> oldVersions,
            final SparseArray<ContactVersion> currentVersions) {
        final SparseArray<ContactVersion> oldVersionsCopy = oldVersions.clone();
        final SparseArray<ContactVersion> currentVersionCopy = currentVersions.clone();
        final List<ContactVersion> changedVersions = new ArrayList<>();
        int key;
        ContactVersion oldVersion;
        ContactVersion currentVersion;
        // Collect the deleted and the modified contacts
        for (int index = 0; index < oldVersionsCopy.size(); index ++) {
            key = oldVersionsCopy.keyAt(index);
            oldVersion = oldVersionsCopy.get(key);
            // A key present in old but missing from current means the contact was deleted.
            currentVersion = currentVersionCopy.get(key);
            // Add all the contacts in the old version, but not in the current version.
            // These are the deleted contacts
            if (currentVersion == null) {
                changedVersions.add(oldVersion);
            } else if (oldVersion != null && currentVersion.mVersion != oldVersion.mVersion) {
                changedVersions.add(currentVersion);
            }
            // Remove all the ids that are already present in the version
            // at the end these are new additions
            currentVersionCopy.remove(key);
        }
        // If only new contacts were added, pick the first one
        if (currentVersionCopy.size() != 0 && changedVersions.isEmpty()) {
            // Additions are reported only when nothing was deleted or edited, and only one:
            // valueAt(0) is the smallest remaining contact id because SparseArray keeps keys
            // sorted.
            currentVersion = currentVersionCopy.valueAt(0);
            changedVersions.add(currentVersion);
            String address = "";
            final int id = currentVersion.mId;
            // Reads the first phone number of the added contact so it can be passed to getPerson
            // below.
            try (final Cursor cursor = mContentResolver.query(Phone.CONTENT_URI,
                    new String[] { Phone.NUMBER }, Phone.CONTACT_ID + " = ? ",
                    new String[] { String.valueOf(id) },
                    null)) {
                if (cursor == null) {
                    if (DEBUG_LOG) {
                        LogUtil.e("Error while querying for phone");
                    }
                    // A null cursor returns the list at once, skipping the getPerson call.
                    return changedVersions;
                } else if (cursor.moveToFirst()) {
                    address = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                }
            } catch (Exception e) {
                if (DEBUG_LOG) {
                    LogUtil.e("Error while querying for phone", e);
                }
            }
            // If no phone row was found the address stays empty, and getPerson then returns null
            // without querying or caching.
            getPerson(false, address);
        }
        return changedVersions;
    }

    /**
     * Runs on the same single-thread executor as the contact tasks; the callback, if any, runs
     * after listeners are notified.
     */
    public final void executeBlockedNumberLookupTask(ContactLookupJobService.JobFinishedCallback callback) {
        new BlockedNumberLookupTask(callback).executeOnExecutor(mContactInformationExecutor);
    }

    /**
     * Listeners are called on the main thread from the onPostExecute of the update and
     * blocked-number tasks.
     */
    public final void addContactLookupListener(ContactLookupListener listener) {
        mListeners.add(listener);
    }

    public final void removeContactLookupListener(ContactLookupListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Get the contact match corresponding to the default profile (ie. me).
     */
    public final ContactMatch getDefaultProfile() {
        // Refreshes first so mProfileLookupKey is current before it is used; the second refresh
        // inside getProfile does nothing because the flag is then false.
        refreshProfilesIfNeeded();
        return getProfile(mProfileLookupKey);
    }

    /**
     * Get the contact match corresponding to the profile matching the specified parameter,
     * or null if no matching profile was found.
     */
    final ContactMatch getProfile(final String recipientKey) {
        refreshProfilesIfNeeded();
        // With no profile found, mProfileLookupKey is null, so getDefaultProfile returns null
        // here.
        if (!TextUtils.isEmpty(recipientKey)) {
            return mProfileMap.get(recipientKey);
        }
        return null;
    }

    /**
     * Get the contact match corresponding to the person matching the specified parameter,
     * or null if the address is empty.
     */
    public final ContactMatch getPerson(final boolean isEmailAddress, final String address) {
        // Empty or null addresses are neither queried nor cached.
        if (TextUtils.isEmpty(address)) {
            if (DEBUG_LOG) {
                LogUtil.e("Address is null or empty");
            }
            return null;
        }

        // check if the address pointing to the owner, if so return owner
        if (address.equals(mProfileLookupKey)) {
            final ContactMatch profile = getProfile(address);
            if (profile != null) {
                return profile;
            }
        }

        // Search in person map
        ContactMatch deliverResult = mPersonMap.get(address);
        // On a miss the provider is queried and the result is cached even when no contact matched
        // (contactId -1), so later lookups of that address skip the provider until the entry is
        // evicted.
        if (deliverResult == null) {
            deliverResult = queryForPerson(isEmailAddress, address);
            mPersonMap.put(address, deliverResult);
        }
        return deliverResult;
    }

    private void refreshProfilesIfNeeded() {
        if (mNeedToRequeryProfileData) {
            queryForProfile();
        }
    }

    /**
     * Rebuilds the profile cache from three queries: the profile row, then its phone rows, then
     * its email rows. The flag is cleared and the cache emptied first, so a failed query leaves no
     * profile until something marks the data stale again.
     */
    private void queryForProfile() {
        mProfileMap.evictAll();
        mNeedToRequeryProfileData = false;
        mProfileLookupKey = null;

        long contactId = -1;
        String displayName = null;
        String photoId = null;

        Uri profileUri = null;
        try (Cursor cursor = mContentResolver.query(
                Profile.CONTENT_URI,
                new String[] {
                        BaseColumns._ID,
                        Profile.DISPLAY_NAME,
                        Data.PHOTO_ID,
                        Profile.LOOKUP_KEY
                }, null, null, null)) {
            // Only the first profile row is used; it is cached under its lookup key.
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
                displayName = cursor.getString(1);
                photoId = cursor.getString(2);
                final String lookupKey = cursor.getString(3);
                final ContactMatch profile = new ContactMatch(contactId, displayName, lookupKey, photoId,
                        true);
                mProfileMap.put(lookupKey, profile);
                mProfileLookupKey = lookupKey;
                // The lookup URI is needed to build the entities path for the phone and email
                // queries below.
                profileUri = Contacts.getLookupUri(contactId, lookupKey);
            }
        } catch (Exception e) {
            LogUtil.e("Error while querying profile contact basic data");
        }

        // Without a profile row there are no phone or email entries to load.
        if (contactId == -1 || profileUri == null) {
            return;
        }

        // Entity rows filtered to the phone MIME type; each number is cleaned by
        // removeRedundantChars and used as a key, and a later row with the same cleaned number
        // overwrites the earlier one.
        try (Cursor cursor = mContentResolver.query(
                Uri.withAppendedPath(profileUri, "entities"),
                new String[]{ CommonDataKinds.Phone.NUMBER },
                CommonDataKinds.Phone.MIMETYPE + "=?",
                new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                CommonDataKinds.Phone.RAW_CONTACT_ID)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String address = TextUtil.removeRedundantChars(cursor.getString(0));
                    final ContactMatch phoneMatch = new ContactMatch(contactId, displayName, address, photoId,
                            true);
                    mProfileMap.put(address, phoneMatch);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.e("Error while querying profile contact phone data");
        }
        // Same walk for email rows; emails are stored as returned, without cleaning.
        try (Cursor cursor = mContentResolver.query(
                Uri.withAppendedPath(profileUri, "entities"),
                new String[]{ CommonDataKinds.Email.DATA1 },
                CommonDataKinds.Email.MIMETYPE + "=?",
                new String[] { CommonDataKinds.Email.CONTENT_ITEM_TYPE },
                CommonDataKinds.Phone.RAW_CONTACT_ID)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String emailAddress = cursor.getString(0);
                    final ContactMatch emailMatch = new ContactMatch(contactId, displayName, emailAddress, photoId,
                            true);
                    mProfileMap.put(emailAddress, emailMatch);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns a ContactMatch: emails are matched exactly against DATA1 rows of the Email
     * MIME type, phone numbers through the filter URI. Only the first row is read. With no match
     * or on an exception, contactId is -1 and the other fields are null.
     */
    final ContactMatch queryForPerson(final boolean isEmailAddress, final String address) {
        if (Log.isLoggable("Conversations", Log.VERBOSE)) {
            LogUtil.v("isEmailAddress = " + isEmailAddress + ", address = " + address);
        }
        long contactId = -1;
        String displayName = null;
        String photoId = null;
        String contactAddress = null;
        if (!TextUtils.isEmpty(address)) {

            Cursor cursor = null;
            try {
                if (isEmailAddress) {
                    cursor = mContentResolver.query(Data.CONTENT_URI, new String[] {
                                    Phone.CONTACT_ID,
                                    Phone.DISPLAY_NAME,
                                    Phone.DATA,
                                    Data.PHOTO_ID
                            },
                            Data.MIMETYPE + " = ? AND " + Phone.DATA + " = ?",
                            new String[] {
                                    Email.CONTENT_ITEM_TYPE,
                                    address
                            }, null);
                } else {
                    // The address is URI-encoded so characters such as '#' or '/' stay inside one
                    // path segment.
                    Uri contactUri = Uri.withAppendedPath(mLookupUri, Uri.encode(address));

                    if (contactUri != null) {
                        cursor = mContentResolver.query(
                                contactUri, new String[] {
                                        BaseColumns._ID,
                                        PhoneLookup.DISPLAY_NAME,
                                        PhoneLookup.NUMBER,
                                        PhoneLookup.PHOTO_ID
                                },
                                null,
                                null,
                                null);
                    }
                }
                // The cursor is closed in the finally block before the strict comparison runs.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            contactId = cursor.getLong(0);
                            displayName = cursor.getString(1);
                            contactAddress = cursor.getString(2);
                            photoId = cursor.getString(3);
                            if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                                LogUtil.v("contactId = " + contactId + ", personName = " + displayName
                                        + ", personAddress = " + contactAddress);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    // Runs even when no row matched; a null contactAddress comes back unchanged.
                    // It may turn a found address into null while contactId keeps the match.
                    contactAddress = getStrictNumberComparisonAddress(address, contactAddress);
                }
            } catch (Exception e) {
                LogUtil.e("Error while querying profile contact data");
            }
        }

        return new ContactMatch(contactId, displayName, contactAddress, photoId, false);
    }

    /**
     * Preloads the person cache from every Data row not in the SIM account type, keeping only
     * phone and email rows, then takes the version snapshot and profile timestamp that later
     * updates diff against. It has no onPostExecute, so listeners are not notified.
     */
    final class LoadContactInformationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            try (final Cursor cursor = mContentResolver.query(Data.CONTENT_URI, new String[] {
                            Data.CONTACT_ID,
                            Data.DISPLAY_NAME,
                            Data.DATA1,
                            Data.PHOTO_ID,
                            Data.MIMETYPE },
                            RawContacts.ACCOUNT_TYPE + " <> 'com.android.sim'",
                            null,
                            null)) {
                if (cursor == null) {
                    return null;
                }
                long contactId;
                String personName;
                String personAddress;
                String photoId;
                String mimetype;
                // Column positions are looked up once, outside the row loop.
                int photoIdPosition = cursor.getColumnIndex(Data.PHOTO_ID);
                int mimetypePosition = cursor.getColumnIndex(Data.MIMETYPE);

                // Rows are filtered by MIME type in code; the query's selection only excludes the
                // SIM account type.
                while (cursor.moveToNext()) {
                    mimetype = cursor.getString(mimetypePosition);
                    if (!(Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) &&
                            !(Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype))) {
                        continue;
                    }
                    contactId = cursor.getLong(0);
                    personName = cursor.getString(1);
                    // Keys have spaces removed, e.g. "+1 555 0100" becomes "+15550100", so they
                    // must match addresses written the same way.
                    personAddress = cursor.getString(2).replaceAll(" ", "");
                    photoId = cursor.getString(photoIdPosition);

                    if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                        LogUtil.v("contactId = " + contactId + ", personName = " + personName
                                + ", personAddress = " + personAddress);
                    }

                    // A later row with the same address overwrites the earlier match; past 4000
                    // entries the least recently used ones are dropped.
                    mPersonMap.put(
                            personAddress,
                            new ContactMatch(
                                    contactId,
                                    personName,
                                    personAddress,
                                    photoId,
                                    false));
                }
            } catch (Exception e) {
                LogUtil.e("Error while querying contact data");
            }
            // The snapshot is taken even when the contact query failed.
            mContactsVersions = getContactVersions();
            mProfileLastUpdated = getProfileLastUpdatedTimeStamp();
            return null;
        }
    }

    /**
     * Detects contact changes and reloads the cache. onPreExecute, on the main thread, marks
     * profile data stale. doInBackground diffs versions, replaces the snapshot, empties the person
     * cache if anything changed, then reloads it. onPostExecute schedules the shortcut job only on
     * change, then notifies listeners and the callback.
     */
    public final class LoadContactInformationAndResolveContactUpdatesTask extends AsyncTask<Void, Void, Boolean> {
        private ContactLookupJobService.JobFinishedCallback mJobFinishedCallback;
        public LoadContactInformationAndResolveContactUpdatesTask
                (ContactLookupJobService.JobFinishedCallback callback) {
            mJobFinishedCallback =callback;
        }

        @Override
        protected void onPreExecute() {
            // Forces the next profile access to requery.
            mNeedToRequeryProfileData = true;
            mProfileLookupKey = null;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final SparseArray<ContactVersion> newVersions = getContactVersions();
           final List<ContactVersion> changedContacts = resolveUpdatedContact(
                    mContactsVersions,
                    newVersions);
            // Replaced before the reload so the next run diffs against this snapshot.
            mContactsVersions = newVersions;
            mProfileLastUpdated = getProfileLastUpdatedTimeStamp();
            final boolean isDirty = !changedContacts.isEmpty();
            if (isDirty) {
                if (DEBUG_LOG) {
                    LogUtil.d("Contact changed, emptying the look up cache");
                }
                // The whole cache is emptied, including cached misses, not only the changed
                // contacts.
                mPersonMap.evictAll();
            }
            try (final Cursor cursor = mContentResolver.query(Data.CONTENT_URI, new String[] {
                            Data.CONTACT_ID,
                            Data.DISPLAY_NAME,
                            Data.DATA1,
                            Data.PHOTO_ID,
                            Data.MIMETYPE },
                            RawContacts.ACCOUNT_TYPE + " <> 'com.android.sim'",
                            null,
                            null)) {
                // A null cursor still returns isDirty, so onPostExecute still schedules the
                // shortcut job and notifies listeners.
                if (cursor == null) {
                    return isDirty;
                }
                long contactId;
                String personName;
                String personAddress;
                String photoId;
                String mimetype;
                int photoIdPosition = cursor.getColumnIndex(Data.PHOTO_ID);
                int mimetypePosition = cursor.getColumnIndex(Data.MIMETYPE);

                while (cursor.moveToNext()) {
                    mimetype = cursor.getString(mimetypePosition);
                    if (!(Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) &&
                            !(Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype))) {
                        continue;
                    }
                    contactId = cursor.getLong(0);
                    personName = cursor.getString(1);
                    personAddress = cursor.getString(2).replaceAll(" ", "");
                    photoId = cursor.getString(photoIdPosition);

                    if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                        LogUtil.v("contactId = " + contactId + ", personName = " + personName
                                + ", personAddress = " + personAddress);
                    }

                    // Same key and overwrite rules as the preload task.
                    mPersonMap.put(
                            personAddress,
                            new ContactMatch(
                                    contactId,
                                    personName,
                                    personAddress,
                                    photoId,
                                    false));
                }
            } catch (Exception e) {
                LogUtil.e("Error while querying contact data");
            }
            return isDirty;
        }

        @Override
        protected void onPostExecute(Boolean hasContactUpdates) {
            // Shortcuts are rescheduled only when the version diff found a change.
            if (hasContactUpdates) {
                ConversationShortcutsJobService.scheduleJob(10);
            }
            // Listeners are notified after every run, changed or not.
            for (final ContactLookupListener listener : mListeners) {
                listener.onContactLookupChanged();
            }
            // The job callback comes last, after listeners have seen the reloaded cache.
            if (mJobFinishedCallback != null) {
                mJobFinishedCallback.onJobFinished();
            }
        }
    }

    /**
     * Reloads the blocked-number set into the contact manager when the user may block numbers and
     * the app is the default SMS app; otherwise it queries nothing and leaves the existing set
     * unchanged. Listeners and the callback run either way.
     */
    final class BlockedNumberLookupTask extends AsyncTask<Void, Void, Void> {

        private ContactLookupJobService.JobFinishedCallback mJobFinishedCallback;

        BlockedNumberLookupTask(ContactLookupJobService.JobFinishedCallback callback) {
            mJobFinishedCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context appContext = ConversationsApp.getAppContext();
            boolean canBlockNumbers = canCurrentUserBlockNumbers(appContext);
            if (canBlockNumbers && ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp) {
                try (Cursor c = appContext.getContentResolver().query(BlockedNumbers.CONTENT_URI,
                        new String[]{BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER},
                        null, null, null)) {
                    Set<String> blockedNumbers = new HashSet<>();
                    // A null or empty cursor still pushes an empty set, clearing any previously
                    // stored blocked numbers.
                    if (c != null && c.getCount() > 0) {
                        int numberColumnPosition = c
                                .getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER);
                        while (c.moveToNext()) {
                            // Numbers are stored as originally entered, without normalization;
                            // duplicates collapse in the HashSet.
                            blockedNumbers.add(c.getString(numberColumnPosition));
                        }
                        ApiHolder.getApis().getContactManager().setBlockedNumbers(blockedNumbers);
                    } else {
                        if (DEBUG_LOG) {
                            LogUtil.d("Invalid/empty cursor");
                        }
                        ApiHolder.getApis().getContactManager().setBlockedNumbers(blockedNumbers);
                    }
                }
            } else {
                if (DEBUG_LOG) {
                    LogUtil.d("Not allowed to access blocked numbers");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Called even when the query was skipped.
            for (final ContactLookupListener listener : mListeners) {
                listener.onContactLookupChanged();
            }
            if (mJobFinishedCallback != null) {
                mJobFinishedCallback.onJobFinished();
            }
        }
    }

    /**
     * Holder idiom: INSTANCE is created when the class is first loaded, on the first getInstance
     * call.
     */
    static final class ContactLookupHolder {
        public static final ContactLookup INSTANCE = new ContactLookup();
    }

    /**
     * A listener interface which can be added to get callback when contact information has changed
     */
    public interface ContactLookupListener {
        /**
         * Callback method from ContactLookup
         */
        void onContactLookupChanged();
    }

    /**
     * Immutable result of a lookup. contactId -1 with null name means no contact matched; isMe is
     * true only for entries built from the owner profile. The private constructor keeps creation
     * inside ContactLookup.
     */
    public static class ContactMatch implements Serializable {
        private static final long serialVersionUID = 7514406609166398967L;
        public final long contactId;
        public final String name;
        public final String address;
        public final String photoId;
        public final boolean isMe;

        private ContactMatch(long contactId, String name, String address, String photoId, boolean isMe) {
            this.contactId = contactId;
            this.name = name;
            this.address = address;
            this.photoId = photoId;
            this.isMe = isMe;
        }
    }

    /**
     * Applies the strict phone number comparison configured by the strict comparison
     * prefixes. Returns null if the part of the given address preceding the digits of the
     * contact address contains one of the configured prefixes.
     * Otherwise, the contact address is returned unmodified.
     */
    private static String getStrictNumberComparisonAddress(String address, String contactAddress) {
        // A comma-separated list of prefixes from MmsConfig; empty means strict comparison is off.
        final String prefixFilter = MmsConfig.getStrictPhonenumberComparisonPrefix();

        if (TextUtils.isEmpty(prefixFilter) || contactAddress == null) {
            // Strict phone number comparison is turned off or there is no address to apply
            // the strict comparison on.
            return contactAddress;
        }

        // Keep only the digits of the contact address
        final String digits = contactAddress.replaceAll("[^1234567890]", "");
        // Now, check whether the given address contains the digits
        // of the contact address, right at the end.
        // This portion of the given address will be called matching portion in
        // the following.
        final int containPosition = address.lastIndexOf(digits, address.length() - 1);
        // Example: address "0012345", contact address "+1 2345" gives digits "12345" found at 2,
        // and 2 + 5 equals the length 7, so the prefixed portion is "00". For "123456" the match
        // at 0 ends at 5, not 6, so the contact address is kept. Contact addresses without digits
        // also end up unchanged here.
        if ((containPosition == -1) || (containPosition + digits.length() != address.length())) {
            // address unmodified
            // The matching portion does not exist in the given address or does
            // not lie at the very end of the given address.
            return contactAddress;
        }
        // Next, check whether the part preceding the matching portion
        // contains one of the prefixes from a specified list of prefixes.
        // We refer to the part preceding the matching portion as prefixed portion
        // in the following.
        final String prefixedPortion = address.substring(0, containPosition);
        // Each prefix is tested as a substring anywhere in the prefixed portion; an empty entry,
        // as in "00,,+", matches any portion.
        final String[] prefixes = prefixFilter.split(",");
        for (String prefix : prefixes) {
            if (prefixedPortion.contains(prefix)) {
                return null;
            }
        }
        // No listed prefix occurred before the matching digits, so the match stands.
        return contactAddress;
    }
}
