// Stand-in for a shrunk library class: kotlin-stdlib's sequence of regex matches.
package s7

class c_2(val matches: Sequence<MatchResult>)
