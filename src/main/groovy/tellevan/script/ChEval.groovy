/*
 * Evaluates a CSV list of publications against Google Scholar and writes the result as an HTML
 * report. At script level it opens the data store and runs the steps that the arguments name, or
 * generateHTMLResult alone. The methods read and write named properties of that store inside
 * `ds.with`. importExcelFile fills chpubs and chpubsred, queryStrategyGS fills the three gspubs_*
 * search results, and matchCHGS and getCitingPapers build mappings from them. generateHTMLResult
 * reads chpubsred, manualAll and both citation mappings, so those must already be in the store
 * when it runs.
 */
package tellevan.script

import au.com.bytecode.opencsv.CSVReader
import tellevan.FuiceDataStoreFile
import tellevan.FuiceMediator
import tellevan.MR
import tellevan.MatchUI
import tellevan.O
import tellevan.OI
import tellevan.StringSim
import tellevan.source.GoogleScholar

FuiceDataStoreFile rs = FuiceDataStoreFile.create("CSV", "cheval/ds_2012-03")

// Google Scholar lookups use this directory as their cache, so a rerun with the same directory
// works on the stored results.
GoogleScholar.cacheDir = "cheval/gs_2012-03/"

// The arguments name the steps to run in their order, a .csv argument is the publication list for
// importExcelFile; without arguments only the report is generated.
(args ?: ['generateHTMLResult']).each { it.endsWith('.csv') ? importExcelFile(it, rs) : this."$it"(rs) }

void generateHTMLResult(def ds) {
	ds.with { 
		use(FuiceMediator) {
			// The inline changeDisplay script shows a hidden row only when its data-type matches
			// the clicked link and hides every other row with that name, so at most one detail
			// list per publication is open at a time.
			StringBuffer html = new StringBuffer("""<html><head>\t\t\t<style type="text/css">${new File("cheval/cheval.css").text}</style>\n\
\t\t\t<script type='text/javascript'>\n\
\t\t\t\tfunction changeDisplay (type, id) { \n\
\t\t\t\t\tel = document.getElementsByName(id)\n\
\t\t\t\t\tfor (i=0; i<el.length; i++) {\n\
\t\t\t\t\t\tel[i].style.display = ((el[i].style.display==\"none\")&&(el[i].dataset.type==type)) ? \"table-row\" : \"none\"\n\
\t\t\t\t\t}  \n\
\t\t\t\t}\n\
\t\t\t\t</script><body><table>""")
			html.append('<tr>')
			html.append('<th colspan=\'2\'>Titel</th>')
			html.append('<th>Autoren</th>')
			html.append('<th>Publikationsorgan</th>')
			html.append('<th>Jahr</th>')
			html.append('<th>Zitierungen (Selbstzitierungen)</th>')
			html.append('</tr>')
			
			// citing papers per Google Scholar entry, keyed by [id, source]
			def cit = [:]
			// These maps are keyed by the pair [id, source] of a Google Scholar entry, so the
			// counting loop below can look up its citing papers directly.
			gscitations.eachGroup { OI g, MR z -> cit[[g.id, g.source]] = z }
			def citSelf = [:]
			gscitationsSelf.eachGroup { OI g, MR z -> citSelf[[g.id, g.source]] = z }
			
			manualAll = manualAll << gspubs_byTitle
			manualAll = manualAll << gspubs_byAuthors
			manualAll = manualAll << gspubs_byAuthorUZH
			
			exportCH = new O()
			// Only correspondences with score exactly 2 count as confirmed, and the result is
			// grouped so that each CH publication p arrives with all of its Google Scholar entries
			// gs.
			map(chpubsred, manualAll).findAll { i, j, v -> v == 2 }.eachGroup { OI p, MR gs ->
				Integer cit1 = 0
				gs.range().each { cit1 = cit1 + it.attr["citations"].toInteger() }
				Integer cit2 = 0
				// An entry with no citing group in cit adds 0, because the safe navigation yields
				// null and the Elvis operator replaces it.
				gs.range().each { cit2 = cit2 + (cit[[it.id, it.source]]?.range()?.size() ?: 0) }
				Integer cit3 = 0
				gs.range().each { cit3 = cit3 + (citSelf[[it.id, it.source]]?.range()?.size() ?: 0) }
				p.attr["AnzahlGS"] = gs.size()
				p.attr["ZitierungenGS"] = cit2
				p.attr["SelbstzitierungenGS"] = cit3
				// Adding p to exportCH here is what lets the later `chpubsred - exportCH` step
				// find the publications that have no confirmed entry.
				exportCH << p
				println exportCH.size()
				html.append('<tr>')
				html.append("<td colspan='2'>${p.attr["Titel"]} (<a href='javascript:changeDisplay(\"gs\", ${p.id})'>${p.attr["AnzahlGS"]}</a>)</td>")
				[p.attr["Autoren"], p.attr["Publikationsorgan"], p.attr["Jahr"]].each { html.append("<td>$it</td>") }
				html.append("<td><a href='javascript:changeDisplay(\"cit\", ${p.id})'>${p.attr["ZitierungenGS"]}</a>")
				html.append("&nbsp;<a href='javascript:changeDisplay(\"self\", ${p.id})'>(${p.attr["SelbstzitierungenGS"]})</a></td>")
				html.append('</tr>')
				// The zit flag fills the citation column only for the publication's own entries;
				// citing entries get an empty cell there.
				def printGS = { type, OI g, zit ->
					html.append("<tr class='gs' name='${p.id}' data-type='$type' style='display:none'><td></td>")
					["<a target='gs' href='http://scholar.google.com/scholar?cluster=${g.id}'>${g.attr["title"]}</a>", g.attr["authors"], g.attr["venue"], g.attr["year"], zit ? g.attr["citations"] : ''].each { html.append("<td>$it</td>") }
					html.append('</tr>')
				}
				// Each detail block starts with a header row that carries the same name and
				// data-type as its entries, so it opens and closes together with them.
				html.append("<tr class='gs' name='${p.id}' data-type='gs' style='display:none'><td></td><td colspan='5'><b>${gs.size()} gefundene Google Scholar Einträge</b></td></tr>")
				gs.range().each { OI g -> printGS('gs', g, true) }
				html.append("<tr class='gs' name='${p.id}' data-type='cit' style='display:none'><td></td><td colspan='5'><b>${cit2} zitierende Google Scholar Einträge</b></td></tr>")
				gs.range().each { cit[[it.id, it.source]]?.range().each { OI g -> printGS('cit', g, false) } }
				html.append("<tr class='gs' name='${p.id}' data-type='self' style='display:none'><td></td><td colspan='5'><b>${cit3} zitierende Google Scholar Einträge (Selbszitierungen)</b></td></tr>")
				gs.range().each { citSelf[[it.id, it.source]]?.range().each { OI g -> printGS('self', g, false) } }
			}
			(chpubsred - exportCH).each { def p ->
				html.append("<tr><td colspan='2'>${p.attr["Titel"]} (0)</td>")
				// Publications without a confirmed Google Scholar entry get a plain row with zero
				// counts and no toggle links, and their count attributes are set to 0 before they
				// join exportCH.
				[p.attr["Autoren"], p.attr["Publikationsorgan"], p.attr["Jahr"]].each { html.append("<td>$it</td>") }
				html.append("<td>0 &nbsp; (0)</td></tr>")
				p.attr["AnzahlGS"] = 0
				p.attr["ZitierungenGS"] = 0
				p.attr["SelbstzitierungenGS"] = 0
				exportCH << p
			}
			// Assigning it again writes the filled collection to the store's file.
			exportCH = exportCH
			
			// The confirmed mapping is rebuilt and composed with both citation mappings, so the
			// store holds CH-to-citing-paper links for export.
			exportCHGS = map(chpubsred, manualAll).findAll { i, j, v -> v == 2 }
			exportCHGSCit = compose(exportCHGS, gscitations)
			exportCHGSCitSelf = compose(exportCHGS, gscitationsSelf)
				
			html.append('</table></body></html>')
			new File("cheval/cheval.html").write(html.toString())
		}
	}
}
	
