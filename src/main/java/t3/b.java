package t3;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

/** A referrer request waiting for ClientReceiver to hand it the response bundle. */
public final class b {
    public final CountDownLatch b = new CountDownLatch(1);

    public Bundle c;
}
