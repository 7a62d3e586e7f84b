/*
 * One object of a collection: an id, the source it comes from and a map of attribute names to
 * values. The id is kept as a String, so objects made from numbers and objects read back from CSV
 * find the same (id, source) key in an O or MR.
 */
package tellevan

/**
 * An object instance within an {@link O} collection or an {@link MR} mapping
 */
class OI {
  String id
  String source
  Map attr = [:]
}
