// Stand-in for a shrunk library class: kotlinx.coroutines' Dispatchers.IO.
@file:JvmName("e_2")

package D7

import kotlinx.coroutines.Dispatchers

@JvmField
val c = Dispatchers.IO
