/*
 * Loads the app's default SharedPreferences from two XML sources, in order: a bundled default
 * resource, then a stream from the customization content provider. Each source carries a version
 * in its root element. init compares that version with the one stored in preferences. It applies
 * the source through SettingsParser only when the version changed, on master reset, or (for CMZ)
 * whenever defaults were applied, and then stores the new version. Every setting except the
 * ringtone goes into one shared editor that is applied at the end. The getters read the
 * preferences that init opened, so they return their defaults until init or masterReset has run.
 */
package com.sonyericsson.conversations.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.notifications.NotificationUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Load customization to sharedpreference from cmz or resource xml
 */
class ProviderSettings extends Settings {

    /**
     * cmz provider name
     */
    public static final String CMZ_PROVIDER_NAME
            = "com.sonyericsson.provider.customization";
    private static final String CONTENT_URI_CMZ =
            "content://" + CMZ_PROVIDER_NAME + "/" + "settings";
    private static final String TAG = "ProviderSettings";
    /**
     * Stored in the same preferences as the settings, so the next init can tell whether the CMZ
     * source changed.
     */
    private static final String KEY_CMZ_SETTINGS_VERSION =
            "semc_pref_key_cmz_settings_version";
    /**
     * Version of the bundled default resource last applied, compared against the resource's
     * version on each init.
     */
    private static final String KEY_DEFAULT_SETTINGS_VERSION =
            "semc_pref_key_default_settings_version";
    /**
     * Returned when no version is stored yet; init treats it as first start. parseVersion returns
     * 0 when there is no settings element, so even such a resource differs from -1 on first start.
     */
    private static final int NO_VERSION = -1;
    /**
     * Null until init runs; the getters check for null, but getCmzVersion, getSettingsversion and
     * SettingsParser's put methods need it set.
     */
    private SharedPreferences mPrefs = null;
    /**
     * Last started ringtone writer, so a later ringtone write waits for an earlier one.
     */
    private Thread mRingtoneThread = null;
    /**
     * Whether a ringtone was stored before the current init, so that a ringtone written earlier
     * in the same init does not keep a later one out.
     */
    private boolean mRingtoneStoredBeforeInit = false;

    /**
     * Constructor
     */
    protected ProviderSettings(Context context) {
        super(context);
    }

    /**
     * Usual init flow
     * nothing is forced
     */
    @Override
    public void init() {
        // Applies each source only when its version changed, and keeps stored runtime values.
        init(mContext, false);
    }

    /**
     * Force init flow
     *
     */
    @Override
    public void masterReset() {
        // Forcing makes the default resource apply regardless of version, which in turn makes the
        // CMZ source apply too. Stored runtime booleans, ints and the ringtone are then
        // overwritten.
        init(mContext, true);
    }

