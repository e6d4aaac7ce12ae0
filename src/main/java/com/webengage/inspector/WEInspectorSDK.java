package com.webengage.inspector;

import B7.d_2;

import D7.e_2;
import D7.f_2;

import I4.w6_2;

import w7.A_2;
import w7.K_2;

public final class WEInspectorSDK {
    public static final Companion Companion = new Companion();
    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built instance.
     */
    public static volatile WEInspectorSDK instance;

    public final d_2 scope;

    public WEInspectorSDK() {
        f_2 dispatcher = K_2.a;
        this.scope = A_2.b(w6_2.c(e_2.c, A_2.d()));
    }

    public static final WEInspectorSDK getInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {
        public final WEInspectorSDK getInstance() {
            WEInspectorSDK instance = WEInspectorSDK.instance;
            if (instance == null) {
                synchronized (this) {
                    // Read again under the lock so that two threads racing past the first check
                    // still create only one instance.
                    instance = WEInspectorSDK.instance;
                    if (instance == null) {
                        instance = new WEInspectorSDK();
                        WEInspectorSDK.instance = instance;
                    }
                }
            }
            return instance;
        }
    }
}
