package tellevan

import com.sun.net.httpserver.HttpServer
import scholar.ScholarServer

/**
 * Runs the programs as a user does, each in a JVM of its own, and serves the scholar site's
 * stand-in from a small publication list.
 */
class Programs {

  /** @return [exit code, output] of the program's main class run in dir */
  static List run(File dir, String mainClass, List args, Map props = [:]) {
    String java = new File(System.getProperty('java.home'), 'bin/java').path
    List cmd = [java] + props.collect { k, v -> "-D$k=$v" } + ['-cp', System.getProperty('java.class.path'), mainClass] + args
    Process p = new ProcessBuilder(cmd*.toString()).directory(dir).redirectErrorStream(true).start()
    String out = p.inputStream.getText('UTF-8')
    [p.waitFor(), out]
  }

  /** 12 chapters of one handbook, papers that cite each other, and one entry without cluster id */
  static HttpServer startScholar(File dir) {
    File csv = new File(dir, 'scholar.csv')
    csv.text = 'id,title,authors,venue,year,url,cites\n' +
      (0..11).collect { "${1000 + it},Chapter $it on language acquisition topic$it,\"A Meier, B Huber\",Handbook of Language Acquisition,2010,http://www.uzh.ch/ch${it}.pdf,\n" }.join() +
      '''2001,Trigram matching of bibliographic records,"A Meier, C Keller",Journal of Data,2011,http://example.org/tm,1000
2002,Clustering cited references,D Weber,Scientometrics,2012,http://example.org/cc,1000 2001
2003,Self citation in matching,A Meier,Scientometrics,2013,,2001
,An entry without cluster,X Nobody,Nowhere,2014,,
3001,EmbedIT - An Open Robotic Kit for Education,"F Bellas, R Duro",Robotics in Education,2018,,
'''
    ScholarServer.start(0, csv.path)
  }

  static String url(HttpServer server) {
    "http://127.0.0.1:${server.address.port}"
  }
}