    /**
     * Loads default settings.xml first, then CMZ settings.<br/>
     * Behavior differs depending on if <setting> has 'runtime' attribute or not<br/>
     * <settings version="2">
     * <setting key="test-string" runtime="false">test-string-value</setting>
     * <setting key="test-int">4</setting>
     * <setting key="test-boolean">false</setting>
     * </settings>
     * When 'runtime' is true, an already stored value is kept unless this is a master reset.
     * When 'runtime' is not true, the value is always written.
     * @param context unused, the settings' own context is used
     * @param cmzAsMasterReset if the xml resource should be forced to apply,
     *                         independently from the version content.
     *                         true only in the case of master reset.
     */
    protected void init(Context context, boolean cmzAsMasterReset) {
        // Re-read on every init; both parsers and all getters use this instance.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Read before either source is applied, because the ringtone is written asynchronously and
        // the default pass could otherwise make the key exist before the CMZ pass checks it.
        mRingtoneStoredBeforeInit = mPrefs.contains("pref_key_ringtone");
        // One editor is shared by both passes, so nothing is stored until editor.apply at the end,
        // and CMZ puts override default puts for the same key.
        SharedPreferences.Editor editor = mPrefs.edit();

        // Set only when a pass applied something; a failed pass clears it, but the CMZ pass can
        // set it again.
        boolean commitPreferences = false;
        // Forces the CMZ pass to reapply so its values still win over freshly written defaults.
        boolean appliedDefaultSettings = false;
        // True only when no default version was stored before; it forces the final apply even if a
        // later failure cleared commitPreferences.
        boolean firstStart = false;
        XmlResourceParser xppDefault = null;
        /* Load xml resource */
        try {
            // getXml throws Resources.NotFoundException when the resource is missing; that is
            // caught below and the CMZ pass still runs.
            xppDefault = getDefaultSettingsResourceId();
            // The constructor already reads the version, leaving the parser on the settings
            // element, and apply continues from there.
            SettingsParser parserDefault = new SettingsParser(xppDefault, cmzAsMasterReset);
            int currentDefaultSettingsVersion = getSettingsversion();
            int newDefaultSettingsVersion = parserDefault.getVersion();
            // Example: stored -1 and resource version 2 means apply, store 2 and mark firstStart.
            // Stored 2 and resource 2 without reset means skip, and defaults stay as previously
            // written.
            if (currentDefaultSettingsVersion != newDefaultSettingsVersion || cmzAsMasterReset) {
                Log.v(TAG, "Applying default settings");
                parserDefault.apply(mPrefs, editor);
                editor.putInt(KEY_DEFAULT_SETTINGS_VERSION, newDefaultSettingsVersion);
                commitPreferences = true;
                appliedDefaultSettings = true;
                // Only a missing stored version counts as first start, not a version change.
                if (currentDefaultSettingsVersion == NO_VERSION) {
                    firstStart = true;
                }
            }
        } catch (SettingsException e) {
            // Puts made before the failure stay in the editor and are applied if the CMZ pass or
            // firstStart later triggers the final apply.
            Log.e(TAG, "Applying default settings failed", e);
            commitPreferences = false;
        } catch (Resources.NotFoundException e) {
            // Missing resource: no flags change, and the version stays as stored.
            Log.i(TAG, "Settings resource not found", e);
        } finally {
            // XmlResourceParser from getXml must be closed; this runs whether parsing succeeded or
            // not.
            if (xppDefault != null) {
                xppDefault.close();
            }
        }

        /* Load CMZ */
        InputStream in = null;
        try {
            // Read before the stream is opened. It is -1 on a fresh install, so any CMZ version
            // applies.
            int currentSettingsVersion = getCmzVersion();
            in = getCmzInputStream();

            // Parsing the version consumes the stream up to the settings element. The pass applies
            // when defaults were applied or the versions differ. Example: defaults unchanged,
            // stored CMZ 3 and stream 3 means skip; stream 4 means apply and store 4. A missing
            // provider or data raises FileNotFoundException, which leaves the defaults alone.
            SettingsParser parserCmz = new SettingsParser(in, cmzAsMasterReset);
            // load file only if this version differs or defaults are loaded
            if (appliedDefaultSettings || currentSettingsVersion
                    != parserCmz.getVersion()) {
                Log.v(TAG, "Applying CMZ settings");
                parserCmz.apply(mPrefs, editor);
                // Stored only after a successful apply, so a failed pass is retried on the next
                // init.
                editor.putInt(KEY_CMZ_SETTINGS_VERSION, parserCmz.getVersion());
                commitPreferences = true;
            }
        } catch (FileNotFoundException e) {
        } catch (SettingsException e) {
            // Clears the flag even if the default pass set it; firstStart can still force the
            // apply.
            Log.e(TAG, "Applying CMZ settings failed", e);
            commitPreferences = false;
        } finally {
            if (in != null) {
                // Close failures are ignored; the settings are already in the editor.
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // Example: a first start whose CMZ pass failed still applies the defaults and their
        // version.
        if (commitPreferences || firstStart) {
            // Asynchronous write; the in-memory preferences already reflect the values, so the
            // getters see them at once.
            editor.apply();
            Log.v(TAG, "Settings committed");
        }
    }

    /**
     * Get a boolean value from settings for a specified key.
     *
     * @param key A key to get associated value
     * @param defValue A default value
     * @return A boolean value if key is exist else the default value
     */
    @Override
    public boolean getBoolean(String key, boolean defValue) {
        // Empty key, or no init yet, returns defValue. A stored value of another type raises
        // ClassCastException, which is logged, and defValue is returned.
        boolean res = defValue;
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getBoolean(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a boolean setting item");
            }
        }
        return res;
    }

    /**
     * Get a int value from settings for a specified key.
     *
     * @param key A key to get associated value
     * @param defValue A default value
     * @return A int value if key is exist else the default value
     */
    @Override
    public int getInt(String key, int defValue) {
        // Same rules as getBoolean: empty key, no init, or a value of another type give defValue.
        int res = defValue;
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getInt(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a int setting item");
            }
        }
        return res;
    }

