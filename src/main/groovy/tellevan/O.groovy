/*
 * Keeps a set of OI objects keyed by the two-element list [id, source], so each pair is stored
 * once and a repeated add merges attributes into the stored object instead of adding a second one.
 * The operators all build on this map: << adds or merges, + copies the map and then adds the other
 * collection's objects one by one, - removes by map subtraction, and & keeps the keys found in
 * both through findAll. toCSV writes a header of _id, _source and every attribute name seen, then
 * one row per object. fromCSV reads rows back using column names the caller supplies.
 */
package tellevan

import au.com.bytecode.opencsv.CSVReader
import au.com.bytecode.opencsv.CSVWriter

/**
 * A collection (set) of objects fed into a map->reduce pipeline
 *
 */
class O implements Comparable { 
    /**
     * Keys are lists, and Groovy lists with equal elements are equal, so [1, 'A'] built at
     * different times finds the same entry.
     */
    Map objects=[:]
    /**
       Add an object to a collection. Only one object with a <tt>(id, source)</tt>
       can be in a collection. Adding a new object with an <tt>(id, source)</tt>
       that is already in the collection causes the attributes of the new object to
       be merged with the attributes of the
       existing object. So there can be only one object per source per id within
       a collection.
       
       @param b an object [OI] to add to the collection
       @return the collection (this)
     */
    O leftShift(OI b) { 
        if(objects[[b.id, b.source]] == null)
        objects[[b.id, b.source]] = b
        else {
            OI a = objects[[b.id, b.source]]
            // Incoming values overwrite existing ones on the stored object, and b itself is not
            // kept. Example: stored [a:1, b:2] plus incoming [b:3, c:4] gives [a:1, b:3, c:4].
            b.attr.each { k, v -> a.attr[k]=v }
        }
        return this
    }
    
    O leftShift(O b) {
        b.each { this << it }
        return this
    }
    
    /**
       Method for combining two collections. If an object with a specific <tt>(id,source)</tt>
       is present in both collections, then the attributes of the object in the second collection
       are merged into a copy of the object in the first collection. It doesn't make sense to concatenate
       collections whose objects come from the same source - objects with the same <tt>id</tt>
       will be merged into one. Concatenate only collections whose objects have different
       <tt>source</tt>-s.
       
       @param b A collection of objects
       @return a new collection containing objects from the original collection and the
       objects of the second collection, merged where they share an <tt>(id, source)</tt>.
     */
    O plus(O b) {
        // Copying into a new LinkedHashMap leaves this collection's map unchanged and keeps
        // insertion order; b's objects then pass through leftShift and merge on shared keys. A
        // distinct object of this collection is copied first, so it keeps its attributes; the same
        // object on both sides stays shared.
        b.objects.inject(new O(objects: new LinkedHashMap(objects))) { res, k, v ->
            OI a = res[k]
            if (a != null && !a.is(v)) res[k] = new OI(id: a.id, source: a.source, attr: new LinkedHashMap(a.attr))
            res << v
        }
    }
    
    /**
       Method for subtracting two collections. Every object in the second collection is checked
       against every object in the first collection. Those objects whose <tt>(id,source)</tt> are
       not in the second collection are added to a new collection, which is returned at the end.
       This is a very inefficient method for going through both collections (time is 
       O(<tt>p*q</tt>), where <tt>p</tt> is the size of the first collection and <tt>q</tt> is
       the size of the second collection).
       
       @param b the collection to subtract from the original collection
     */
    O minus(O b) {
        // Groovy's Map minus builds a new map, so neither operand's map is modified.
        new O(objects: objects - b.objects)
    }
    
    /**
       The logical intersection of the two collections. Only <tt>(id,source)</tt>-s that appear in 
       both collections will end up in the intersection of the two.
       
       @param b the collection to intersect with the original collection
       @return a new collection
     */
    O and(O b) {
        // The kept objects come from this collection, and b's attributes are not merged into them.
        findAll { b.objects[[it.id, it.source]] != null }
    }
    
    O findAll(Closure clos) {
        // The closure receives only the OI value, and the matches are placed in a new map inside a
        // new O.
        return new O(objects: objects.findAll { k, v -> clos(v) })
    }
    
    // always returns null
    MR multiply(O b) { null }
    
    int size() { objects.size() }
    
    String toString() { objects.toString() }
    
    def collect(Closure clos) { objects.collect { k, v -> clos(v) } }
    
    void each(Closure clos) { objects.each { k, v -> clos(v) } }
    
    void putAt(def k, def v) { objects[k] = v }
    
    OI getAt(def b) { objects[b] }
    
    boolean equals(def obj) { objects.equals(((O) obj).objects) }
                               
    /**
     * Equal maps have equal sizes, so equal collections get equal hashes, though many unequal ones
     * collide.
     */
    int hashCode() { objects.size() }
    
    int compareTo(def other) {
        O b = other
        // Size decides first: sizes 3 and 5 give -1.
        if(objects.size() != b.size())
        return objects.size().compareTo(b.size())
        
        // With equal sizes the result is 0 when nothing is left after subtraction and 1 otherwise,
        // never -1.
        return (objects - b.objects).size() == 0 ? 0 : 1
    }

    /**
       Get the names of all attributes in this collection. This is useful for outputting the results
       to CSV or for knowning what names to use for reduce operations whose jobs is to condense
       or aggregate a specific attribute whose name we don't know ahead of time.
       
       @return a list of attribute names (String[]) of all attributes that appear in the collection
     */
    String[] getAllAttributeNames() { 
        Map attrNames = [:]
        // The map acts as an ordered set, so names keep the order in which they were first seen;
        // the '1' values are unused.
        this.each { it.attr.keySet().each { a -> attrNames[a] = '1' } }
        return attrNames.keySet()
    }
        
    String toCSV() {
        String[] attr = getAllAttributeNames()
        StringWriter s = new StringWriter()
        CSVWriter csv = new CSVWriter(s) 
        csv.writeNext((String[]) attr.inject(['_id', '_source']) { res, a -> res << a })
        // Each row starts with id and source and then gives values in header order, so a missing
        // attribute gives a null cell.
        this.each { it ->
            csv.writeNext((String[]) attr.inject([it.id, it.source]) { res, a -> res << it.attr[a] })
        }
        csv.close()
        return s.getBuffer().toString()
    }
    
    /**
       Initialize a collection of objects from CSV.
       
       @param csv the CSV stream
       @param attr attribute names by column position (columns 0 and 1 hold id and source)
       @return the collection itself for further processing
     */
    O fromCSV(CSVReader csv, String... attr) {
        // attr[0] and attr[1] stand for the id and source columns and are not used as names. With
        // attr ('i', 's', 'x') and the row [7, A, 5], the result is id 7, source A, attr [x:'5'].
        // Rows that repeat an (id, source) pair are merged.
        csv.readAll().each { line ->
            this << new OI(id: line[0], source: line[1], attr: (2..<attr.size()).inject([:]) { res, pos -> res << [(attr[pos]): line[pos]] })
        }
        // The reader is closed here, so callers cannot read further from it.
        csv.close()
        return this
    }
}
