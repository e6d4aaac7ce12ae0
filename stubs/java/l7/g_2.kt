// Stand-in for a shrunk library class: Kotlin's Intrinsics (kotlin-stdlib), with the members that the code calls.
@file:JvmName("g_2")

package l7

import kotlin.jvm.internal.Intrinsics

fun a(first: Any?, second: Any?): Boolean = Intrinsics.areEqual(first, second)

fun b(value: Any?) = Intrinsics.checkNotNull(value)

fun d(value: Any?, expression: String) = Intrinsics.checkNotNullExpressionValue(value, expression)

fun e(value: Any?, parameter: String) = Intrinsics.checkNotNullParameter(value, parameter)

fun g(property: String) = Intrinsics.throwUninitializedPropertyAccessException(property)
