// Stand-in for a shrunk library class: Dispatchers.Main from kotlinx-coroutines-android.
@file:JvmName("o_2")

package B7

import kotlinx.coroutines.Dispatchers

@JvmField
val a = Dispatchers.Main
