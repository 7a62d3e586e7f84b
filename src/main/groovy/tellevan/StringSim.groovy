/*
 * Scores pairs of objects from two collections by the similarity of one string attribute each,
 * keeping only pairs whose score reaches a threshold (default 0.5) in a new MR built over both
 * collections. Each matcher compares every pair when no MR is given, otherwise only the pairs that
 * MR lists. Levenshtein scoring uses the simmetrics library, while trigram scoring turns each
 * value into a sorted list of packed trigrams that matchSim merges to get a Dice coefficient.
 */
package tellevan

import uk.ac.shef.wit.simmetrics.similaritymetrics.Levenshtein

class StringSim{

  static MR matchLevenshtein(self, Map args, O Ox, O Oy, MR m = null) {
    def result = new MR(obj: Ox + Oy)
    def threshold = args['threshold'] ?: 0.5
    if (m == null) {
      Integer noOfPairs = Ox.size() * Oy.size()
      Integer counter = 0
      Integer progress = 10

      Levenshtein l = new Levenshtein()
      OI[] compObj = Ox.collect{it}
      // Kept index-aligned with compObj so each index in the batchCompareSet result maps back to
      // its Ox object; attr[0] names the Ox attribute and attr[1] the Oy attribute.
      String[] compString = Ox.collect{it.attr[args['attr'][0]]}
      Oy.each{ OI obj2 ->
        def y = obj2.attr[args['attr'][1]]
        counter += compString.size()
        if (noOfPairs > 0 && counter * 100 / noOfPairs >= progress) {
          progress += 10
        }
        l.batchCompareSet(compString,y).eachWithIndex{s,index ->
          if (s >= threshold) {
            OI obj1 = compObj[index]
            // Correspondences are keyed by a pair of [id, source] lists, one per side.
            result.corr[[[obj1.id,obj1.source],[obj2.id,obj2.source]]] = s
          }
        }
      }
    }
    else {
      Integer noOfPairs = m.size()
      Integer counter = 0
      Integer progress = 10

      Levenshtein l = new Levenshtein()
      m.each{ox,oy, v ->
        def x = ox.attr[args['attr'][0]]
        def y = oy.attr[args['attr'][1]]
        counter++
        if (counter * 100 / noOfPairs >= progress) {
          progress += 10
        }
        def s = l.getSimilarity(x,y)
        if (s >= threshold) {
          result.corr[[[ox.id,ox.source],[oy.id,oy.source]]] = s
        }
      }
    }
    result
  }

  static MR matchTrigram(self, Map args, O Ox, O Oy, MR m = null) {
    def trigram = [0:Ox,1:Oy].collect { index, obj ->
      def map = [:]
      obj.objects.each{ k, v ->
        def t = []
        // The '@@' prefix yields trigrams for the leading characters, so "ab" gives @@a, @ab, ab#,
        // b## with '#' filling missing trailing positions.
        def b = ('@@' + v.attr[args['attr'][index]]?.toLowerCase()).collect{ c -> (int) c }
        // each trigram packed into one number, missing trailing chars count as '#'
        b.eachWithIndex { val, pos ->
          t << b[pos]*256*256 + (b[pos+1]?:35)*256 + (b[pos+2]?:35)
        }
        // matchSim walks both lists in step like a merge, so this sort is required.
        t.sort()
        map.put(k,t)
      }
      map
    }

    def result = new MR(obj: Ox + Oy)
    def threshold = args['threshold'] ?: 0.5

    if (m == null) {
      Integer noOfPairs = trigram[0].size() * trigram[1].size()
      Integer counter = 0
      Integer progress = 10

      trigram[0].each{ x ->
        trigram[1].each{ y ->
          counter++
          if (counter * 100 / noOfPairs >= progress) {
            progress += 10
          }
          def s = matchSim(x.value,y.value,threshold)
          if (s > -1) {
            result.corr[[x.key,y.key]] = s
          }
        }
      }
    }
    else {
      Integer noOfPairs = m.size()
      Integer counter = 0
      Integer progress = 10

      m.each{ox,oy,v ->
        def x = trigram[0][[ox.id,ox.source]]
        def y = trigram[1][[oy.id,oy.source]]
        counter++
        if (counter * 100 / noOfPairs >= progress) {
          progress += 10
        }
        def s = matchSim(x,y,threshold)
        if (s > -1) {
          result.corr[[[ox.id,ox.source],[oy.id,oy.source]]] = s
        }
      }
    }
    result
  }

  // Dice coefficient of two sorted trigram lists, -1 if it cannot reach the threshold
  static double matchSim(x, y, th) {
    def iter = [x,y]*.iterator()
    def currVal = iter*.next()
    def length = [x,y]*.size()
    def remain = length.clone()
    def match = 0
    // Dice = 2*match/(l0+l1) >= th rearranges to this bound, e.g. lengths 4 and 6 with th 0.5 give
    // 2.5, so three matches are needed.
    def minMatch = th/2.0*(length[0]+length[1])
    // Stops once either list runs out or the items still left cannot lift match to minMatch.
    while (remain.min() > 0 && remain.min() + match >= minMatch) {
      def c = currVal.clone()
      match += c[0] == c[1] ? 1 : 0
      (0..1).each {
        if (c[it] <= c[1-it]) { //the smaller side advances, on a tie both do
          def o = iter[it].hasNext() ? iter[it].next() : null
          currVal[it] = o
          remain[it]--
        }
      }
    }
    // For example, three matches over lengths 4 and 6 give 6/10 = 0.6.
    match >= minMatch ? 2.0*match/(double)(length[0]+length[1]) : -1
  }

}