    /**
     * Get a String value from settings for a specified key.
     *
     * @param key A key to get associated value
     * @param defValue A default value
     * @return A String value if key is exist else the default value
     */
    @Override
    public String getString(String key, String defValue) {
        // Same rules as getBoolean: empty key, no init, or a value of another type give defValue.
        String res = defValue;
        if (!TextUtils.isEmpty(key) && mPrefs != null) {
            try {
                res = mPrefs.getString(key, defValue);
            } catch (ClassCastException e) {
                Log.w(TAG, "It is not a string setting item");
            }
        }
        return res;
    }

    /**
     * CMZ sttings version
     * @return int
     */
    protected synchronized int getCmzVersion() {
        // Needs mPrefs, so it is only valid after init has assigned it.
        return mPrefs.getInt(KEY_CMZ_SETTINGS_VERSION, NO_VERSION);
    }

    /**
     * Settings.xml version
     * @return int
     */
    protected synchronized int getSettingsversion() {
        // Needs mPrefs, so it is only valid after init has assigned it.
        return mPrefs.getInt(KEY_DEFAULT_SETTINGS_VERSION, NO_VERSION);
    }

    /**
     * Returns a parser over R.xml.default_settings that the caller must close. It throws
     * Resources.NotFoundException when the resource is absent.
     */
    XmlResourceParser getDefaultSettingsResourceId() {
        return mContext.getResources().getXml(R.xml.default_settings);
    }

    /**
     * openInputStream throws FileNotFoundException when the provider or its data is absent, which
     * init treats as having no CMZ settings.
     */
    InputStream getCmzInputStream() throws FileNotFoundException {
        Uri uri = Uri.parse(CONTENT_URI_CMZ)
                .buildUpon()
                .appendPath(mContext.getPackageName())
                .build();
        return mContext.getContentResolver().openInputStream(uri);
    }

    /**
     * getter
     * @return SharedPreferences
     */
    public synchronized SharedPreferences getPreferences() {
        // Null before init has run.
        return mPrefs;
    }

    /**
     * XML Parser
     */
    private class SettingsParser {

        /**
         * Set after the version is parsed; putInt, putBoolean and putAndCommitString write despite
         * a stored runtime value when it is true.
         */
        private boolean mIsMasterReset = false;

        /**
         * Root element, whose version attribute parseVersion reads.
         */
        private static final String TAG_SETTINGS = "settings";
        /**
         * Each setting element holds a key attribute, an optional runtime attribute, and the value
         * as text.
         */
        private static final String TAG_SETTING = "setting";
        private static final String ATTR_KEY = "key";
        private static final String ATTR_VERSION = "version";
        private static final String ATTR_RUNTIME = "runtime";
        // Notification settings
        private static final String SETTINGS_NOTIFICATION_ENABLED_VISIBILITY =
                "notification-enabled-visibility";
        private static final String SETTING_NOTIFICATION_RINGTONE = "notification-ringtone";
        private static final String SETTING_NOTIFICATION_RINGTONE_VISIBILITY =
                "notification-ringtone-visibility";
        private static final String SETTING_NOTIFICATION_VIBRATION = "notification-vibration";
        private static final String SETTING_NOTIFICATION_VIBRATION_VISIBILITY =
                "notification-vibration-visibility";
        private static final String SETTING_NOTIFICATION_LED_ENABLED = "notification-led-enabled";
        private static final String SETTING_NOTIFICATION_LED_ENABLED_VISIBILITY =
                "notification-led-enabled-visibility";
        private static final String SETTINGS_NOTIFICATION_ENABLED = "notification-enabled";
        private static final String SETTING_SHOW_PARTICIPANTS_IN_MESSAGE_HEADER =
                "show-participants-in-message-header";
        private static final String SETTING_DELIVERY_REPORT_VISIBILITY =
                "delivery-report-visibility";
        private static final String SETTING_DELIVERY_REPORT = "delivery-report";
        private static final String SETTING_CELLBROADCAST_ENABLED = "cellbroadcast-enabled";
        private static final String SETTING_CELLBROADCAST_ENABLED_VISIBILITY =
                "cellbroadcast-enabled-visibility";

