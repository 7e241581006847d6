/*
 * Fetches the advertising id by binding Google Play services' identifier service directly. It
 * waits up to ten seconds for the binder, then makes one raw binder call whose reply string
 * becomes Info's id. The calling thread blocks through the wait, so a call from the main thread is
 * refused before any work starts.
 */
package in.co.cc.nsdk.utils.adinfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service, bound directly. It
 * blocks, so it must run off the UI thread; without Google Play services it throws.
 */
public class AdvertisingIdClient {

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Throws NameNotFoundException when Google Play services is not installed.
        context.getPackageManager().getPackageInfo("com.google.android.gms", 0);

        // The queue has capacity one: the connection callback offers the binder and poll hands it
        // to this thread. offer drops any later extra connection.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // bindService returns false when the service can't be bound, and in that case no binder
        // would ever arrive.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services connection failed");
        }
        try {
            // Waits at most ten seconds; null means the service never connected.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services did not connect");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Sends transaction 1 after the interface token. readException rethrows any error
                // the service reported before the id string is read.
                binder.transact(1, data, reply, 0);
                reply.readException();
                return new Info(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Unbinds on every path after a successful bind, including a timeout and a failed
            // transaction.
            context.unbindService(connection);
        }
    }
}
