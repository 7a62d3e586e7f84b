/*
 * Keeps similarity results between pairs of objects: every object goes into the shared O
 * container, while corr maps a key of two id/source pairs (domain first, range second) to a
 * similarity. Iteration methods turn each key back into objects through obj, and add fills obj
 * before it records a correlation. Set operations, filtering, grouping and inversion build MR
 * instances from these pairs. toCSV writes a flat column layout, and fromCSV reads it back.
 */
package tellevan

import au.com.bytecode.opencsv.CSVReader
import au.com.bytecode.opencsv.CSVWriter

/**
 * Data class to store the results of a similarity computation of two objects of the same type.
 * This class holds a reference to all objects (O instance) and
 * a Map, which holds the correlation - a map of a list consisting
 * of the id/source of the domain and range object and a float representing
 * the similarity.
 */

class MR {

  /**
   * Holds the objects that corr keys refer to; findAll hands this same instance to its result
   * instead of building a new one.
   */
  O obj = new O() // Store objects
  /**
   * Keys are [[domainId, domainSource], [rangeId, rangeSource]]; adding the same pair again
   * overwrites the earlier similarity.
   */
  Map corr = [:] // Store correlations

  @Override
  String toString() {
    corr.toString()
  }

  /**
   * Counts correlations, not objects, so objects added only through leftShift(O) do not change the
   * result.
   */
  int size() {
    corr.size()
  }

  ///// Internal Methods

  /**
   * Add an object pair and a similarity to this container
   * <p/>
   * Note that similarity must be a number. No attempt is made to
   * convert on the fly.
   * @param o1 domain object
   * @param o2 range object
   * @param sim similarity
   * @return this object
   */
  MR add(OI o1, OI o2, sim) {
    obj << o1
    obj << o2
    corr[[[o1.id,o1.source],[o2.id,o2.source]]] = sim
    this
  }

  /**
   * Add all elements of m2
   *
   * @param m2 MR object to add to this one
   * @return this object
   */
  MR add (MR m2) {

    // m2.each resolves the objects from m2's own obj container, and add then stores them in this
    // one.
    m2.each { o1, o2, sim ->
      add(o1,o2,sim)
    }

    this
  }

  /**
   * Synonym for add(MR m2)
   * @param m2 MR object to add
   * @return this object
   */
  MR leftShift (MR m2) {
    return add(m2)
  }

  /**
   * Add the objects from the O instance to the list.
   * Caution: they will not be part of any correlations.
   * @param o objects to add
   * @return this object
   */
  MR leftShift (O o) {
    o.each {
      obj << it
    }

    this

  }
  /**
   * Intersection ("and") of this and m2.
   * Not implemented yet.
   * @param m2 to compute the intersection with
   * @return always null
   */
  MR and(MR m2) {
    return null
  }

  /**
   * Remove the elements of m2 from this MR
   * @param m2 MR to substract
   * @return the resulting MR
   */
  MR minus(MR m2) {
    MR res = new MR()

    each { o1, o2, sim ->
      if (m2.corr[[[o1.id,o1.source],[o2.id,o2.source]]] == null) { // Element not in other MR
        res.add(o1,o2,sim)
      }
    }
    return res
  }


  ///// Information Retrieval
  /**
   * Execute the given closure for each element of the mapping
   * @param clos The closure to execute
   */
  void each(Closure clos) {
    // k[0] and k[1] are the domain and range id/source pairs, used here to fetch the objects from
    // obj.
    corr.each { k,v ->
      clos.call(obj[k[0]],obj[k[1]],v)
    }
  }

  /**
   * Iterate over the results and group all values with the same
   * domain together. For these, call the given closure with
   * the domain and MR as parameters
   * @param clos Closure to execute for each group
   */
  void eachGroup(Closure clos) {

    Map groupedMR = [:]
    // Groups by the domain object itself, so each group is a new MR holding only that domain's
    // pairs.
    each { o1, o2, v ->
      groupedMR[o1] = groupedMR[o1] ?: new MR()
      groupedMR[o1].add(o1,o2,v)
    }

    groupedMR.each {k,v ->
      clos.call(k,v)
    }

  }

