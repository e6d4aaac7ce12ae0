// Stand-in for a shrunk library class: kotlin-stdlib's iterator over a sequence of regex matches.
package s7

import t7.f_2

class b(sequence: c_2) : Iterator<f_2> by sequence.matches.map(::f_2).iterator()
