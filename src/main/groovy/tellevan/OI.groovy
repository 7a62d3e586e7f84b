/*
 * One object of a collection: an id, the source it comes from and a map of attribute names to
 * values. The id is kept as a String, so objects made from numbers and objects read back from CSV
 * find the same (id, source) key in an O or MR. Two objects are equal when their id and source
 * are, whatever their attributes, so O's minus drops them by (id, source).
 */
package tellevan

import groovy.transform.EqualsAndHashCode

/**
 * An object instance within an {@link O} collection or an {@link MR} mapping
 */
@EqualsAndHashCode(includes = ['id', 'source'])
class OI {
  String id
  String source
  Map attr = [:]
}
