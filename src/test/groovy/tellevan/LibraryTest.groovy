/*
 * Builds small O and MR collections by hand and checks merging, set operations, CSV round trips,
 * the CSV file store, the mediator's search, match, map, compose and setAttr, and the Levenshtein
 * and Trigram matchers. Words is a category source that the mediator reaches as searchW and linkW,
 * giving objects of source 'W' without any network access.
 */
package tellevan

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** O, MR, the file store, the mediator and the string matchers, as the programs use them */
class LibraryTest {

  static OI oi(String id, String source, Map attr) { new OI(id: id, source: source, attr: attr) }

  /** A source: search words give one object each, a link gives the objects of each word */
  static class Words {
    /**
     * One object per search word, keyed by the word itself; n is its length and user echoes
     * args.userQuery.
     */
    static O searchW(self, Map args, String q) { new O() << oi(q, 'W', [n: q.size(), user: args?.userQuery]) }
    /**
     * Splits attribute t into words and returns one object per word, so a two-word text links to
     * two objects.
     */
    static O linkW(self, Map args, OI o) { o.attr.t.tokenize().inject(new O()) { r, w -> r << oi(w, 'W', [:]) } }
  }

  @Test
  void objectsMergeCombineAndRoundTripCsv() {
    OI a = oi('1', 'A', [x: 'a']), b = oi('2', 'A', [x: 'b']), c = oi('1', 'B', [y: 'c'])
    O o = new O() << a << b
    // Same (id, source) as a: its attributes are merged into a instead of adding a third object.
    o << oi('1', 'A', [y: 'd'])
    assert o.size() == 2 && a.attr == [x: 'a', y: 'd']
    O oc = new O() << c
    // + builds a new O; the size check on o shows the operands stay unchanged.
    O sum = o + oc
    assert sum.size() == 3 && o.size() == 2
    assert (sum - (new O() << oi('1', 'B', [:]))).collect { it } == [a, b]
    assert (sum & (new O() << oi('2', 'A', [:]))).collect { it } == [b]
    assert sum.getAllAttributeNames() as List == ['x', 'y']
    O back = DataStructures.fromCSV(sum.toCSV())
    // Columns are the union of attribute names; an object without an attribute reads back with ''.
    assert back.collect { [it.id, it.source, it.attr] } == [['1', 'A', [x: 'a', y: 'd']], ['2', 'A', [x: 'b', y: '']], ['1', 'B', [x: '', y: 'c']]]
  }

  @Test
  void mappingsSubtractInvertGroupAndRoundTripCsv() {
    OI a = oi('1', 'A', [t: 'a']), b = oi('2', 'A', [t: 'b']), c = oi('9', 'B', [t: 'c']), d = oi('8', 'B', [t: 'd'])
    MR m = new MR().add(a, c, 0.5).add(a, d, 1).add(b, d, 0.7)
    // MR minus drops the pair (a, d) whatever its similarity, here 1 against 0.
    assert (m - new MR().add(a, d, 0)).corr.keySet() == [[['1', 'A'], ['9', 'B']], [['2', 'A'], ['8', 'B']]] as Set
    assert m.inverse().corr[[['8', 'B'], ['2', 'A']]] == 0.7
    assert m.domain().collect { it.id } == ['1', '2'] && m.range().collect { it.id } == ['9', '8']
    assert m.findAll { x, y, s -> s > 0.6 }.size() == 2
    List groups = []
    // Groups follow the domain objects in insertion order: a has c and d, b has d only.
    m.eachGroup { o, g -> groups << [o.id, g.size()] }
    assert groups == [['1', 2], ['2', 1]]
    MR back = DataStructures.fromCSV(m.toCSV())
    // Similarities come back from CSV as strings, so 0.5 reads as '0.5'.
    assert back.corr == m.corr.collectEntries { k, v -> [k, v as String] }
    assert back.obj[['8', 'B']].attr == [t: 'd']
    // objects without attributes give only the _id and _source columns
    MR bare = new MR().add(oi('1', 'A', [:]), oi('9', 'B', [:]), 0.5)
    assert DataStructures.fromCSV(bare.toCSV()).corr == [([['1', 'A'], ['9', 'B']]): '0.5']
  }

  @Test
  void storeWritesFilesAndReadsThemBack(@TempDir File dir) {
    // Assigning a property writes <name>.csv; reading returns the assigned object itself.
    def ds = FuiceDataStoreFile.create('CSV', dir.path)
    MR m = new MR().add(oi('1', 'A', [t: 'a']), oi('2', 'B', [t: 'b']), 1)
    ds.libMapping = m
    assert ds.libMapping.is(m)
    File f = new File(dir, 'libMapping.csv')
    assert f.text == m.toCSV()
    f.renameTo(new File(dir, 'libStored.csv'))
    // A fresh store reads a file from disk by its name, here the renamed libStored.csv.
    assert FuiceDataStoreFile.create('CSV', dir.path).libStored.corr == [([['1', 'A'], ['2', 'B']]): '1']
  }

