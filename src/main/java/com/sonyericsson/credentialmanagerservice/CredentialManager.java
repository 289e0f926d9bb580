/*
 * Obtains a credential string from a bound remote service and passes it to a listener.
 * startObtainingCredential binds with an intent that names the caller. When the connection
 * arrives, onServiceConnected picks a credential id by checking whether the app is signed with the
 * developer signature and asks the service for that credential. It caches the result in a static
 * soft reference that getKey reads, reports it (or null on failure) to the listener, then unbinds.
 * The listener is read each time an outcome fires, so it must be set before the bind for a bind
 * failure to be reported.
 */
package com.sonyericsson.credentialmanagerservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.SoftReference;

/**
 * Class that handles communication with Credential Service.
 * <p>
 * How to use it:
 * <ul>
 * <li>Create credential manager object
 * <li>Provide CredentialListener object
 * <li>Start to obtain credential
 * <li>Your listener will get updated when key is ready
 * </ul>
 */
public class CredentialManager {

    private static final String TEST_KEY_ID = "";
    private static final String LIVE_KEY_ID = "";
    private static final String DEVELOPER_SIGNATURE = "";
    private static final Signature DEV_SIGNATURE = new Signature(DEVELOPER_SIGNATURE);
    private static final boolean DEBUG = false;
    private static final String TAG = "CredentialManager";
    private Context mContext;
    ICredentialManagerIpcService mCredMgrService = null;
    private CredentialListener mKeyListener = null;
    /**
     * Static, so a key obtained through one instance is visible to every caller of getKey; being
     * soft, it can be cleared by the garbage collector under memory pressure.
     */
    private static SoftReference<String> sKey = null;

    /**
     * Default constructor
     *
     * @param context
     */
    public CredentialManager(Context context) {
        mContext = context;
    }

    /**
     * Start the process of obtaining the key.
     */
    public void startObtainingCredential() {
        Intent credMgrIntent = new Intent(ICredentialManagerIpcService.class.getName());
        credMgrIntent.setPackage("com.sonyericsson.credentialmanagerservice");

        // The calling class name sent to the service depends on the signing check, so
        // developer-signed and release builds identify themselves differently.
        String className = "com.sonyericsson.conversations.location.ui.LocationActivity";
        if (isDevSigned(mContext)) {
            className = "com.sonyericsson.conversations.location.ui.LocationEditActivity";
        }
        credMgrIntent.putExtra("callingClass", className);
        credMgrIntent.putExtra("callingPackage", mContext.getPackageName());

        // On bind failure the listener gets null at once; on success the result arrives later
        // through serviceConnection.
        if (!mContext.bindService(credMgrIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            if (mKeyListener != null) {
                mKeyListener.onKeyObtained(null);
            }
            Log.e(TAG, "Cannot bind to server.");
        }
    }

    /**
     * Set your listener, do not set this if you do not want to listen to updates.
     *
     * @param listener
     */
    public void setCredentialListener(CredentialListener listener) {
        mKeyListener = listener;
    }

    /**
     * Get the key.
     *
     * @return the obtained key, or null if none is available
     */
    public static String getKey() {
        // Null both when no credential was ever obtained and when the soft reference has been
        // cleared.
        String key = null;
        if (null != sKey) {
            key = sKey.get();
        }
        return key;
    }

    /**
     * Holds the binding only long enough for one credential request; every path through
     * onServiceConnected ends by unbinding it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCredMgrService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCredMgrService = ICredentialManagerIpcService.Stub.asInterface(service);
            if (null != mCredMgrService) {
                // One-element array used as an out parameter: the service fills credArray[0], and
                // the int return carries the status.
                String[] credArray = new String[1];
                try {
                    String credentialId = LIVE_KEY_ID;
                    if (isDevSigned(mContext)) {
                        credentialId = TEST_KEY_ID;
                    } else {
                        credentialId = LIVE_KEY_ID;
                    }
                    int result = mCredMgrService.getCredential(credentialId, credArray);
                    // Zero means success; any other result is logged and reported as null, the
                    // same as a RemoteException or a null interface.
                    if (result == 0) {
                        sKey = new SoftReference<String>(credArray[0]);
                        if (null != mKeyListener) {
                            mKeyListener.onKeyObtained(credArray[0]);
                        }
                    } else {
                        Log.e(TAG, "Error getting credential, result=" + result);
                        if (null != mKeyListener) {
                            mKeyListener.onKeyObtained(null);
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Error calling credential service.");
                    if (null != mKeyListener) {
                        mKeyListener.onKeyObtained(null);
                    }
                }
            } else {
                Log.e(TAG, "mCredMgrService is null.");
                if (null != mKeyListener) {
                    mKeyListener.onKeyObtained(null);
                }
            }
            // Because of this unbind, each startObtainingCredential call yields at most one
            // request, and getting a fresh credential needs another call.
            mContext.unbindService(serviceConnection);
        }
    };

    /**
     *
     * @param context
     * @return true if build signature is set to dev signature
     */
    public static boolean isDevSigned(Context context) {
        boolean isDevSigned = false;
        String packageName = context.getApplicationInfo().packageName;
        PackageInfo myInfo;
        try {
            // GET_SIGNATURES is required so that myInfo.signatures is filled in for the comparison
            // below.
            myInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package name not found. Assuming this is not developer signed", e);
            return isDevSigned;
        }
        // One matching signature is enough; a package that cannot be found is treated as not
        // developer signed.
        for (Signature sign : myInfo.signatures) {
            if (DEV_SIGNATURE.equals(sign)) {
                isDevSigned = true;
                break;
            }
        }
        return isDevSigned;
    }
    /**
     * Called with the credential on success, or with null when binding, the service call or the
     * returned status fails.
     */
    public interface CredentialListener {
        void onKeyObtained(String key);
    }
}
