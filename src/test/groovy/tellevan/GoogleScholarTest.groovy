/*
 * Runs the GoogleScholar source through FuiceMediator's search against the local scholar server
 * from Programs.startScholar, then checks paging, the attributes of one entry, the userQuery path
 * and entries without cluster id. It stops the server last, so the final search can only be
 * answered from the page cache.
 */
package tellevan

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tellevan.source.GoogleScholar

/** The scholar client's paging, entries and page cache, against the stand-in */
class GoogleScholarTest {

  @TempDir
  File dir

  @Test
  void searchesPagesKeepsEntriesAndRereadsTheCache() {
    HttpServer server = Programs.startScholar(dir)
    GoogleScholar.baseUrl = Programs.url(server)
    GoogleScholar.cacheDir = new File(dir, 'cache').path
    // use() puts both categories in scope, so the mediator's search with source 'GS' dispatches to
    // searchGS.
    Closure search = { Map args, String q -> use(FuiceMediator, GoogleScholar) { search(args, [q], 'GS') } }
    O all = search([maxPages: 0], 'language acquisition')
    // maxPages 0 follows every next link: 12 chapters give pages of 10 and 2.
    assert all.collect { it.id } == (1000..1011)*.toString()
    assert all[['1000', 'GS']].attr == [title: 'Chapter 0 on language acquisition topic0', authors: 'A Meier, B Huber',
      venue: 'Handbook of Language Acquisition', year: '2010', citations: '2', url: 'http://www.uzh.ch/ch0.pdf',
      fulltext: 'http://www.uzh.ch/ch0.pdf']
    assert search(null, 'language acquisition').size() == 10
    assert search([userQuery: 1], 'as_publication=Scientometrics').collect { it.id } == ['2002', '2003']
    assert search(null, 'without cluster').size() == 0
    assert GoogleScholar.withoutId.contains('An entry without cluster')

    server.stop(0)
    // The pages are cached under the md5 of their path, so the same searches find every page on
    // disk and give identical CSV.
    assert search([maxPages: 0], 'language acquisition').toCSV() == all.toCSV()
  }
}
