package com.velnenor.jms.contact;

import android.text.TextUtils;
import android.util.LruCache;

import com.garvivan.services.rcs.RcsPermissionDeniedException;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.contact.ContactService;
import com.garvivan.services.rcs.contact.ContactUtil;
import com.garvivan.services.rcs.contact.RcsContact;
import com.velnenor.jms.environment.ConnectionStatusReader;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImContactNotRcsCapableException;
import com.velnenor.jms.exception.ImGenericException;
import com.velnenor.jms.setting.SettingManager;
import com.velnenor.jms.util.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContactManager implements ImContactApi {

    public ExecutorService mExecutorService = Executors.newCachedThreadPool();
    public Map<ContactId, String> mDisplayNameCache = Collections
            .synchronizedMap(new HashMap<ContactId, String>());
    /**
     * sizeOf returns 1, so capacity counts entries: up to 256 here and 512 for the next cache.
     */
    public LruCache<ContactId, ImContactId> mContactByRcsContactCache = new LruCache<ContactId, ImContactId>(
            256) {
        @Override
        protected final int sizeOf(ContactId key, ImContactId value) {
            return 1;
        }
    };

    /**
     * Maps the untrusted uris or numbers, as supplied by callers, to their normalized contact ids.
     */
    public LruCache<String, ImContactId> mContactByUntrustedUriOrNumberCache = new LruCache<String, ImContactId>(
            512) {
        @Override
        protected final int sizeOf(String key, ImContactId value) {
            return 1;
        }
    };
    public ConnectionStatusReader mConnectionStatusReader;
    public ContactUtil mRcsContactUtil;
    public SettingManager mSettingManager;
    public ContactService mRcsContactService;
    public boolean mAchievedFirstConnection = false;

    public ContactManager(ConnectionStatusReader connectionStatusReader,
            SettingManager settingManager,
            ContactService rcsContractService,
            ContactUtil rcsContactUtil) {
        mConnectionStatusReader = connectionStatusReader;
        mSettingManager = settingManager;
        mRcsContactService = rcsContractService;
        mRcsContactUtil = rcsContactUtil;
    }

    /**
     * Returns the hit ratio of the supplied cache, i.e. 1.0 means all cache lookups were hits and
     * 0.0 means all lookups were misses.
     * 
     * @param cache The cache to check the hit ratio of.
     * @return Returns the ratio of requests for values that was found to the total amount of
     *         requests.
     */
    private static float getHitRatio(LruCache cache) {
        // Called only right after a missed get, so the denominator is at least 1.
        return ((float)cache.hitCount()) / (cache.hitCount() + cache.missCount());
    }

    /**
     * Caches the supplied displayname.
     * <p>
     * If the displayname is empty then any cached displayname for the number is removed.
     * 
     * @param rcsContact The number to use as lookup for the supplied displayname.
     * @param displayName The displayname to be cached.
     */
    public final void cacheDisplayName(ContactId rcsContact, String displayName) {
        // An empty name clears the entry, so a stale name is not kept after it becomes blank.
        if (TextUtils.isEmpty(displayName)) {
            mDisplayNameCache.remove(rcsContact);
        } else {
            mDisplayNameCache.put(rcsContact, displayName);
        }
    }

    /**
     * On the first connection the display names of the rcs contacts are cached in the background.
     * Once the connection is lost the contact ids are evicted.
     */
    public final void onConnectionStatusChange(ImEnvironmentApi.ConnectionStatus connectionStatus) {
        switch (connectionStatus) {
            case IMS_CONNECTED:
            case SERVICE_CONNECTED:
                if (!mAchievedFirstConnection) {
                    mAchievedFirstConnection = true;
                    mExecutorService.execute(
                            new CacheRcsDisplayNamesForRemoteContactsTask(this, mRcsContactService));
                }
                break;
            default:
                mAchievedFirstConnection = false;
                mContactByRcsContactCache.evictAll();
                mContactByUntrustedUriOrNumberCache.evictAll();
                break;
        }
    }

    /**
     * New provisioning may bring the own country code, which decides how uris and numbers are
     * normalized, so the normalized ones are evicted.
     */
    public final void onProvisioningDataChanged() {
        mContactByUntrustedUriOrNumberCache.evictAll();
    }

    public static ContactId asRcsContactId(ImContactId imContact) {
        return imContact.asRcsContactId();
    }

    public static Set<ContactId> asRcsContactIds(Set<ImContactId> contacts) {
        // Contacts sharing one rcs contact id collapse into a single entry, so the result may be
        // smaller than the input.
        Set<ContactId> ids = new HashSet<ContactId>(contacts.size());
        for (ImContactId contact : contacts) {
            ids.add(contact.asRcsContactId());
        }
        return ids;
    }

    public final ImContactId asContactId(ContactId rcsContact) {
        ImContactId contactId = mContactByRcsContactCache.get(rcsContact);
        if (contactId == null) {
            contactId = new ImContactId(rcsContact);
            mContactByRcsContactCache.put(rcsContact, contactId);
            if (LogUtil.DEBUG) {
                LogUtil.log("Cache miss for ").add(rcsContact).add(" (hitRatio ")
                        .add(getHitRatio(mContactByRcsContactCache))
                        .add(")").flushAsDebug();
            }
        }
        return contactId;
    }

    /**
     * Updates the cache of the current displayname of the supplied number.
     * 
     * @param rcsContact The number to re-cache the displayname for.
     */
    public final void tryToReCacheDisplayName(ContactId rcsContact) {
        if (LogUtil.DEBUG)
            LogUtil.log("rcsContact ").add(rcsContact).flushAsDebug();
        try {
            RcsContact rcsContactWithDisplayName = mRcsContactService.getRcsContact(rcsContact);
            // An unknown contact leaves any existing cached name in place.
            if (rcsContactWithDisplayName == null) {
                if (LogUtil.DEBUG) {
                    LogUtil.log(rcsContact).add(" does not correspond to a valid rcs contact so unable to re-cache display name for that number!")
                            .flushAsWarning();
                }
                return;
            }
            String displayName = rcsContactWithDisplayName.mDisplayName;
            if (LogUtil.DEBUG)
                LogUtil.log("rcsContact ").add(rcsContact).add(" display name ").add(displayName)
                        .flushAsDebug();
            cacheDisplayName(rcsContact, displayName);
        } catch (RcsServiceException e) {
            LogUtil.log("Unable to re-cache display name for rcsContact ").add(rcsContact).add('!')
                    .flushAsError(e);
        }
    }

    @Override
    public final boolean isValidUriOrNumber(String untrustedUriOrNumber) {
        // A cache hit means the string was normalized successfully before, so it counts as valid
        // without asking the service.
        if (mContactByUntrustedUriOrNumberCache.get(untrustedUriOrNumber) != null) {
            return true;
        } else {
            if (LogUtil.DEBUG)
                LogUtil.log("Cache miss for ").add(untrustedUriOrNumber).add("!")
                        .flushAsDebug();
            try {
                return mRcsContactUtil.isValidContact(untrustedUriOrNumber);
            } catch (RcsPermissionDeniedException e) {
                LogUtil.log("Failing to determine if ").add(untrustedUriOrNumber)
                        .add(" is a valid number since self country code is not yet known!")
                        .flushAsWarning();
                // Until the own country code is known, every uncached input is reported invalid
                // rather than throwing.
                return false;
            }
        }
    }

    @Override
    public final ImContactId asContactId(String untrustedUriOrNumber) {
        ImContactId contactId = mContactByUntrustedUriOrNumberCache.get(untrustedUriOrNumber);
        if (contactId == null) {
            // Invalid input is expected to make this throw. In that case nothing is cached and the
            // exception reaches the caller.
            ContactId contact = mRcsContactUtil.formatContact(untrustedUriOrNumber);
            contactId = asContactId(contact);
            mContactByUntrustedUriOrNumberCache.put(untrustedUriOrNumber, contactId);
            if (LogUtil.DEBUG)
                LogUtil.log("Cache miss for ").add(untrustedUriOrNumber).add(" (hitRatio ")
                        .add(getHitRatio(mContactByUntrustedUriOrNumberCache))
                        .add(")").flushAsDebug();
        }
        return contactId;
    }

    @Override
    public final boolean isContact(ImContactId imContact) {
        RcsContact rcsContact;
        try {
            rcsContact = mRcsContactService.getRcsContact(asRcsContactId(imContact));
        } catch (RcsServiceException e) {
            LogUtil.log("Unable to determine if ").add(imContact).add(" is a rcs contact!")
                    .flushAsError(e);
            // A service failure is reported as "not a contact", so false does not prove the
            // contact is unknown.
            return false;
        }
        return rcsContact != null;
    }

    /**
     * Looked up on every call. The result goes through the rcs contact cache, so repeated calls
     * stay cheap.
     */
    private ImContactId getMyContactId() throws ImContactNotRcsCapableException {
        try {
            ContactId rcsMyContact = mSettingManager.getMyContactId();
            return asContactId(rcsMyContact);
        } catch (ImGenericException e) {
            throw new ImContactNotRcsCapableException(
                    "You do not have a rcs phone number! No rcs capable sim, stack not activated or not "
                    +
                    "successfully provisioned yet?");
        }
    }

    @Override
    public final boolean isMe(ImContactId contactId) {
        try {
            return getMyContactId().equals(contactId);
        } catch (ImContactNotRcsCapableException e) {
            // With no own rcs number available, no contact is considered to be me.
            return false;
        }
    }

    @Override
    public final String getDisplayName(ImContactId contactId) {
        // Returns null when no name has been cached. Only cacheDisplayName fills this map.
        return mDisplayNameCache.get(contactId.asRcsContactId());
    }
}
