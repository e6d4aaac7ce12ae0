/*
 * Lazily creates one process-wide instance with double-checked locking. The instance gets a
 * coroutine scope on the IO dispatcher under a supervisor job, so one failing child does not
 * cancel the others.
 */
package com.webengage.inspector;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class WEInspectorSDK {
    public static final Companion Companion = new Companion();
    /**
     * volatile lets the unlocked first read in Companion.getInstance see a fully constructed
     * object rather than a partly published one.
     */
    public static volatile WEInspectorSDK instance;

    public final CoroutineScope scope;

    public WEInspectorSDK() {
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));
    }

    public static final WEInspectorSDK getInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {
        public final WEInspectorSDK getInstance() {
            WEInspectorSDK instance = WEInspectorSDK.instance;
            if (instance == null) {
                synchronized (this) {
                    // Re-read under the monitor, because another thread may have created the
                    // instance between the first check and taking the lock.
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
