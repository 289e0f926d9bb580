/*
 * Binder interface for a remote call-widget manager. Callers go through Proxy, which writes each
 * method's arguments into a Parcel and transacts with a numbered code. The service side extends
 * Stub, whose onTransact reads the same fields back and calls its own implementation. Each
 * method's code and field order must match between Proxy and onTransact, or values land in the
 * wrong parameters. Every method takes a package name string as its first argument.
 */
package com.velnenor.callwidgetframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.RemoteViews;

public interface ICallWidgetManager extends IInterface {

    /**
     * Transaction 1 in both Proxy and Stub; the boolean crosses the binder as int 1 or 0.
     */
    void setMenuItemVisible(String packageName, boolean visible) throws RemoteException;

    void setMenuItemStatus(String packageName, int status) throws RemoteException;

    void setMenuItemText(String packageName, String text) throws RemoteException;

    /**
     * Transaction 4; the icon id travels as a plain int and neither side checks it.
     */
    void setMenuItemIcon(String packageName, int iconId) throws RemoteException;

    /**
     * Transaction 5; status is written and read before iconId, so both sides must keep that order
     * or the two values swap without any error.
     */
    void setMenuItemIconForStatus(String packageName, int status, int iconId) throws RemoteException;

    /**
     * Transaction 6; a null remoteViews is allowed, is sent as a 0 marker with no views data, and
     * arrives on the service side as null.
     */
    void setWidgetView(String packageName, RemoteViews remoteViews, int layoutId) throws RemoteException;

    void clearWidgetView(String packageName, int layoutId) throws RemoteException;

    /**
     * Transaction 8, the only method with a result, which comes back in the reply as an int after
     * the exception header.
     */
    boolean isWidgetFocused(String packageName, int layoutId) throws RemoteException;

    /**
     * Transactions 9 and 10 send the color as a raw int, exactly as given.
     */
    void setMenuItemBackgroundColor(String packageName, int color) throws RemoteException;

    void setMenuItemTextColor(String packageName, int color) throws RemoteException;

    /**
     * Service-side base: an implementation subclasses it and supplies the ten methods, and
     * onTransact sends each incoming code to the matching one.
     */
    public static abstract class Stub extends Binder implements ICallWidgetManager {

        /**
         * A null binder gives null. Otherwise the binder is asked for a local object under the
         * interface descriptor. Only if that object is an ICallWidgetManager is it returned
         * directly, so calls skip parceling. Any other case gets a new Proxy around the binder,
         * and every call then goes through transact.
         */
        public static ICallWidgetManager asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
            if (iinterface != null && (iinterface instanceof ICallWidgetManager)) {
                return (ICallWidgetManager) iinterface;
            } else {
                return new Proxy(ibinder);
            }
        }

        /**
         * Each numbered case first checks the interface token Proxy wrote, then reads the fields
         * in the order Proxy wrote them. It calls the implementation and writes an empty exception
         * header so that Proxy's readException passes. Codes not listed go to Binder's default
         * handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);

                // Replies with the interface descriptor alone, without checking a token or writing
                // an exception header.
                case 1598968902:
                    reply.writeString("com.velnenor.callwidgetframework.ICallWidgetManager");
                    return true;

                case 1:
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    // Any nonzero int reads as true, which matches Proxy writing 1 or 0.
                    setMenuItemVisible(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    setMenuItemStatus(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;

                case 3: {
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    String packageName = data.readString();
                    String text = data.readString();
                    setMenuItemText(packageName, text);
                    reply.writeNoException();
                    return true;
                }

                case 4: {
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    String packageName = data.readString();
                    int iconId = data.readInt();
                    setMenuItemIcon(packageName, iconId);
                    reply.writeNoException();
                    return true;
                }

                case 5: {
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    String packageName = data.readString();
                    int status = data.readInt();
                    int iconId = data.readInt();
                    setMenuItemIconForStatus(packageName, status, iconId);
                    reply.writeNoException();
                    return true;
                }

                case 6: {
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    String packageName = data.readString();
                    RemoteViews remoteViews;
                    // The leading int says whether a RemoteViews follows. Zero means null and no
                    // views data, so the marker must be read first to keep layoutId lined up with
                    // what Proxy wrote.
                    if (data.readInt() != 0) {
                        remoteViews = (RemoteViews) RemoteViews.CREATOR.createFromParcel(data);
                    } else {
                        remoteViews = null;
                    }
                    int layoutId = data.readInt();
                    setWidgetView(packageName, remoteViews, layoutId);
                    reply.writeNoException();
                    return true;
                }

                case 7: {
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    String packageName = data.readString();
                    int layoutId = data.readInt();
                    clearWidgetView(packageName, layoutId);
                    reply.writeNoException();
                    return true;
                }

                case 8: {
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    String packageName = data.readString();
                    int layoutId = data.readInt();
                    boolean focused = isWidgetFocused(packageName, layoutId);
                    // The header must come before the result because Proxy calls readException
                    // before readInt. Reversed, Proxy would read the result int as the header.
                    reply.writeNoException();
                    reply.writeInt(focused ? 1 : 0);
                    return true;
                }

                case 9: {
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    String packageName = data.readString();
                    int color = data.readInt();
                    setMenuItemBackgroundColor(packageName, color);
                    reply.writeNoException();
                    return true;
                }

                case 10: {
                    data.enforceInterface("com.velnenor.callwidgetframework.ICallWidgetManager");
                    String packageName = data.readString();
                    int color = data.readInt();
                    setMenuItemTextColor(packageName, color);
                    reply.writeNoException();
                    return true;
                }
            }
        }

        /**
         * Client side: each method takes a request and a reply parcel from the pool, writes the
         * token and arguments, and transacts with flags 0, so the call blocks for the reply. It
         * then rethrows any exception the service reported. The finally block returns both parcels
         * to the pool even when transact or readException throws.
         */
        static final class Proxy implements ICallWidgetManager {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return mRemote;
            }

            public final void setMenuItemVisible(String packageName, boolean visible)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    data.writeInt(((visible) ? 1 : 0));
                    mRemote.transact(1, data, reply, 0);
                    // Throws here if the service side wrote an exception instead of a normal
                    // header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void setMenuItemStatus(String packageName, int status)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    data.writeInt(status);
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void setMenuItemText(String packageName, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    data.writeString(text);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void setMenuItemIcon(String packageName, int iconId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    data.writeInt(iconId);
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void setMenuItemIconForStatus(String packageName, int status, int iconId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    data.writeInt(status);
                    data.writeInt(iconId);
                    mRemote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void setWidgetView(String packageName, RemoteViews remoteViews, int layoutId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    // Writes marker 1 followed by the views, or marker 0 and nothing else;
                    // onTransact reads the marker first to decide.
                    if (remoteViews != null) {
                        data.writeInt(1);
                        remoteViews.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(layoutId);
                    mRemote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void clearWidgetView(String packageName, int layoutId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    data.writeInt(layoutId);
                    mRemote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final boolean isWidgetFocused(String packageName, int layoutId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    data.writeInt(layoutId);
                    mRemote.transact(8, data, reply, 0);
                    // The result is read only after readException confirms success, and any
                    // nonzero int counts as focused.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void setMenuItemBackgroundColor(String packageName, int color)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    data.writeInt(color);
                    mRemote.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void setMenuItemTextColor(String packageName, int color)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velnenor.callwidgetframework.ICallWidgetManager");
                    data.writeString(packageName);
                    data.writeInt(color);
                    mRemote.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
