// Stand-in for a shrunk library class: kotlinx.coroutines' CoroutineScope.
package w7

import kotlinx.coroutines.CoroutineScope

interface w_2 : CoroutineScope
