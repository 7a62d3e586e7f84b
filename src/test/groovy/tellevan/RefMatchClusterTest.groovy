/*
 * Writes a DBF table of cited references and runs RefMatchCluster in a JVM of its own with a
 * lastname Levenshtein matcher at 0.85 and a journal_short Trigram matcher at 0.8. It checks the
 * match, cluster and aggregate outputs, first as CSV and then as DBF with a global threshold, and
 * the usage message when no input is given.
 */
package tellevan

import au.com.bytecode.opencsv.CSVReader
import com.hexiong.jdbf.DBFReader
import com.hexiong.jdbf.DBFWriter
import com.hexiong.jdbf.JDBField
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** RefMatchCluster run as a user runs it, on a small table of cited references */
class RefMatchClusterTest {

  @TempDir
  File dir

  /** von neumann, vonneuman and von neuma chain up; van der waals and vanderwaals are one name */
  void writeInput() {
    JDBField[] fields = [new JDBField('CR', 'C' as char, 100, 0), new JDBField('N_CR', 'N' as char, 10, 0),
                         new JDBField('PERC_YR', 'N' as char, 10, 2), new JDBField('RPY', 'N' as char, 4, 0),
                         new JDBField('PERC_ALL', 'N' as char, 10, 2)]
    DBFWriter w = new DBFWriter(new File(dir, 'in.dbf').path, fields, 'UTF-8')
    // Per record: PERC_YR is n/10, RPY is the year after the first comma and PERC_ALL is n/100.
    [['von neumann j, 1945, PHYS REV, V1', 5], ['vonneuman j, 1945, PHYS REV', 3], ['von neuma j, 1945, PHYS REV', 1],
     ['van der waals j, 1873, ANN PHYS', 2], ['vanderwaals j, 1873, ANN PHYS, V2', 6],
     ['smith a, 1990, NATURE', 2], ['smyth a, 1990, NATURE', 4]].each { cr, n ->
      w.addRecord([cr, n, n / 10, cr.split(', ')[1] as int, n / 100] as Object[])
    }
    w.close()
  }

  String run(List args) {
    def (code, out) = Programs.run(dir, 'tellevan.script.RefMatchCluster',
      ['-input=in.dbf', '-matcher=lastname,Levenshtein,0.85', '-matcher=journal_short,Trigram,0.8'] + args)
    // The program's output serves as the failure message.
    assert code == 0, out
    out
  }

  List<List<String>> csv(String name) {
    new CSVReader(new FileReader(new File(dir, name))).readAll().collect { it as List }
  }

  List<List> dbf(String name) {
    DBFReader r = new DBFReader(new File(dir, name).path)
    List rows = []
    while (r.hasNextRecord()) rows << (r.nextRecord() as List)
    r.close()
    rows
  }

  @Test
  void withoutInputPrintsUsage() {
    def (code, out) = Programs.run(dir, 'tellevan.script.RefMatchCluster', ['-matcher=lastname,Levenshtein,0.8'])
    // Without -input the program prints its usage and still exits with 0, before it starts.
    assert code == 0 && out.contains('-input is mandatory') && !out.contains('Program start')
  }

  @Test
  void matchesClustersAndAggregates() {
    writeInput()
    run(['-match=m.csv', '-cluster=c.csv', '-aggregate=a.csv'])
    def match = csv('m.csv')
    // The R._id column is looked up from the header because the D. columns before it follow the
    // input fields.
    int r = match[0].indexOf('R._id')
    assert match[0][-3..-1] == ['_sim', '_sim_lastname_Levenshtein', '_sim_journal_short_Trigram']
    // von neumann - von neuma (0.8) is below the threshold: only the chain joins them
    assert match[1..-1].collect { [it[0], it[r]] }.sort() == [['1', '2'], ['2', '3'], ['4', '5']]
    // The overall _sim 0.95 is the mean of the two matcher scores 0.9 and 1.0.
    assert match[1..-1].find { it[0] == '1' }[-3..-1]*.toFloat() == [0.95f, 0.9f, 1.0f]
    def cluster = csv('c.csv')
    assert cluster[0] == ['CR', 'N_CR', 'PERC_YR', 'RPY', 'PERC_ALL', 'clusterid']
    // Each record carries the position of the first record of its cluster as clusterid.
    assert cluster[1..-1].collect { it[-1] } == ['1', '1', '1', '4', '4', '6', '7']
    def aggregate = csv('a.csv')
    // One row per cluster: the CR of its most cited record (vanderwaals, 6 over 2) and summed N_CR
    // and PERC_YR, 5 + 3 + 1 = 9 and 0.9 for von neumann.
    assert aggregate[1..-1].collect { [it[0].split(',')[0], it[1] as int, it[2] as float, it[-1]] } == [
      ['von neumann j', 9, 0.9f, '1'], ['vanderwaals j', 8, 0.8f, '4'], ['smith a', 2, 0.2f, '6'], ['smyth a', 4, 0.4f, '7']]

    // the global threshold drops the von neumann pairs (averages 0.95 and 0.94)
    String out = run(['-threshold=0.96', '-cluster=c.dbf', '-aggregate=a.dbf'])
    assert out.contains('Match sizes are [3, 5]')
    // Without the von neumann pairs each of the first three records forms a cluster of its own.
    assert dbf('c.dbf').collect { it[-1] as int } == [1, 2, 3, 4, 4, 6, 7]
    def agg = dbf('a.dbf')
    assert agg.collect { [it[0].trim(), it[1] as int, it[-1] as int] } == [
      ['von neumann j, 1945, PHYS REV, V1', 5, 1], ['vonneuman j, 1945, PHYS REV', 3, 2], ['von neuma j, 1945, PHYS REV', 1, 3],
      ['vanderwaals j, 1873, ANN PHYS, V2', 8, 4], ['smith a, 1990, NATURE', 2, 6], ['smyth a, 1990, NATURE', 4, 7]]
    // PERC_ALL of the vanderwaals cluster is 0.02 + 0.06.
    assert agg[3][4] as float == 0.08f
  }
}
