// Stand-in for a shrunk library class: kotlin-stdlib's String.toLongOrNull.
@file:JvmName("p_2")

package t7

fun f(text: String) = text.toLongOrNull()
