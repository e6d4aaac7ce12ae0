// Stand-in for a shrunk library class: kotlin-stdlib's Regex and its findAll.
package t7

import s7.c_2

class h_2(pattern: String) {
    val regex = Regex(pattern)

    companion object {
        @JvmStatic
        fun a(regex: h_2, input: CharSequence) = c_2(regex.regex.findAll(input))
    }
}
