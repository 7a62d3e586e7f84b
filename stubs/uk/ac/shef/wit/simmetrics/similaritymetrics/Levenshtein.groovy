/*
 * Stand-in for the simmetrics Levenshtein metric, which no package registry serves. It has only
 * the members that StringSim calls and hands the edit distance on to commons-text.
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics

import org.apache.commons.text.similarity.LevenshteinDistance

class Levenshtein {

  /**
   * @return 1 - edit distance / length of the longer string, so 1 for equal strings and 0 for
   * strings with nothing in common; two empty strings give 1
   */
  float getSimilarity(String a, String b) {
    int longer = Math.max(a.length(), b.length())
    longer == 0 ? 1f : 1f - LevenshteinDistance.getDefaultInstance().apply(a, b) / (float) longer
  }

  /**
   * @return the similarity of each string of the set to the comparator, in the order of the set
   */
  float[] batchCompareSet(String[] set, String comparator) {
    set.collect { getSimilarity(it, comparator) } as float[]
  }
}
