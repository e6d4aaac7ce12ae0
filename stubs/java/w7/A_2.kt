// Stand-in for a shrunk library class: kotlinx.coroutines' scope, job and launch builders.
@file:JvmName("A_2")

package w7

import B7.d_2
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

fun b(context: CoroutineContext) = d_2(CoroutineScope(context).coroutineContext)

fun c() = Job()

fun d() = SupervisorJob()

fun u(
    scope: w_2,
    context: CoroutineContext?,
    start: CoroutineStart?,
    block: suspend CoroutineScope.() -> Unit,
    defaults: Int
): Job = scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)

fun g(scope: w_2) = scope.cancel()
