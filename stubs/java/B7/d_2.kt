// Stand-in for a shrunk library class: kotlinx.coroutines' scope made from a context.
package B7

import kotlin.coroutines.CoroutineContext
import w7.w_2

class d_2(override val coroutineContext: CoroutineContext) : w_2
