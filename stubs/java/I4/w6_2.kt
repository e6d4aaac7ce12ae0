// Stand-in for a shrunk library class: kotlin-stdlib's CoroutineContext.plus.
@file:JvmName("w6_2")

package I4

import kotlin.coroutines.CoroutineContext

fun c(first: CoroutineContext, second: CoroutineContext) = first + second
