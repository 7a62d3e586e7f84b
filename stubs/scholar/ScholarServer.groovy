/*
 * Stand-in for the scholar site, which cannot be reached here: a small HTTP server on this machine
 * that answers the paths and parameters that tellevan.source.GoogleScholar sends from a CSV file
 * of publications (columns id, title, authors, venue, year, url, cites; cites holds the ids that
 * the publication cites, separated by blanks; an empty id gives an entry without cluster id).
 * It filters the records by q (words, author:NAME, OR), as_publication, cites and cluster, and
 * renders 10 entries a page from start on.
 * Start: ScholarServer <port> <csv file>
 */
package scholar

import au.com.bytecode.opencsv.CSVReader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.xml.XmlUtil

class ScholarServer {

  static void main(String[] args) {
    HttpServer server = start(args[0] as int, args[1])
    println "Scholar stand-in listening on http://127.0.0.1:${server.address.port}"
  }

  static HttpServer start(int port, String csvFile) {
    CSVReader csv = new CSVReader(new FileReader(csvFile))
    String[] header = csv.readNext()
    List<Map> records = csv.readAll().collect { String[] line -> [header, line].transpose().collectEntries() }
    csv.close()
    records.each { it.cites = (it.cites ?: '').tokenize() }
    HttpServer server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
    server.createContext('/scholar') { HttpExchange ex -> answer(ex, records) }
    server.start()
    server
  }

  private static void answer(HttpExchange ex, List<Map> records) {
    String rawQuery = ex.requestURI.rawQuery ?: ''
    Map params = rawQuery.tokenize('&').collectEntries { String p ->
      p.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }.with { [(it[0]): it.size() > 1 ? it[1] : ''] }
    }
    List<Map> found = records.findAll { Map r ->
      (params.cites == null || r.cites.contains(params.cites)) &&
        (params.cluster == null || r.id == params.cluster) &&
        (params.as_publication == null || r.venue.toLowerCase().contains(params.as_publication.toLowerCase())) &&
        (params.q == null || matches(r, params.q))
    }
    int start = (params.start ?: '0') as int
    StringBuilder html = new StringBuilder('<html><body><div id="gs_res_ccl_mid">')
    found.drop(start).take(10).each { Map r -> html << render(r, records.count { it.cites.contains(r.id) }) }
    html << '</div><div id="gs_n">'
    if (start + 10 < found.size()) {
      String next = rawQuery.tokenize('&').findAll { !it.startsWith('start=') }.plus("start=${start + 10}").join('&')
      html << "<a href=\"/scholar?${XmlUtil.escapeXml(next)}\"><span class=\"gs_ico gs_ico_nav_next\"></span><b>Next</b></a>"
    }
    html << '</div></body></html>'
    byte[] body = html.toString().getBytes('UTF-8')
    ex.responseHeaders.add('Content-Type', 'text/html; charset=UTF-8')
    ex.sendResponseHeaders(200, body.length)
    ex.responseBody.withStream { it.write(body) }
  }

  /**
   * Terms joined by OR are alternatives; every other term must match. author:NAME matches a word
   * of the authors, any other term the text of title, authors, venue and url.
   */
  static boolean matches(Map r, String q) {
    List<List<String>> groups = []
    boolean or = false
    q.tokenize().each { String t ->
      if (t == 'OR') or = true
      else if (or && groups) { groups[-1] << t; or = false }
      else groups << [t]
    }
    String text = [r.title, r.authors, r.venue, r.url].join(' ').toLowerCase()
    groups.every { List<String> g ->
      g.any { String t ->
        t.startsWith('author:') ? r.authors.toLowerCase().tokenize(' ,').contains(t.substring(7).toLowerCase())
                                : text.contains(t.toLowerCase())
      }
    }
  }

  private static String render(Map r, int citedBy) {
    Closure esc = { XmlUtil.escapeXml(it ?: '') }
    String title = r.url ? "<a href=\"${esc(r.url)}\">${esc(r.title)}</a>" : esc(r.title)
    String pdf = r.url?.endsWith('.pdf') ? "<div class=\"gs_ggs\"><a href=\"${esc(r.url)}\">[PDF]</a></div>" : ''
    String links = !r.id ? '' : (citedBy > 0 ? "<a href=\"/scholar?cites=${r.id}\">Cited by $citedBy</a> " : '') +
      "<a href=\"/scholar?cluster=${r.id}\">All versions</a>"
    "<div class=\"gs_r gs_or gs_scl\">$pdf<div class=\"gs_ri\"><h3 class=\"gs_rt\">$title</h3>" +
      "<div class=\"gs_a\">${esc(r.authors)} - ${esc(r.venue)}, ${esc(r.year)} - stand-in</div>" +
      "<div class=\"gs_fl\">$links</div></div></div>"
  }
}
