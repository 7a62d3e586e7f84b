/*
 * Imports book chapters from a CSV file into a CSV-backed data store, then searches Google Scholar
 * once per distinct book title. It matches the results against the imported rows by trigram
 * similarity on their title attributes. Finally it subtracts match_nlbooks from the new matches.
 * Arguments give the working directory and the minimum and maximum wait.
 */
package tellevan.script

import au.com.bytecode.opencsv.CSVReader
import tellevan.FuiceDataStoreFile
import tellevan.FuiceMediator
import tellevan.MatchUI
import tellevan.O
import tellevan.OI
import tellevan.StringSim
import tellevan.source.GoogleScholar

String dir = args[0]
FuiceDataStoreFile dataStore= FuiceDataStoreFile.create("CSV", "$dir/ds")
GoogleScholar.cacheDir = "$dir/bc/"

GoogleScholar.minWait = args[1].toInteger()
GoogleScholar.maxWait = args[2].toInteger()

dataStore.with {
	use(FuiceMediator,GoogleScholar,StringSim,MatchUI){
	}
}

dataStore.with {
	nlbooks = importExcelFile("$dir/MPINL_Book_Chapter_6.csv")
}

dataStore.with {
	use(FuiceMediator,GoogleScholar,StringSim){
		// unique() drops repeated encoded titles, so chapters that share a book trigger one query.
		def queryBook = nlbooks.collect { "as_publication=${URLEncoder.encode(it.attr['Book Title'],'UTF-8')}" }.unique()
		gspubs_byBookName_nlbooks = search(null, 'GS', maxPages: 0, userQueries: queryBook)
		match_nlbooks2 = match(nlbooks, gspubs_byBookName_nlbooks, 'Trigram', threshold: 0.5 , attr:['Titel','title'])
		match_nlbooks_diff = match_nlbooks2-match_nlbooks
	}
}

//*** FUNCTIONS ***//
O importExcelFile(filename){
	
	CSVReader csv = new CSVReader(new StringReader(new FileReader(filename).getText()))
	// The first row is the header, so its names become attribute keys for every later row.
	String[] attr = csv.readNext()
	// Ids count up from 1 in row order.
	Integer id = 1
	
	// each remaining row becomes an OI whose attributes are keyed by the header row
	res = csv.readAll().inject(new O()){ pubs, line ->
		pubs << new OI(id: id++, source: 'xls', attr: (0..<attr.size()).inject([:]){ acc, pos ->
			acc << [(attr[pos]):line[pos]]
		})
	} 
	
	csv.close()
	
	res
}
