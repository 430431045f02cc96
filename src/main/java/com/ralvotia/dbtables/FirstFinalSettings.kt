/*
 * Plain mutable holder, not persisted by Realm, of eight ints: two position/group/table triples
 * tagged with whichFinal and id.
 */
package com.ralvotia.dbtables

class FirstFinalSettings (whichFinal: Int, id: Int, pos1: Int, group1: Int, table1: Int, pos2: Int, group2: Int, table2: Int) {
    var whichFinal = whichFinal
    var id = id
   var pos1 = pos1
   var group1 = group1
   var table1 = table1
   var pos2 = pos2
   var group2 = group2
   var table2 = table2
}
