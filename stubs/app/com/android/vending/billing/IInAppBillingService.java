// Stand-in for the Play billing service interface; with no store installed, a stand-in store answers unpaid.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    public static abstract class Stub extends Binder implements IInAppBillingService {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            if (binder != null) {
                IInterface local = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            // Generated Play billing code gives null for a null binder and wraps any other binder
            // in a proxy to the remote service; here both cases get UnpaidStore.
            return new UnpaidStore();
        }

        /** The stand-in store: nothing is owned and no purchase ever completes. */
        private static final class UnpaidStore implements IInAppBillingService {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                // The store's purchase screen; no app here answers it, so no purchase comes back.
                Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                        ActivityThread.currentApplication(), 0, purchase, PendingIntent.FLAG_IMMUTABLE));
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                // Always empty here; the Play service lists the account's owned items.
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return 8; // item not owned
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        }
    }
}