        // Mms settings
        private static final String SETTING_MMS_AUTO_RETRIEVAL = "mms-auto-retrieval";
        private static final String SETTING_MMS_AUTO_RETRIEVAL_VISIBILITY =
                "mms-auto-retrieval-visibility";
        private static final String SETTING_MMS_RETRIEVAL_DURING_ROAMING =
                "mms-retrieval-during-roaming";
        private static final String SETTING_MMS_RETRIEVAL_DURING_ROAMING_VISIBILITY =
                "mms-retrieval-during-roaming-visibility";
        private static final String SETTING_MMS_VERSION = "mms-version";
        private static final String SETTING_MMS_MAX_OBJECTS = "mms-max-objects";
        private static final String SETTING_MMS_MAX_SIZE = "mms-max-size";
        private static final String SETTING_IMAGE_RESOLUTION = "mms-image-resolution";
        private static final String SETTING_VIDEO_CONTAINER_FORMAT = "mms-video-container-format";
        private static final String SETTING_ENABLE_MMS_SUBJECT = "enable-mms-subject";
        private static final String SETTING_ENABLE_MMS_PREVIEW = "enable-mms-preview";
        private static final String SETTING_KEY_ENABLE_AUTO_ADD_SUBJECT =
                "enable-auto-add-subject";

        // MMS trigger settings
        private static final String SETTING_MMS_TRIGGER_RECIPIENTS = "mms-trigger-recipients";
        private static final String SETTING_MMS_TRIGGER_SMS_SEGMENTS = "mms-trigger-sms-segments";
        private static final String SETTING_MMS_TRIGGER_PDU_BYTES = "mms-trigger-pdu-bytes";

        // Other settings
        private static final String SETTING_MAX_RECIPIENTS = "max-recipients";
        private static final String SETTING_SMS_MAX_SEGMENTS = "sms-max-segments";
        private static final String SETTING_BUBBLE_ALIGN_REVERSE = "bubble-align-reverse";
        private static final String SETTING_ENABLE_AUTO_TRIM_LARGE_VIDEO =
                "enable-auto-trim-large-video";
        private static final String SETTING_USE_SC_TIMESTAMP = "use-sc-timestamp";
        private static final String SETTING_DISABLE_H264 = "disable-h264";
        private static final String SETTING_ENABLE_SLIDESHOW_EDITOR = "enable-slideshow-editor";
        private static final String SETTING_KEY_SMSC_EDITABLE_VALUE = "smsc-editable-value";

        // Experimental settings
        private static final String SETTING_ENABLE_FORCE_MESSAGE_TYPE =
                "enable-force-message-type";
        private static final String SETTING_MIMETYPE_FROM_FILE_EXTENSION =
                "mimetype-from-file-extension";
        private static final String SETTING_DISABLE_MMS = "disable-mms";
        private static final String SETTING_CHARACTER_CONVERSION = "character-conversion";
        private static final String SETTING_CHARACTER_CONVERSION_VISIBILITY =
                "character-conversion-visibility";
        private static final String SETTING_ENABLE_SAVE_DRAFT_DIALOG =
                "enable-save-draft-dialog";
        private static final String SETTING_ENABLE_CONVERSATIONS_LINKIFY =
                "three-digit-number-linkify";
        private static final String SETTING_ENABLE_CITYID =
                "show_cityid";
        private static final String SETTING_ENABLE_USE_WHITE_THEME =
                "enable-use-white-theme";
        private static final String SETTING_STRICT_PHONENUMBER_COMPARISON_PREFIX =
                "strict-phonenumber-comparison-prefix";
        private static final String SETTING_ENABLE_ATTACHMENT_INDICATOR =
                "enable-attachment-indicator";