  @Test
  void mediatorSearchesMatchesMapsComposesAndSetsAttributes() {
    use(FuiceMediator, Words, StringSim) {
      // The duplicate 'ab' merges into one object, so two words give two objects.
      O found = search(['ab', 'abc', 'ab'], 'W')
      assert found.collect { [it.id, it.attr.n] } == [['ab', 2], ['abc', 3]]
      // With userQueries the mediator passes a set userQuery flag to searchW, seen here as 1.
      assert search([userQueries: ['q']], null, 'W').collect { it.attr.user } == [1]

      O docs = new O() << oi('1', 'D', [t: 'data match']) << oi('2', 'D', [t: 'data sets']) << oi('3', 'D', [t: 'date match'])
      // self matching keeps each pair once, the smaller id first
      MR same = match([threshold: 0.8, attr: ['t', 't']], docs, 'Levenshtein')
      assert same.corr.keySet() == [[['1', 'D'], ['3', 'D']]] as Set
      // linkW runs for each document; three two-word texts give 6 pairs of similarity 1.
      MR words = map(docs, 'W')
      assert words.size() == 6 && words.corr[[['2', 'D'], ['sets', 'W']]] == 1
      assert map(docs, { new O() << oi(it.id + 'x', 'X', [:]) }).corr.keySet()*.get(1) == [['1x', 'X'], ['2x', 'X'], ['3x', 'X']]
      // Mapping through an MR keeps only the pairs whose domain object is in the given O.
      assert map(new O() << oi('2', 'D', [:]), words).corr.keySet()*.get(1) == [['data', 'W'], ['sets', 'W']]
      // documents that share a word
      MR shared = compose(words, words.inverse())
      assert shared.corr.keySet().findAll { it[0][0] == '1' }*.get(1)*.get(0).sort() == ['1', '2', '3']
      // 'data sets' and 'date match' share no word, so the composition has no pair for them.
      assert !shared.corr[[['2', 'D'], ['3', 'D']]]
      // The closure gets each domain object and its pairs; every document has two words.
      setAttr(words, 'words', { o, m -> m.size() })
      assert docs.collect { it.attr.words } == [2, 2, 2]
    }
  }

  @Test
  void stringMatchersKeepPairsFromTheThresholdOn() {
    O x = new O() << oi('1', 'X', [n: 'Meier']) << oi('2', 'X', [n: 'Huber'])
    O y = new O() << oi('7', 'Y', [m: 'meyer']) << oi('8', 'Y', [m: 'Hubert'])
    use(FuiceMediator, StringSim) {
      // Levenshtein is case sensitive: Meier to meyer needs 2 edits, 1 - 2/5 = 0.6; Huber to
      // Hubert needs 1, 1 - 1/6 ≈ 0.833.
      assert match([attr: ['n', 'm']], x, y, 'Levenshtein').corr == [([['1', 'X'], ['7', 'Y']]): 0.6f, ([['2', 'X'], ['8', 'Y']]): 0.8333333f]
      assert match([threshold: 0.65, attr: ['n', 'm']], x, y, 'Levenshtein').size() == 1
      // @@m @me er# r## of 7 trigrams each, and 5 of huber's 7 in hubert's 8
      assert match([attr: ['n', 'm']], x, y, 'Trigram').corr == [([['1', 'X'], ['7', 'Y']]): 8 / 14d, ([['2', 'X'], ['8', 'Y']]): 10 / 15d]
      // 8/14 ≈ 0.571 falls below 0.6 and 10/15 ≈ 0.667 stays.
      assert match([threshold: 0.6, attr: ['n', 'm']], x, y, 'Trigram').size() == 1
      MR given = new MR().add(x[['2', 'X']], y[['8', 'Y']], 1).add(x[['2', 'X']], y[['7', 'Y']], 1)
      // Matching an MR only rescores its given pairs; Huber against meyer scores below the default
      // threshold and drops out.
      assert match([attr: ['n', 'm']], given, 'Trigram').corr.keySet() == [[['2', 'X'], ['8', 'Y']]] as Set
      // Huber to meyer needs 3 edits, 1 - 3/5 = 0.4, which passes 0.3.
      assert match([threshold: 0.3, attr: ['n', 'm']], given, 'Levenshtein').size() == 2
    }
  }
}