void getCitingPapers(def ds) {
	ds.with { 
		use(FuiceMediator, GoogleScholar) {
			manualAll = manualAll << gspubs_byTitle
			manualAll = manualAll << gspubs_byAuthors
			manualAll = manualAll << gspubs_byAuthorUZH

			// query of the last names of all authors, used to find self citations
			testAttr = setAttr(manualAll.findAll { e1, e2, s -> s >= 2 }.inverse(), 'selfcitationquery') { OI o, MR m ->
				def authors = [] as Set
				// Only the last space-separated word of each comma-separated author is kept, and
				// the Set drops repeated names. For example, "Ann P, Ben Q" yields P and Q.
				m.range().each { OI pub -> authors = authors + pub.attr['Autoren'].split(',')*.trim().collect { author -> author.split(' ')[-1] } }
				// The names are joined into one query, e.g. "author:P OR author:Q", which is
				// stored as selfcitationquery.
				authors.inject('') { res, val -> res = res + ((res.length() > 0 ? ' OR ' : '') + "author:$val") }.trim()
			}

			// Entries whose citations attribute is missing or zero are left out, so no cited-by
			// request is made for them.
			gscited = testAttr.domain().findAll { it.attr["citations"]?.toInteger() > 0 }
			gscitations = map(maxPages: 0, gscited, 'GSCitedBy')
			// The same cited-by lookup is run again, this time with the entry's selfcitationquery
			// attached. The result is treated as the self-citations.
			gscitationsSelf = map(maxPages: 0, query: 'selfcitationquery', gscited, 'GSCitedBy')

			gscitations = gscitations << gspubs_byTitle
			gscitations = gscitations << gspubs_byAuthors
			gscitations = gscitations << gspubs_byAuthorUZH

			gscitationsSelf = gscitationsSelf << gspubs_byTitle
			gscitationsSelf = gscitationsSelf << gspubs_byAuthors
			gscitationsSelf = gscitationsSelf << gspubs_byAuthorUZH
			println GoogleScholar.withoutId
		} 
	}
}

