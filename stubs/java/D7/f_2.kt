// Stand-in for a shrunk library class: the type of kotlinx.coroutines' default dispatcher, handing its
// work on to the dispatcher that it wraps.
package D7

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

class f_2(private val target: CoroutineDispatcher) : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = target.dispatch(context, block)
}
