/*
 * Starts one local scholar server for the whole class and hands its address to ChEval, NLEval and
 * Chemie through the gs.url property, which GoogleScholar reads. Each program runs in a JVM of its
 * own in a temporary directory, and the CSV files it leaves are read back with
 * DataStructures.fromCSV as O or MR.
 */
package tellevan

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** ChEval, NLEval and Chemie run against the scholar stand-in */
class ScholarProgramsTest {

  @TempDir
  static File tmp
  static HttpServer server
  static Map props

  @BeforeAll
  static void startScholar() {
    server = Programs.startScholar(tmp)
    props = ['gs.url': Programs.url(server)]
  }

  @AfterAll
  static void stopScholar() {
    server.stop(0)
  }

  /**
   * Typed def because a file holds either objects or a mapping.
   */
  static def read(File f) {
    DataStructures.fromCSV(f.getText('UTF-8'))
  }

  @Test
  void chevalStepsThenReport(@TempDir File dir) {
    File ds = new File(dir, 'cheval/ds_2012-03')
    ds.mkdirs()
    // The report step reads the stylesheet from cheval/cheval.css in its working directory.
    new File(dir, 'cheval/cheval.css').text = new File('cheval/cheval.css').text
    new File(dir, 'pubs.csv').text = '''Titel,Autoren,Publikationsorgan,Publikationstyp,Jahr
Trigram matching of bibliographic records,"Anna Meier, Carl Keller",Journal of Data,Article,2011
Chapter 0 on language acquisition topic0,"Anna Meier, Bea Huber",Handbook of Language Acquisition,Chapter,2010
A paper nobody indexed,Zora Unknown,Lost Proceedings,Article,2015
'''
    // The arguments name the steps to run, in order.
    def (code, out) = Programs.run(dir, 'tellevan.script.ChEval', ['pubs.csv', 'queryStrategyGS', 'matchCHGS'], props)
    assert code == 0, out
    // The two indexed titles are found; the third publication has no entry.
    assert read(new File(ds, 'gspubs_byTitle.csv')).collect { it.id }.sort() == ['1000', '2001']
    // author:Meier author:Keller finds 2001, author:Meier author:Huber the first page of chapters
    assert read(new File(ds, 'gspubs_byAuthors.csv')).size() == 11
    assert read(new File(ds, 'gspubs_byAuthorUZH.csv')).size() == 10
    MR m = read(new File(ds, 'matchCHGS.csv'))
    assert m.corr[[['1', 'xls'], ['2001', 'GS']]] == '1.0'
    // Rows of pubs.csv become objects of source 'xls' numbered from 1, and the unindexed third row
    // has no pair.
    assert m.domain().collect { it.id }.sort() == ['1', '2']

    // the check by hand: the equal titles are matches (2), the others not (0)
    m.corr.keySet().each { k -> m.corr[k] = k[1][0] in ['2001', '1000'] ? 2 : 0 }
    // manualAll.csv carries the marks for the following manualInspection step.
    new File(ds, 'manualAll.csv').text = m.toCSV()
    (code, out) = Programs.run(dir, 'tellevan.script.ChEval', ['manualInspection', 'getCitingPapers', 'generateHTMLResult'], props)
    assert code == 0, out
    File report = new File(dir, 'cheval/cheval.html')
    String html = report.text
    // 2001 is cited by 2002 and 2003, of which 2003 (Meier) is a self citation; 1000 is cited by
    // 2001 (Meier) and 2002
    assert html.contains('Trigram matching of bibliographic records (<a href=\'javascript:changeDisplay("gs", 1)\'>1</a>)')
    assert html.contains('changeDisplay("cit", 1)\'>2</a>&nbsp;<a href=\'javascript:changeDisplay("self", 1)\'>(1)</a>')
    assert html.contains('changeDisplay("cit", 2)\'>2</a>&nbsp;<a href=\'javascript:changeDisplay("self", 2)\'>(1)</a>')
    // A publication without a confirmed match shows a count of 0.
    assert html.contains('A paper nobody indexed (0)') && !html.contains('Trigram matching of bibliographic records (0)')
    assert html.contains('tr.gs')

    report.delete()
    (code, out) = Programs.run(dir, 'tellevan.script.ChEval', [], props)
    assert code == 0, out
    assert report.text == html
  }

  @Test
  void nlevalSearchesAllPagesOfEachBook(@TempDir File dir) {
    new File(dir, 'nl/ds').mkdirs()
    new File(dir, 'nl/MPINL_Book_Chapter_6.csv').text = '''Titel,Book Title
Chapter 3 on language acquisition topic3,Handbook of Language Acquisition
Chapter 11 on language acquisition topic11,Handbook of Language Acquisition
Self citation in matching,Scientometrics
'''
    // A pair matched before; the diff file has to leave it out.
    new File(dir, 'nl/ds/match_nlbooks.csv').text = '''"D._id","D._source","D.Titel","R._id","R._source","R.title","_sim"
"1","xls","Chapter 3","1003","GS","Chapter 3","1.0"
'''
    def (code, out) = Programs.run(dir, 'tellevan.script.NLEval', ['nl', '0', '0'], props)
    assert code == 0, out
    O gs = read(new File(dir, 'nl/ds/gspubs_byBookName_nlbooks.csv'))
    // Searching by book name pages through all 12 chapters and finds 2002 and 2003 by venue.
    assert gs.collect { it.id }.sort() == (1000..1011)*.toString() + ['2002', '2003']
    MR found = read(new File(dir, 'nl/ds/match_nlbooks2.csv'))
    MR diff = read(new File(dir, 'nl/ds/match_nlbooks_diff.csv'))
    assert found.corr[[['3', 'xls'], ['2003', 'GS']]] == '1.0'
    assert found.corr[[['1', 'xls'], ['1003', 'GS']]] == '1.0'
    assert diff.size() == found.size() - 1 && !diff.corr[[['1', 'xls'], ['1003', 'GS']]]
    // two pages of the handbook and one of Scientometrics
    assert new File(dir, 'nl/bc').list().size() == 3
  }

  @Test
  void chemieSearchesOneTitleAndStops() {
    def (code, out) = Programs.run(tmp, 'tellevan.script.Chemie', [], props)
    // Chemie ends with exit code 1; its last two lines must still be 1 and 3001.
    assert code == 1
    assert out.readLines()[-2..-1] == ['1', '3001']
  }
}