void manualInspection(def ds) {
	ds.with { 
		def viewCH = { ['Title': it.attr['Titel'],
						'Authors': it.attr['Autoren'],
						'Venue': it.attr['Publikationsorgan'],
						'Type': it.attr['Publikationstyp'],
						'Year': it.attr['Jahr'] + '/' + it.id] }
		def viewGS = { ['Title': it.attr['title'],
						'Authors': it.attr['authors'],
						'Venue': it.attr['venue'],
						'Type': "(${it.attr['citations']})",
						'Year': it.attr['year']] }
		def openUrl = {
			String url = [it.attr?.fulltext, it.attr?.url, "http://scholar.google.com/scholar?cluster=${it.id}"].find { u -> u != null }?.trim()
			if (url?.size() > 0 && !url.startsWith('-')) ["C:\\Program Files (x86)\\Mozilla Firefox\\firefox.exe", "-new-tab", url].execute()
		}
		use(MatchUI, FuiceMediator) {
			matchCHGSred = map(chpubsred, matchCHGS)
			manualAllred = map(chpubsred, manualAll)
			// Each Google Scholar entry is given the number of CH publications linked to it with a
			// positive score, and only entries shared by more than one publication are kept as
			// problem cases.
			problem = setAttr(manualAllred.findAll { e1, e2, s -> s > 0 }.inverse(), 'noOfCH') { OI o, MR m -> m.size() }.domain().findAll { it.attr['noOfCH'].toInteger() > 1 }
			problemmap = map(problem, manualAllred.findAll { e1, e2, s -> s > 0 }.inverse())
		} 
	}
}

void matchCHGS(def ds) { 
	ds.with {
		use(FuiceMediator, StringSim) {
			println gspubs_byTitle.size()
			println gspubs_byAuthors.size()
			println gspubs_byAuthorUZH.size()
			
			allGS = gspubs_byTitle + gspubs_byAuthors + gspubs_byAuthorUZH
			// CH titles are compared with Google Scholar titles by trigram similarity, and pairs
			// below 0.5 are dropped.
			matchCHGS = match(threshold: 0.5, attr: ['Titel','title'], chpubs, allGS, 'Trigram')
		}	
	}
}

void queryStrategyGS(def ds) {
	ds.with {
		use(FuiceMediator, GoogleScholar) {
			String[] queryTitle = chpubs.collect { it.attr['Titel'] }
			println queryTitle.size()
			gspubs_byTitle = search(maxPages: 1, queryTitle, 'GS')
			String[] queryAuthor = chpubs.collect { pub -> 
				String[] authors = pub.attr['Autoren'].split(',')*.trim().collect { author -> author.split(' ')[-1] }
				// The query uses the first one or two author last names. With three authors "A X,
				// B Y, C Z" it becomes "author:X author:Y".
				return authors[0..(authors.length==1?0:1)].inject('') { res, val -> res = res + " author:$val" }.trim()
			}
			println queryAuthor.size()
			gspubs_byAuthors = search(maxPages: 1, queryAuthor, 'GS')
			// The third strategy pairs the literal term uzh.ch with the first author's last name.
			String[] queryAuthorUZH = chpubs.collect { pub -> 'uzh.ch author:' + pub.attr['Autoren'].split(',')*.trim().collect { author -> author.split(' ')[-1] }[0] }
			println queryAuthorUZH.size()
			gspubs_byAuthorUZH = search(maxPages: 1, queryAuthorUZH, 'GS')
		}
	}
}

void importExcelFile(def origExcelFile, def ds) {
	/**
	 *  Import of Excel Files
	 */
	CSVReader csv = new CSVReader(new StringReader(new FileReader(origExcelFile).text))
	// The first CSV row gives the attribute names, and each later cell is stored under the name at
	// the same position.
	String[] attr = csv.readNext() 
	Integer id = 1
	ds.with { 
		// Ids are assigned from 1 in row order, and each row becomes one OI with source 'xls'.
		chpubs = csv.readAll().inject(new O()) { co, line -> co << new OI(id: id++, source: 'xls', attr: (0..<attr.size()).inject([:]) { v, pos -> v << [(attr[pos]): line[pos]] }) }
					
		// publications excluded from the evaluation
		chpubsred = chpubs.findAll { ![206, 360, 65, 118, 693, 150, 152, 153, 154, 235, 370, 536, 683, 694, 692, 635, 257, 400, 
			584, 583, 571, 579, 629, 263, 481, 306, 333, 304, 326, 335, 610, 620, 429, 461, 477, 439, 455, 474, 476, 497, 505, 525,
			643, 779, 807, 825, 452, 454, 502, 345, 642, 792].contains(it.id.toInteger()) }
	}		
			
	// The reader is closed only after both collections have been built from it.
	csv.close()
}
