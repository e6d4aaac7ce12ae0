/*
 * Robolectric tests for ClientReceiver's referrer broadcast and for WEInspectorSDK's singleton and
 * coroutine scope. broadcast registers a t3.b waiter in ClientReceiver.pendingResponses, sends the
 * intent and runs the main looper so the receiver handles it. It then clears the list so no waiter
 * carries over into the next broadcast.
 */
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.bridavio.servicebase.receiver.ClientReceiver
import com.webengage.inspector.WEInspectorSDK
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientReceiverTest {
    private fun broadcast(intent: Intent): t3.b {
        val waiter = t3.b()
        // The list is shared with the receiver, so it is changed only under ClientReceiver.lock.
        synchronized(ClientReceiver.lock) { ClientReceiver.pendingResponses.add(waiter) }
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
        // Broadcasts are delivered on the main looper, so idling it makes delivery finish before
        // the waiter is checked.
        shadowOf(Looper.getMainLooper()).idle()
        synchronized(ClientReceiver.lock) { ClientReceiver.pendingResponses.clear() }
        return waiter
    }

    @Test
    fun referrerResponseReleasesTheWaiter() {
        val response = Bundle()
        response.putString("referrer", "campaign")
        val released = broadcast(Intent("com.farsitel.bazaar.referrer.get").putExtra("response", response))
        // A count of 0 means the latch was released, and c holds the response bundle.
        assertEquals(0L, released.b.count)
        assertEquals("campaign", released.c.getString("referrer"))

        val empty = broadcast(Intent("com.farsitel.bazaar.referrer.get"))
        assertEquals(0L, empty.b.count)
        // Without a response extra the waiter is still released, with an empty bundle.
        assertTrue(empty.c.isEmpty)

        val other = broadcast(Intent("com.farsitel.bazaar.other").putExtra("response", response))
        // A different action leaves the latch at 1.
        assertEquals(1L, other.b.count)
    }

    @Test
    fun sdkIsOneInstanceWhoseScopeRunsOffTheMainThread() {
        val pool = Executors.newFixedThreadPool(2)
        // Two threads call getInstance at the same time, so assertSame checks that both get one
        // instance.
        val instances = pool.invokeAll(List(2) { Callable { WEInspectorSDK.getInstance() } }).map { it.get() }
        pool.shutdown()
        assertSame(instances[0], instances[1])
        var worker: Thread? = null
        runBlocking { instances[0].scope.launch { worker = Thread.currentThread() }.join() }
        assertNotSame(Thread.currentThread(), worker)
        // Threads of Dispatchers.Default are named with the "DefaultDispatcher" prefix.
        assertTrue(worker!!.name.startsWith("DefaultDispatcher"))
    }
}
