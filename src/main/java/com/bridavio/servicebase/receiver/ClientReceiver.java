/*
 * Broadcast receiver that, on the referrer-get action, gives every entry in the shared static
 * pending list the intent's "response" bundle and calls countDown on its b field. Entries are left
 * in the list, and all access goes through the static lock.
 */
package com.bridavio.servicebase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import t3.b;

public final class ClientReceiver extends BroadcastReceiver {
    /**
     * Iterated under lock in onReceive, so any code that adds or removes entries must hold lock
     * too, or the iteration can fail with ConcurrentModificationException.
     */
    public static final ArrayList pendingResponses = new ArrayList();

    public static final Object lock = new Object();

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        synchronized (lock) {
            // Hand the referrer response to every waiting request and release it.
            Iterator iterator = pendingResponses.iterator();
            while (iterator.hasNext()) {
                b pending = (b) iterator.next();
                if (Intrinsics.areEqual(intent.getAction(), "com.farsitel.bazaar.referrer.get")) {
                    Bundle bundleExtra = intent.getBundleExtra("response");
                    // A missing bundle becomes an empty one, so c is never set to null by this
                    // path.
                    if (bundleExtra == null) {
                        bundleExtra = new Bundle();
                    }
                    pending.c = bundleExtra;
                    pending.b.countDown();
                }
            }
        }
    }
}
