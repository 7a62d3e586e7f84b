/*
 * Runs Google Scholar experiments against a Fuice file data store, with FuiceMediator and
 * GoogleScholar methods mixed in through use blocks. Each top-level block ends with
 * System.exit(1), so the process stops after the first block. The first block searches one title
 * through the GS source. The second prints sizes of the stored mapping res and a histogram of its
 * group sizes. The third parses a BibTeX file into bib publications and searches their titles.
 * addBibtexAuthors copies author strings from BibTeX matches scoring at least 0.9.
 */
package tellevan.script

import tellevan.FuiceDataStoreFile
import tellevan.FuiceMediator
import tellevan.MR
import tellevan.MatchUI
import tellevan.O
import tellevan.OI
import tellevan.StringSim
import tellevan.source.GoogleScholar

// Google Scholar - Experimente
use (FuiceMediator, GoogleScholar) {
    // cacheDir is assigned before search is called.
    GoogleScholar.cacheDir="cheval/gscache_title_first2authors/"
    O a = search(["EmbedIT - An Open Robotic Kit for Education"]
                 ,"GS")
    println a
    println a.size()
    a.each{println it.id}
}
System.exit(1)

// Statistik der GS-Treffer für die Chemie-Publikationen
FuiceDataStoreFile.create("CSV").with {
    use (FuiceMediator, GoogleScholar, StringSim) {
        println res.size()
        println res.domain().size()
        println res.range().size()
        println res.inverse().domain().size()
        println res.inverse().range().size()
        println bibpub.size()
        println((bibpub - res.domain()).size())
        // Holds the bibpub entries that have no key in res's domain.
        ohneGSPartner = bibpub - res.domain()

        //Verteilung der Gruppengrößen
        def hist = [:]
        res.eachGroup { key, group ->
          int s = group.size()
          // Counts groups per size; groups of sizes 1, 1 and 3 give [1:2, 3:1].
          hist[s] = (hist[s] == null) ? 1 : 1 + hist[s]
        }
        println hist.sort()
    }
}

System.exit(1)

/* einlesen der Publikationen aus der bibtex-Datei und anschließend
   Suche ihrer Titel in Google Scholar
*/
String bibtexFile = args[0]
String gsCacheDir = args[1]
FuiceDataStoreFile.create().with {
    use (FuiceMediator, GoogleScholar, StringSim) {
        String bib = new FileReader(bibtexFile).getText()
        // Turns BibTeX umlaut escapes such as {\"a} into the umlaut character before matching.
        ["a":"ä","o":"ö","u":"ü","A":"Ä","O":"Ö","U":"Ü"].each { p, r ->
            bib = bib.replaceAll("\\{\\\\\"$p\\}",r)
        }
        bib = bib.replaceAll("\\{\\\\ss\\}","ß")

        Integer x=0
        // Splitting on "\n@" yields one chunk per entry; chunks that don't match are printed and
        // left out.
        bibpub = bib.split("\n@").inject(new O()) { res, entry ->
            println ++x
            // For "article{K1,\n title = {{X}}", group 1 is "article", group 2 is "K1" and group 3
            // is "X".
            def match = entry =~ "([^\\{]+)\\{(.+),[^t]*title = \\{\\{([^\\}]+)\\}\\}.*"
            if (match.size()>0)
              return res.add(new OI(id:match[0][2],source:"bib",attr:[title:match[0][3],type:match[0][1]]))
            else
              println entry
            return res
        }

        GoogleScholar.cacheDir=gsCacheDir
        gs_keyword = search(bibpub.collect{it.attr["title"]},"GS")
    }
}

System.exit(1)

FuiceDataStoreFile.create().with {
    use (FuiceMediator, GoogleScholar, StringSim) {
    }
}

void addBibtexAuthors(bibtexFile,ds){
    String bib = new FileReader(bibtexFile).getText()
    ["a":"ä","o":"ö","u":"ü","A":"Ä","O":"Ö","U":"Ü"].each { p, r ->
        bib = bib.replaceAll("\\{\\\\\"$p\\}",r)
    }
    bib = bib.replaceAll("\\{\\\\ss\\}","ß")
    ds.with {
        use (FuiceMediator, StringSim, MatchUI) {
            // Keeps pairs scoring at least 0.9; the closure returns the authors of the last b in
            // m.
            testattr = setAttr(match2bibtexManual.findAll{a,b,v->v>=0.9},"bibtexauthors"){OI oi,MR m ->
                String res=""
                m.each {a,b,v -> res = b.attr["authors"]}
                res
            }
            chpubs <<=  testattr.domain()
        }
    }
}
