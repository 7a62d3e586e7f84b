/*
 * Source for Google Scholar: category methods that FuiceMediator reaches as search<source>
 * (searchGS) and link<mapName> (linkGSCitedBy). Each fetches the result pages of the site, 10
 * entries a page, and turns each entry into an OI of source 'GS' keyed by its cluster id. Pages
 * are kept in cacheDir, so a rerun with the same directory reads the stored pages instead of the
 * site. The site's address is read from the system property gs.url.
 */
package tellevan.source

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import tellevan.O
import tellevan.OI

class GoogleScholar {

  /** Directory of fetched pages; null keeps no pages */
  static String cacheDir
  /** Seconds to wait at least and at most before each page fetched from the site */
  static int minWait = 0
  static int maxWait = 0
  /** Titles of the entries that were found without a cluster id */
  static List withoutId = []

  static String baseUrl = System.getProperty('gs.url', 'https://scholar.google.com')

  /**
   * Search the site.
   * @param args maxPages (0 = all pages, default 1); userQuery set: the query is a ready
   * query-string part such as as_publication=..., else it holds the search words
   * @return the entries found
   */
  static O searchGS(self, Map args, String query) {
    fetchAll(args, args?.userQuery ? "/scholar?$query" : "/scholar?q=${URLEncoder.encode(query, 'UTF-8')}")
  }

  /**
   * The entries that cite o, searched within by o.attr[args.query] if args.query is given
   */
  static O linkGSCitedBy(self, Map args, OI o) {
    String within = args?.query ? "&scipsc=1&q=${URLEncoder.encode(o.attr[args.query], 'UTF-8')}" : ''
    fetchAll(args, "/scholar?cites=${o.id}$within")
  }

  private static O fetchAll(Map args, String path) {
    int maxPages = args?.maxPages != null ? args.maxPages as int : 1
    O res = new O()
    for (int page = 0; path != null && (maxPages == 0 || page < maxPages); page++) {
      Document doc = Jsoup.parse(getPage(path), baseUrl)
      doc.select('div.gs_r').each { Element e -> addEntry(res, e) }
      path = doc.selectFirst('#gs_n a:has(.gs_ico_nav_next)')?.attr('href')
    }
    res
  }

  private static void addEntry(O res, Element e) {
    Element h3 = e.selectFirst('h3.gs_rt')
    if (h3 == null) return
    Element link = h3.selectFirst('a')
    String title = link ? link.text() : h3.ownText()
    // "A Author, B Author - Venue, 2010 - publisher"
    String[] byline = (e.selectFirst('div.gs_a')?.text() ?: '').split(' - ')
    def venueYear = (byline.length > 1 ? byline[1] : '') =~ /^(.*?)(?:,?\s*(\d{4}))?\s*$/
    venueYear.find()
    String citedBy = e.selectFirst('a[href*=cites=]')?.text()
    String id = (e.selectFirst('a[href*=cites=], a[href*=cluster=]')?.attr('href') =~ /(?:cites|cluster)=(\d+)/).with { it.find() ? it.group(1) : null }
    if (id == null) {
      withoutId << title
      return
    }
    Map attr = [title: title, authors: byline[0].trim(), venue: venueYear.group(1).trim(), year: venueYear.group(2) ?: '',
                citations: (citedBy =~ /\d+/).with { it.find() ? it.group() : '0' }, url: link?.attr('abs:href')]
    String fulltext = e.selectFirst('div.gs_ggs a')?.attr('abs:href')
    if (fulltext) attr.fulltext = fulltext
    res << new OI(id: id, source: 'GS', attr: attr)
  }

  private static String getPage(String path) {
    File f = cacheDir ? new File(cacheDir, path.md5() + '.html') : null
    if (f?.exists()) return f.getText('UTF-8')
    if (maxWait > 0) sleep(1000L * (minWait + new Random().nextInt(maxWait - minWait + 1)))
    String html = Jsoup.connect(baseUrl + path).userAgent('Mozilla/5.0').execute().body()
    if (f) {
      f.parentFile.mkdirs()
      f.setText(html, 'UTF-8')
    }
    html
  }
}