        private static final String SETTING_ENABLE_DOODLE =
                "enable-doodle";
        private static final String SETTING_KEY_SENDER_NAME_VISIBILITY =
                "show-sender-name";

        /**
         * A pull parser only moves forward: parseVersion stops on the settings element, and apply
         * resumes from there to the end.
         */
        private XmlPullParser mXpp;
        /**
         * Read once in the constructor; init compares it with the stored version.
         */
        private int mVersion;
        /**
         * Set by apply to the same preferences init opened; put methods check existing keys here.
         */
        private SharedPreferences mPrefs;
        /**
         * init's shared editor; nothing written here is stored until init applies it.
         */
        private SharedPreferences.Editor mEditor;

        public SettingsParser(InputStream is, boolean isMasterReset) throws SettingsException {
            // Version parsing happens in the constructor, so a malformed stream fails at
            // construction with SettingsException.
            mXpp = createXmlPullParser(is);
            mVersion = parseVersion();
            mIsMasterReset = isMasterReset;
        }

        public SettingsParser(XmlPullParser xpp, boolean isMasterReset) throws SettingsException {
            mXpp = xpp;
            mVersion = parseVersion();
            mIsMasterReset = isMasterReset;
        }

        /**
         * A null encoding lets the parser detect it from the document. Both setup failures become
         * SettingsException.
         */
        private XmlPullParser createXmlPullParser(InputStream is) throws SettingsException {
            try {
                XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                xpp.setInput(is, null);
                return xpp;
            } catch (XmlPullParserException e) {
                throw new SettingsException();
            } catch (IllegalArgumentException e) {
                throw new SettingsException();
            }
        }

