// Stand-in for a shrunk library class: kotlin-stdlib's list of a regex match's group values.
package t7

class e_2(result: f_2) : List<String> by result.match.groupValues
