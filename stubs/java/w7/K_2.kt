// Stand-in for a shrunk library class: kotlinx.coroutines' Dispatchers.Default.
@file:JvmName("K_2")

package w7

import D7.f_2
import kotlinx.coroutines.Dispatchers

@JvmField
val a = f_2(Dispatchers.Default)