        /**
         * Walks events to the first settings start tag and parses its version attribute. Example:
         * <settings version="2"> gives 2. A missing or non-numeric attribute throws
         * NumberFormatException, which becomes SettingsException like every other failure.
         */
        private int parseVersion() throws SettingsException {
            try {
                int event = mXpp.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        if (mXpp.getName().equals(TAG_SETTINGS)) {
                            int versionNumber =
                                    Integer.parseInt(mXpp.getAttributeValue(null,
                                            ATTR_VERSION));
                            return versionNumber;
                        }
                    }
                    event = mXpp.next();
                }
            } catch (Exception e) {
                throw new SettingsException();
            }
            // No settings element was found before the end of the document.
            return 0;
        }

        public int getVersion() {
            return mVersion;
        }

        /**
         * Handles every setting start tag after the current position. Only a TEXT event directly
         * after the tag is taken as the value, so an empty element such as <setting key="x"/> is
         * skipped. A null key makes applySetting throw NullPointerException, which aborts the pass
         * as SettingsException.
         */
        public void apply(SharedPreferences prefs, SharedPreferences.Editor editor)
                throws SettingsException {
            mPrefs = prefs;
            mEditor = editor;
            try {
                int event = mXpp.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        if (mXpp.getName().equals(TAG_SETTING)) {
                            String key = mXpp.getAttributeValue(null, ATTR_KEY);
                            String runtime = mXpp.getAttributeValue(null, ATTR_RUNTIME);
                            // Advances to the element's text; the outer loop's next then moves
                            // past the end tag.
                            event = mXpp.next();
                            if (event == XmlPullParser.TEXT) {
                                String val = mXpp.getText();
                                if (val != null) {
                                    try {
                                        // runtime is true only for the text "true" in any case; a
                                        // missing attribute or any other text means false.
                                        applySetting(key, val, Boolean.parseBoolean(runtime));
                                    } catch (IllegalArgumentException ex) {
                                        // IllegalArgumentException, including
                                        // NumberFormatException from putInt, skips just this
                                        // setting and parsing continues.
                                        Log.w(TAG, "Illegal value in cmz: " + key + " = " + val);
                                    }
                                }
                            }
                        }
                    }
                    event = mXpp.next();
                }
            } catch (XmlPullParserException e) {
                throw new SettingsException();
            } catch (IOException e) {
                throw new SettingsException();
            } catch (RuntimeException e) {
                throw new SettingsException();
            }
        }

        /**
         * Unknown keys are ignored. Each branch maps one XML key to a preference key and a value
         * type.
         */
        private void applySetting(String key, final String val, boolean runtime)
                throws IllegalArgumentException {
            if (key.equals(SETTING_DELIVERY_REPORT)) {
                putBoolean("pref_key_delivery_reports", val, runtime);
            } else if (key.equals(SETTING_DELIVERY_REPORT_VISIBILITY)) {
                putBoolean("pref_key_delivery_reports_visibility", val, runtime);
            } else if (key.equals(SETTING_MMS_AUTO_RETRIEVAL)) {
                putBoolean("pref_key_mms_auto_retrieval", val, runtime);
            } else if (key.equals(SETTING_MMS_AUTO_RETRIEVAL_VISIBILITY)) {
                putBoolean("pref_key_mms_auto_retrieval_visibility", val, runtime);
            } else if (key.equals(SETTING_MMS_RETRIEVAL_DURING_ROAMING)) {
                putBoolean("pref_key_mms_retrieval_during_roaming", val, runtime);
            } else if (key.equals(SETTING_MMS_RETRIEVAL_DURING_ROAMING_VISIBILITY)) {
                putBoolean("pref_key_mms_retrieval_during_roaming_visibility",
                    val, runtime);
            } else if (key.equals(SETTINGS_NOTIFICATION_ENABLED)) {
                putBoolean("pref_key_enable_notifications", val, runtime);
            } else if (key.equals(SETTINGS_NOTIFICATION_ENABLED_VISIBILITY)) {
                putBoolean("pref_key_enable_notifications_visibility",
                    val, runtime);
            } else if (key.equals(SETTING_NOTIFICATION_RINGTONE)) {
                // The ringtone is written on its own thread with its own editor and apply. It is
                // therefore outside init's commit decision and unordered relative to it, but it
                // waits for the previous ringtone write so the later value wins.
                final boolean rtime = runtime && mRingtoneStoredBeforeInit;
                // Chains ringtone writers: each new thread waits for the one started before it, so
                // within and across passes the last value in document order is written last.
                final Thread previous = mRingtoneThread;
                Thread ringtoneThread = new Thread() {
                    @Override
                    public void run() {
                        String ringtone = val;
                        // The default notification URI is stored as is. Any other value is
                        // converted through NotificationUtil, and the raw value is kept when
                        // conversion returns null. Conversion runs before the join, so it may
                        // overlap the previous writer; only the writes are ordered.
                        if (!android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()
                                .equals(val)) {
                            final String internalValue = NotificationUtil
                                    .convertNotificationPathToInternalUri(mContext, val);
                            if (internalValue != null) {
                                ringtone = internalValue;
                            }
                        }
                        if (previous != null) {
                            try {
                                previous.join();
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag; the write below still happens.
                                Thread.currentThread().interrupt();
                            }
                        }
                        // rtime is true only when the ringtone existed before this init, so a
                        // value written by the default pass does not block the CMZ value.
                        putAndCommitString("pref_key_ringtone",
                            ringtone, rtime, mPrefs);
                    }
                };
                // Recorded before start so the next ringtone setting waits for this thread.
                mRingtoneThread = ringtoneThread;
                ringtoneThread.start();
            } else if (key.equals(SETTING_NOTIFICATION_RINGTONE_VISIBILITY)) {
                putBoolean("pref_key_ringtone_visibility", val, runtime);
            } else if (key.equals(SETTING_NOTIFICATION_VIBRATION)) {
                putBoolean("pref_key_vibrate", val, runtime);
            } else if (key.equals(SETTING_NOTIFICATION_VIBRATION_VISIBILITY)) {
                putBoolean("pref_key_vibrate_visibility",
                        val, runtime);
            } else if (key.equals(SETTING_MAX_RECIPIENTS)) {
                // Integer settings throw NumberFormatException on text like "abc" or "3000000000";
                // apply logs it and skips the setting.
                putInt("semc_pref_key_max_recipients", val, runtime);
            } else if (key.equals(SETTING_MMS_MAX_SIZE)) {
                putInt("semc_pref_key_mms_max_size", val, runtime);
            } else if (key.equals(SETTING_MMS_MAX_OBJECTS)) {
                putInt("semc_pref_key_mms_max_objects", val, runtime);
            } else if (key.equals(SETTING_SMS_MAX_SEGMENTS)) {
                putInt("semc_pref_key_sms_max_segments", val, runtime);
            } else if (key.equals(SETTING_MMS_TRIGGER_RECIPIENTS)) {
                putInt("semc_pref_key_mms_trigger_recipients", val, runtime);
            } else if (key.equals(SETTING_MMS_TRIGGER_SMS_SEGMENTS)) {
                putInt("semc_pref_key_mms_trigger_sms_segments", val, runtime);
            } else if (key.equals(SETTING_MMS_TRIGGER_PDU_BYTES)) {
                putInt("semc_pref_key_mms_trigger_pdu_bytes", val, runtime);
            // Exp settings
            } else if (key.equals(SETTING_ENABLE_FORCE_MESSAGE_TYPE)) {
                putBoolean("semc_pref_key_enable_force_message_type", val, runtime);
            } else if (key.equals(SETTING_DISABLE_MMS)) {
                putBoolean("semc_pref_key_disable_mms", val, runtime);
            } else if (key.equals(SETTING_CHARACTER_CONVERSION)) {
                putBoolean("semc_pref_key_character_conversion", val, runtime);
            } else if (key.equals(SETTING_CHARACTER_CONVERSION_VISIBILITY)) {
                putBoolean(
                    "semc_pref_key_character_conversion_visibility", val, runtime);
            } else if (key.equals(SETTING_IMAGE_RESOLUTION)) {
                putString(
                    "semc_pref_key_image_resolution", val, runtime);
            } else if (key.equals(SETTING_VIDEO_CONTAINER_FORMAT)) {
                putString(
                        "semc_pref_key_video_container_format", val, runtime);
            } else if (key.equals(SETTING_ENABLE_MMS_SUBJECT)) {
                putBoolean(
                    "semc_pref_key_enable_mms_subject", val, runtime);
            } else if (key.equals(SETTING_USE_SC_TIMESTAMP)) {
                putBoolean("semc_pref_key_use_sc_timestamp", val, runtime);
            } else if (key.equals(SETTING_DISABLE_H264)) {
                putBoolean("semc_pref_key_disable_h264", val, runtime);
            } else if (key.equals(SETTING_ENABLE_SLIDESHOW_EDITOR)) {
                putBoolean("semc_pref_key_enable_slideshow_editor", val, runtime);
            } else if (key.equals(SETTING_SHOW_PARTICIPANTS_IN_MESSAGE_HEADER)) {
                putBoolean("semc_pref_key_show_participants_in_message_header",
                        val, runtime);
            } else if (key.equals(SETTING_MIMETYPE_FROM_FILE_EXTENSION)) {
                putBoolean("semc_pref_key_mimetype_from_file_extension", val, runtime);
            } else if (key.equals(SETTING_NOTIFICATION_LED_ENABLED)) {
                putBoolean("semc_pref_key_notification_led_enabled", val, runtime);
            } else if (key.equals(SETTING_NOTIFICATION_LED_ENABLED_VISIBILITY)) {
                putBoolean("semc_pref_key_notification_led_enabled_visibility",
                    val, runtime);
            } else if (key.equals(SETTING_CELLBROADCAST_ENABLED)) {
                putBoolean("semc_pref_key_cellbroadcast_enabled",
                    val, runtime);
            } else if (key.equals(SETTING_CELLBROADCAST_ENABLED_VISIBILITY)) {
                putBoolean("semc_pref_key_cellbroadcast_enabled_visibility", val, runtime);
            } else if (key.equals(SETTING_ENABLE_SAVE_DRAFT_DIALOG)) {
                putBoolean(
                        "semc_pref_key_enable_save_draft_dialog", val, runtime);
            } else if (key.equals(SETTING_ENABLE_MMS_PREVIEW)) {
                putBoolean("semc_pref_key_enable_mms_preview", val, runtime);
            } else if (key.equals(SETTING_BUBBLE_ALIGN_REVERSE)) {
                putBoolean("semc_pref_key_bubble_align_reverse", val, runtime);
            } else if (key.equals(SETTING_ENABLE_AUTO_TRIM_LARGE_VIDEO)) {
                putBoolean("semc_pref_key_enable_auto_trim_large_video", val, runtime);
            } else if (key.equals(SETTING_ENABLE_CONVERSATIONS_LINKIFY)) {
                putBoolean("semc_pref_key_enable_conversations_linkify",
                    val, runtime);
            } else if (key.equals(SETTING_ENABLE_CITYID)) {
                putBoolean("semc_pref_key_cityid_enabled", val, runtime);
            } else if (key.equals(SETTING_ENABLE_USE_WHITE_THEME)) {
                putBoolean("semc_pref_key_enable_use_white_theme",
                    val, runtime);
            } else if (key.equals(SETTING_STRICT_PHONENUMBER_COMPARISON_PREFIX)) {
                putString(
                        "semc_pref_key_strict_phonenumber_comparison_prefix",
                        val, runtime);
            } else if (key.equals(SETTING_KEY_ENABLE_AUTO_ADD_SUBJECT)) {
                putBoolean("semc_pref_key_enable_auto_add_subject", val, runtime);
            } else if (key.equals(SETTING_MMS_VERSION)) {
                putInt("semc_pref_key_mms_version", val, runtime);
            } else if (key.equals(SETTING_ENABLE_ATTACHMENT_INDICATOR)) {
                putBoolean(
                        "semc_pref_key_enable_attachment_indicator",
                        val, runtime);
            } else if (key.equals(SETTING_ENABLE_DOODLE)) {
                putBoolean("semc_pref_key_enable_doodle", val, runtime);
            } else if (key.equals(SETTING_KEY_SENDER_NAME_VISIBILITY)) {
                putBoolean("semc_pref_key_sender_name_visibility", val, runtime);
            } else if (key.equals(
                    "emergency_alerts_enabled")) {
                putBoolean(
                        "emergency_alerts_enabled",
                        val, runtime);
            } else if (key.equals(SETTING_KEY_SMSC_EDITABLE_VALUE)) {
                putInt("semc_pref_key_smsc_editable_value", val, runtime);
            }
        }

        /**
         * Uses its own editor and applies immediately, so the write does not depend on init's
         * commitPreferences or final apply.
         */
        private void putAndCommitString(String prefKey, String val, boolean runtime,
                SharedPreferences prefs) {
            if (!runtime || !prefs.contains(prefKey) || mIsMasterReset) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(prefKey, val);
                ed.apply();
            }
        }

        /**
         * A stored runtime string is kept whether or not this is a master reset.
         */
        private void putString(String prefKey, String val, boolean runtime) {
            if (!runtime || !mPrefs.contains(prefKey)) {
                mEditor.putString(prefKey, val);
            }
        }

        /**
         * The value is parsed only when it is written, so a bad value for a stored runtime key
         * raises no error.
         */
        private void putInt(String prefKey, String val, boolean runtime)
                throws IllegalArgumentException {
            if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
                mEditor.putInt(prefKey, Integer.parseInt(val));
            }
        }

        /**
         * Strict parsing: "TRUE" and "false" are accepted, while "1" or "yes" throw
         * IllegalArgumentException. Boolean.parseBoolean would turn those into false without
         * complaint.
         */
        private void putBoolean(String prefKey, String val, boolean runtime)
                throws IllegalArgumentException {
            if (!runtime || !mPrefs.contains(prefKey) || mIsMasterReset) {
                boolean boolVal;
                if (val.equalsIgnoreCase("true")) {
                    boolVal = true;
                } else if (val.equalsIgnoreCase("false")) {
                    boolVal = false;
                } else {
                    throw new IllegalArgumentException();
                }
                mEditor.putBoolean(prefKey, boolVal);
            }
        }
    }
}
