// Stand-in for a shrunk library class: kotlin-stdlib's MatchResult, with its cached group values in c.
package t7

class f_2(val match: MatchResult) {
    @JvmField
    var c: e_2? = null
}