  /**
   * Similar to {@link #each(Closure)}, but only elements returning true
   * when given to the closure will be in the resulting MR object
   * @param clos Closure with three parameters for domain, range and similarity value
   * @return A new MR object with elements matching the criteria
   */
  MR findAll(Closure clos) {
    // The closure sees the similarity converted to a double, but the kept entries retain their
    // original values.
    new MR(obj:obj,
        corr:corr.findAll {k,v ->
          /*
           * de-reference the obj id/source pair from the obj map of this
           * class and hand them to the closure as OI instances.
           */
          clos.call( obj[k[0]],obj[k[1]],new Double(v).doubleValue())
        })
  }

  /**
   * Return all domain instances of this MR
   * @return A {@link O} instance with all unique domain instances
   */
  O domain() {
    corr.inject(new O()) { res, k, v ->
      res << obj[k[0]]
    }
  }

  /**
   * Return all range instances of this MR
   * @return A {@link O} instance with all unique range instances
   */
  O range() {
    corr.inject(new O()) { res, k, v ->
      res << obj[k[1]]
    }
  }


  ///// Modify
  /**
   * Return the inverse of this mapping. I.e. domain and
   * range of all mapping elements are switched.
   * @return new {@link MR} instance, where domain and range are switched
   */
  MR inverse() {
    // res.add returns res, so inject keeps adding to the same new MR.
    corr.inject(new MR()) { res, k, v ->
      res.add(obj[k[1]],obj[k[0]],v)
    }
  }


  ///// Export

  /**
   * Create a CSV Representation of this MR instance that will have all attributes of
   * domain and range instances as well as the similarity of the mapping
   * @return CSV as String with a heading line as first line
   */
  String toCSV() {

    // Get all attribute names of the domain and range objects
    def attrO = [domain(),range()].collect {it.getAllAttributeNames()}

    // Build a list of attribute names for the MR
    List attrM = []
    // Each name list is prefixed with _id and _source and then with D. or R.; for domain and range
    // attributes [name] the header becomes D._id, D._source, D.name, R._id, R._source, R.name,
    // _sim.
    attrO.collect { it.inject(['_id','_source']) {k,v -> k<<v} }
      .eachWithIndex {attr,pos ->
        attrM << attr.collect { ((pos==0)?'D.':'R.')+it }
    }
    attrM << "_sim"
    attrM=attrM.flatten()

    StringWriter s = new StringWriter()
    CSVWriter csv = new CSVWriter(s)
    // Write header line
    csv.writeNext((String[]) attrM)

    // Write data lines
    each { o1, o2, sim ->
      List line = []
      // Values follow the attrO order so that each column lines up with the header written above.
      [o1,o2].eachWithIndex { o, pos ->
        line << attrO[pos].inject([o.id,o.source]) { res, a ->
          res << o.attr[a]
        }
      }
      line << sim
      csv.writeNext((String[]) line.flatten())
    }
    // Closing flushes the writer into the StringWriter before its buffer is read.
    csv.close()
    s.getBuffer().toString()
  }

  /**
   * Initialize MR from the given csv reader.
   * This expects headers such as
   * "D._id","D._source", "R._id","R._source", "_sim"
   * @param csv reader to read the lines from; closed afterwards
   * @param attr header names of the columns
   * @return this object
   */
  MR fromCSV(CSVReader csv, String... attr) {
    // pos marks where the range columns begin; for the header D._id, D._source, D.name, R._id,
    // R._source, R.name, _sim it is 3, so columns 0..2 describe the domain, 3..5 the range and 6
    // the similarity.
    Integer pos = attr.findIndexOf {it.equals('R._id')}
    // Removes the two-character D. or R. prefix so the names can serve as attribute keys; the last
    // column is read only as the similarity.
    attr = attr*.substring(2)
    csv.readAll().each { line ->
       def pair = [0..<pos, pos..<attr.size()-1].collect {
        // Within each column range the first index is the id, the second the source, and the rest
        // are attributes keyed by their stripped header names.
        new OI(id:line[it[0]],
               source:line[it[1]],
               attr: it.drop(2).inject([:]) { res,i -> res<<[(attr[i]):line[i]]})
      }

      // The similarity is passed on as the value read from the last column.
      add(pair[0], pair[1], line[attr.size()-1])
    }
    csv.close()
    this
  }
}
