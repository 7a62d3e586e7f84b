/*
 * Reads a DBF table of cited references, derives author, year and journal attributes from each CR
 * string, and groups records that appear to cite the same work into clusters. The pubs objects are
 * the shared state: preprocessPubs adds lastname, firstname and journal_short, doBlocking adds
 * blockkey, and doClustering adds clusterid. The steps must run in that order, because each one
 * reads attributes written by the step before it. Each matcher compares records only within a
 * block, and doMerging keeps the pairs that every matcher found. The clustered table, the
 * aggregated table and the pair list are then written only for the output files that were given.
 */
package tellevan.script

import au.com.bytecode.opencsv.CSVWriter

import com.hexiong.jdbf.DBFReader
import com.hexiong.jdbf.DBFWriter
import com.hexiong.jdbf.JDBField

import groovy.sql.Sql

import tellevan.FuiceMediator
import tellevan.MR
import tellevan.O
import tellevan.OI
import tellevan.StringSim

// Printed as the usage text when no input file is given.
String howto = '''

	@author Max Mustermann
	@date 05/12/2015
	
	RefMatchCluster = References Matching and Clustering
	This programs automatically (yet not 100% perfectly) identifies equivalent cited references
	 
	It takes as input a DBF file with a "CR" attribute (cited references)
	It reads all objects (i.e., all entries in the file) and extracts author and journal names and the publication year
	Here, it performs some pre-processing 
	- merging author names consisting of multiple names, e.g., "von neumann" is merged to "vonneumann"
	- only the first letter of the first firstname ist extracted
	- attribute journal_short is the concatenation of the first letters of each word (e.g., "american phys." is converted to "ap)
		 attribute journal_short equals journal if the journal is just one word  
	- further pre-processing steps can be implemented, e.g., extraction of pages or volume
	
	The subsequent matching compares all objects with all other objects sharing the same year and the same first letter of the last name
	Matching is controlled by matchers that are given as parameters. Each matcher consists of
	- attribute = the attribute that is used for similarity computation (e.g., lastname) 
	- similarity = the similarity function that determines the similarity value in a 0 to 1 range (Levenshtein or Trigram)
	- threshold = real value between 0 and 1; only matching entry pairs with similarity >= threshold are considered
	
	All matchers are executed independently
	All match results (=mappings) are then merged. A matching pair appears in the merged mapping iff
	- it appears in *all* individual match results (i.e., attribute similarity >= matcher threshold for each mapping) *AND*
	- the merged similarity (average of all mapping similarity) is >= overall threshold (if specified) 
	
	The merged match result is then used to cluster equivalent objects
	(In mathematics: The match result is considered as a binary relation R and two objects are in the same cluster if and only if the pair is in the transitive closure of R) 
	Two objects o1 and o2 are assigned the same cluster id if
	- the pair (o1,o2) appears in the merged match result or
	- there is a list of other object t1, ..., tn so that (o1,t1), (t1,t2), (t2,t3), ..., (tn-1,tn), and (tn, o2) are in the match result 
	
	The clustering can be exported to a CSV or DBF file (if specified)
	It has the exact same data as in the input file but adds a column "clusterid" 
	
	The clustering is used for aggregation, i.e., the values of N_CR, PERC_YR, and PERC_ALL are summarized per cluster.  
	For all other attributes (CR, RPY) one cluster representative is chosen (the one with the highest number of N_CR in the cluster) 
	In the (unlikely) case of multiple objects with a maximal number of N_CR, one is chosen at random. 
	The output has the exact same structures as in the input file but adds a column "clusterid" 
	There is only one entry per cluster id
	Clustering file can be either in CSV or DBF format
	
	For analysis purposes (finding good matchers, i.e., a meaningful combination of attribute, similarity function and threshold) 
	the match result can be exported to a CSV file.
	Each line represents a matching pair and gives all individual similarity values as well as the (global) average similarity.
	
	Command line arguments 
	-input=<filename> ... dbf file
	-match=<filename> ... csv file
	-cluster=<filename> ... csv or dbf file 
	-aggregate=<filename> ... csv or dbf file
	-matcher=<attribute>,<similarity>,<threshold> ... similarity=Trigram or Levenshtein, threshold is a real number between 0.0 and 1.0
	-threshold=<value> ... global threshold for merged match results
	
	Notes:
	- -input is mandatory
	- there must be at least one -matcher argument but there can be multiple
	- -match, -cluster and -aggregate are optional but one should specify at least one of them to have some output
	- -threshold is optional (if not given: threshold=0, i.e., a pair is in the merged result if it is in all individual match results)
	
	Example: java -Dfile.encoding=ISO8859-1 -Duser.country=US -Duser.language=en -jar RefMatchCluster.jar -input=jdoe/yearcr.dbf -matcher=journal_short,Levenshtein,0.75 -matcher=lastname,Levenshtein,0.75 -match=jdoe/yearcr_match.csv -cluster=jdoe/yearcr_cluster.dbf -aggregate=jdoe/yearcr_aggregate.dbf
	(assuming all data files are in a sub-folder named "jdoe") 
	
	
	=== VM configuration ===
	-Dfile.encoding=ISO8859-1 ... standard for DBF
	-Duser.country=US ... to avoid problems with decimal separator
	-Duser.language=en ... dito
'''

// ##### PARSE INPUT PARAMETERS ############################################

String inputFile = args.find{ it =~ /^(?i)\-input=.*(\.dbf)$/}?.substring(7)
// The prefix "-match=" is 7 characters long, so the same substring offset works here and for
// "-input=". An argument with a different extension does not match, so the variable stays null.
String matchFile = args.find{ it =~ /^(?i)\-match=.*(\.csv)$/}?.substring(7)
// The extension check guarantees that the name ends in csv or dbf in any letter case, which the
// dispatch at the export step relies on.
String clusterFile = args.find{ it =~ /^(?i)\-cluster=.*(\.csv|\.dbf)$/}?.substring(9)
String aggregateFile = args.find{ it =~ /^(?i)\-aggregate=.*(\.csv|\.dbf)$/}?.substring(11)
// Each matcher becomes a list [attribute, similarity name, threshold string], in the order given
// on the command line.
List matchers = args.findAll{ it =~ /^(?i)\-matcher=/}?.collect{ String arg -> arg.substring(9).tokenize(',') }
// Without -threshold the default "0" is used, so a pair only has to appear in every individual
// mapping.
float threshold = Float.valueOf( args.find{ it =~ /^(?i)\-threshold=/}?.substring(11) ?: "0")
	
if (inputFile == null) { println(howto); return }	// no input file specified

println "${new Date()}: Program start (version date 05/12/2015 09:16 a.m.)"
println "${new Date()}: input file = $inputFile"
println "${new Date()}: match output file = ${matchFile ?: '[undefined]'}"
println "${new Date()}: cluster output file = ${clusterFile ?: '[undefined]'}"
println "${new Date()}: aggregate output file = ${aggregateFile ?: '[undefined]'}"

// An empty matcher list is false in Groovy, so it prints as [undefined].
println "${new Date()}: matchers  = ${ matchers ?: '[undefined]'}" 
println "${new Date()}: threshold = $threshold"
// ##### PROCESS ###########################################################

// Importing & Pre-Processing
O pubs = importDBFFile( inputFile )
preprocessPubs(pubs)

// Blocking 
Map blocks = doBlocking(pubs)

// Matching
List mappings = matchers.collect{ matcher -> doMatching(pubs, blocks, matcher) }
// Prints one size per matcher, in the same order as the matchers list.
println "${new Date()}: Match sizes are ${ mappings.collect{ map -> map.size() } }"

// Merging
MR mergedMapping = doMerging(mappings, threshold)

// Clustering
doClustering(pubs, mergedMapping) 	// add cluster id as attribute "clusterid" to original data

// ##### EXPORT RESULTS #####################################################
exportMatching2CSV(matchFile, mergedMapping, mappings, matchers)
// The export method is chosen by name from the file's last three characters, upper-cased, so
// "out.dbf" calls exportTable2DBF and "out.CSV" calls exportTable2CSV.
if (clusterFile != null) this."exportTable2${clusterFile[-3..-1].toUpperCase()}" (convertClustering2Table(inputFile, pubs), clusterFile)
if (aggregateFile != null)  this."exportTable2${aggregateFile[-3..-1].toUpperCase()}" (convertAggregate2Table(inputFile, pubs), aggregateFile)

// Ends the script run; the definitions below are only called from the lines above.
return println("${new Date()}: Program done")

// ***** DETAILED FUNCTIONS **************************************************
Map doBlocking(O pubs) {
  // Building blocks (year + first letter of last name)
  
	println "${new Date()}: Start Blocking of ${pubs.size()} objects"	

	// withDefault creates and stores a new O the first time a key is read, so adding to a block
	// needs no existence check.
	Map blocks = [:].withDefault{ new O() } 		// map: block key --> objects of the block

	// Example: year "1998" and lastname "smith" give key "1998s", while an empty lastname gives
	// "1998 ".
	pubs.each{ OI obj ->		
		obj.attr["blockkey"] = obj.attr["year"]+(obj.attr["lastname"]+"  ")[0..0]	// the +"  " forces letters[0..0] to return " " if there are not letters	
		blocks.get(obj.attr["blockkey"]) << obj		// add obj to block		
	}
	
	println "${new Date()}: Blocking done (${blocks.size()} blocks)"
	blocks
}

// The threshold comes from the matcher's third element and overrides the script-level threshold
// inside this method.
MR doMatching(O pubs, Map blocks, List matcher) {
	String attribute = matcher[0]
	String simfunct = matcher[1]
	Float threshold = Float.valueOf(matcher[2])
    println "${new Date()}: Start Matching $attribute with $simfunct and threshold $threshold" 
	
	// The use block makes the category methods of FuiceMediator and StringSim, including match,
	// callable inside the closure.
	use( FuiceMediator, StringSim ) {

		// With three closure parameters, inject receives the accumulator, the block key and the
		// block contents. Each block is matched only against itself, so pairs with different years
		// or initials are never compared. The same attribute is used on both sides of the
		// comparison.
		blocks.inject( new MR() ) { res, block, obj ->			
			res << match( threshold: threshold, attr:[attribute, attribute], obj, simfunct )
		}
	}
}

// Candidate pairs are collected from every mapping, and each candidate is then checked against all
// of them.
MR doMerging(List mappings, float threshold) {
	
	def allmaps = mappings.inject( new MR() ){ r, m -> r << m }

	MR res = new MR()
	allmaps.each{ OI x, OI y, sim -> 
		// does this x-y pair appear in all mappings resp. has a similarity >0?
		def simList = mappings.collect{ MR map -> map.corr[[[x.id, x.source],[y.id, y.source]]] ?: 0 }
		// Example: similarities 0.8 and 0.9 average to 0.85, which is rejected when the global
		// threshold is 0.9.
		def avgSim = simList.sum()/simList.size()
		
		// The stored similarity is the average, so the _sim column of the match export shows this
		// value.
		if (!simList.contains(0) && (avgSim >= threshold)) res.add(x,y,avgSim) else null 	
	}
	return res
} 

// Clusters are merged pair by pair, and each cluster is labelled with the smallest object id among
// its members.
void doClustering(O pubs, MR map) {
  // Building clusters based on obj/cluster maps (using the minimal id of the cluster as cluster id)
	
	println "${new Date()}: Start Clustering"
	def obj2ClusterId = [:]  // map: object id --> cluster id
	def clusterId2Objects = [:]  // map: cluster id --> list of object ids

	// Every object starts as its own cluster, so an object with no matches keeps its own id as its
	// clusterid.
	pubs.each{ OI o ->   // initalize each object as its own cluster
		obj2ClusterId[o.id] = o.id; clusterId2Objects[o.id] = [o.id]
	} 
	// Trace: pair (3,5) moves object 5 into cluster 3. A later pair (5,1) then compares cluster 3
	// with cluster 1, so members 3 and 5 are relabelled 1 and cluster 1 becomes [1,3,5].
	map.each { OI x, OI y, sim ->
		// determine min/max cluster id
		def minId = obj2ClusterId[x.id] < obj2ClusterId[y.id] ? obj2ClusterId[x.id] : obj2ClusterId[y.id]
		def maxId = obj2ClusterId[x.id] > obj2ClusterId[y.id] ? obj2ClusterId[x.id] : obj2ClusterId[y.id]
		// Returning from the closure skips this pair and goes on to the next one.
		if (minId == maxId) return		// both objects are already in the same cluster
		clusterId2Objects[minId] = clusterId2Objects[minId] + clusterId2Objects[maxId]; clusterId2Objects[minId].unique()	// merge clusters to minId and make sure that there are no duplicates
		// Every member of the absorbed cluster is relabelled, so later pairs that involve any of
		// them find the merged id.
		clusterId2Objects[maxId].each{ obj2ClusterId[it]=minId }	// update obj/cluster map
		clusterId2Objects[maxId] = []		// remove maxId cluster
	}
	pubs.each{ OI o -> o.attr["clusterid"] = obj2ClusterId[o.id] }   	// add cluster id to original documents as new attribute "clusterid"
	// The number of distinct cluster ids is the number of clusters.
	println "${new Date()}: Generated ${obj2ClusterId.collect{ k, v -> v }.unique().size()} clusters"
}


// ***** UTILITY FUNCTIONS ****************************************************

O preprocessPubs(O pubs) {
  	// extract lastname, first initial of first name and short version of journal
	
	// extract "von" and multi part last names (e.g., von neumann)
	[ '(von)()', '(van)( der)?', '(van\'t)()' ].each { von -> 
	pubs.findAll{ obj -> obj.attr["author"] ==~ "$von([^ ]*)( )([^ ]*)(.*)" }.each { obj ->  		
		def m = (obj.attr["author"] =~ "$von([^ ]*)( )([^ ]*)(.*)")[0]
		
		// For "von neumann j" the groups are m1="von", m3="", m5="neumann" and m6=" j"; because m3
		// is empty, the following word is taken and the lastname is "vonneumann". For "van der
		// waals j" the lastname is "vanderwaals", and for "vanhalen e" m3="halen" gives
		// "vanhalen".
		def lastname = (m[1]+(m[2] ?: "")+m[(m[3]=="" ? 5 : 3)] ).replaceAll(' ','').replaceAll('\\-','')
		obj.attr["lastname"] = lastname
		
		// The first character of the remaining text becomes the initial: " j" gives "j". When
		// nothing remains, the empty list yields null and the result is "".
		def firstname = ( ( ( m[3]=="" ? "" : m[5] )+m[6] ).trim() as List )[0] ?: ""
		obj.attr["firstname"] = firstname
	} }
	// all other names (without von or other multi part last names)	
	pubs.findAll{ obj -> !obj.attr["lastname"] }.each { obj ->  
		def m = (obj.attr["author"] =~ "([^ ]*)( )?(.*)?")[0]
		
		// Records that none of the prefix patterns set are handled here. For "smith j" the
		// lastname is "smith" with hyphens removed.
		def lastname = m[1].replaceAll('\\-','')
		obj.attr["lastname"] = lastname
		
		// When there is no text after the last name, the initial is " ".
		def firstname = (m[3] ?: " " )[0]
		obj.attr["firstname"] = firstname
	}
	
	// journal short (concatenate first letters of words in journal)
	pubs.each{ obj ->		// for all journals
		def journal_short 
		// Only the part before the first comma is used. "PHYS REV" becomes "PR", a single word is
		// kept whole, and an empty journal stays "".
		String[] split = obj.attr["journal"].split(',')[0].split(' ')
		if (split.size() == 1) journal_short = split[0]
		else journal_short = split.inject( '', {x,y-> x+(y.length()>0 ? y[0] : '') } )
		obj.attr["journal_short"] = journal_short		
	}
		
	pubs
}

// Ids are numbered from 1 in file order with source "dbf". Both table converters depend on this
// numbering to find each record again.
O importDBFFile(filename) {

	println "${new Date()}: Start reading dbfile $filename"
	DBFReader reader = new DBFReader( filename )
	
	String[] attr = (0..reader.getFieldCount()-1).collect{ reader.getField( it ).getName() }	// get all attribute names

	O res = new O()
	int id = 0
	while ( reader.hasNextRecord() ) {				
		Object[] record = reader.nextRecord()
		// Maps each field name to its value in the record.
		OI obj = new OI ( id: ++id, source: "dbf", attr: (0..<attr.size()).inject([:]) { r, i -> r << [ (attr[i]): record[i] ] } )
		
		// add new (derived) attributes
		String[] crsplit = obj.attr["CR"].split(',',3)		// cr = Author, Year, Journal, Vol, ...
		
		def author = crsplit[0].trim()		// author is everything before 1st ","
		obj.attr["author"] = author
				
		// Each CR string needs at least one comma, because the year is taken from the second
		// element.
		def year = crsplit[1].trim()			// year is between 1st and 2nd ","
		obj.attr["year"] = year
		 	
		// The split limit of 3 leaves any later commas in the journal text. preprocessPubs then
		// cuts the journal at its first comma.
		def journal = (crsplit.length > 2) ? crsplit[2].trim() : '' 	// journal is everything after the 2nd "," (if it exists)
		obj.attr["journal"] = journal
		
		res << obj				
	}	
	reader.close()
	println "${new Date()}: Imported ${res.size()} objects"
	
	return res
}

// Re-reads the input file in the same order as importDBFFile, so the n-th record is matched to
// object id n.
List convertClustering2Table(String inFilename, O pubs) {
	// import DBF file and add clusterid as last column (first row is the header line)
	
	println "${new Date()}: Start generating cluster table"
	
	DBFReader reader = new DBFReader( inFilename )
	List attr = (0..reader.getFieldCount()-1).collect{ reader.getField( it ) }		// get all fields
	// clusterid is added as a numeric field 10 digits wide with no decimals.
	attr << new JDBField("clusterid", 'N' as char, 10, 0) 		// append clusterid to fields
	
	def res = [] 
	// Row 0 holds the JDBField header objects, and both exporters treat it as the header.
	res << attr
	
	int id = 0
	while ( reader.hasNextRecord() ) {
		List inObj = reader.nextRecord()
		Integer c = pubs[[(++id) as String, "dbf"]].attr["clusterid"].toInteger() 		// get clusterId for current object (was added to pubs in a previous step)
		inObj << c		// add clusterId to record
		res << (inObj as Object[])
	}
	reader.close()
	
	return res
}

List convertAggregate2Table(String inFilename, O pubs) {
	
	println "${new Date()}: Start generating aggregated table"
	
	// load import into in-memory DB (for aggregation)
	DBFReader reader = new DBFReader( inFilename )
	List attr = (0..reader.getFieldCount()-1).collect{ reader.getField( it ) }		// get all fields
	attr << new JDBField("clusterid", 'N' as char, 10, 0) 		// append clusterid to fields

	// An unnamed in-memory H2 database, used only for grouping and discarded when the connection
	// closes.
	def sql = Sql.newInstance('jdbc:h2:mem:', 'sa', 'sa', 'org.h2.Driver')	
	// Column types exist only for these field names, so the input table is expected to have just
	// these fields.
	Map sqlType = [CR:"VARCHAR(255)", N_CR:"INT", PERC_YR:"FLOAT", RPY:"INT", PERC_ALL:"FLOAT", clusterid:"INT"]

	sql.execute( "CREATE TABLE pubs (" + attr.collect{ JDBField f -> f.getName()+ " " + sqlType[f.getName()] }.join(", ") +")" )
	int id = 0
	// A parameterized insert with one placeholder per field, in header order.
	String sqlIns = "INSERT INTO pubs (" + attr.collect{ JDBField f -> f.getName() }.join(", ") +") VALUES ("+ attr.collect{"?"}.join(", ") +")"  
	while ( reader.hasNextRecord() ) {
		List inObj = reader.nextRecord()
		Integer c = pubs[[(++id) as String, "dbf"]].attr["clusterid"].toInteger() 		// get clusterId for current object (was added to pubs in a previous step)
		inObj << c		// add clusterId to record
		sql.execute(sqlIns, inObj)
	}
	reader.close()
	// Indexes clusterid for the grouping and the join back to pubs.
	sql.execute("CREATE INDEX IDXNAME ON pubs(clusterid)")
	
	// aggregate table
	
	// determine cluster representative (CR with max(N_CR)) and join with aggregated data
	String sqlSelect = '''
		SELECT p.CR AS CR, g.SUM_N_NCR AS N_CR, g.SUM_PERC_YR AS PERC_YR, p.RPY AS RPY, g.SUM_PERC_ALL AS PERC_ALL, p.clusterid AS clusterid
		FROM
			(
	  			SELECT SUM(N_CR) AS SUM_N_NCR , SUM(PERC_YR) AS SUM_PERC_YR, SUM(PERC_ALL) AS SUM_PERC_ALL, MAX(N_CR) AS MAX_N_CR, clusterid 
	  			FROM pubs 
	  			GROUP BY clusterid
			) AS g, 
	  		pubs AS p 
	  	WHERE p.clusterid = g.clusterid AND p.N_CR = g.MAX_N_CR
	  	ORDER BY p.clusterid
	 '''
	 
	 // The query sums N_CR, PERC_YR and PERC_ALL per cluster and joins the sums back to the rows
	 // whose N_CR equals the cluster maximum.
	 def res = [] 
	 res << attr
	 // Ties return several rows for one cluster, and ORDER BY keeps them next to each other.
	 // Example: N_CR values 5, 5 and 2 give two rows with N_CR 12, and only the first row is kept.
	 Integer oldClusterId = -1 	// in case there are multiple representatives (here just arbitrary take the first) 
	 // Row values are collected in header field order, so the aggregated table has the same layout
	 // as the cluster table.
	 sql.eachRow(sqlSelect) { row -> if (row["clusterid"] != oldClusterId) res << (attr.collect{ JDBField a -> row[a.getName()] } as Object[]); oldClusterId = row["clusterid"] }
	 
	 sql.close()
	 
	 return res 
}


void exportTable2DBF(List clusteringTable, String outFilename) {
		
	println "${new Date()}: Start generating dbf file $outFilename"
	
	// The header row of JDBField objects defines the structure of the DBF file.
	DBFWriter writer = new DBFWriter( outFilename, clusteringTable.get(0) as JDBField[], "UTF-8" )
	
	// The range [1..-1] skips the header row.
	clusteringTable[1..-1].each { o -> writer.addRecord(o as Object[]) }		// add all objects except header line
	writer.close()
}

void exportTable2CSV(List clusteringTable, String outFilename) {
		
		println "${new Date()}: Start generating csv file $outFilename"
		
		CSVWriter writer = new CSVWriter( new FileWriter(outFilename) )
		writer.writeNext( clusteringTable.get(0).collect{ JDBField f -> f.getName() } as String[] )	// header line
		// Each value is converted to a String for the CSV row.
		clusteringTable[1..-1].each { o -> writer.writeNext(o as String[]) }
		writer.close()	
}

void exportMatching2CSV(String filename, MR map, List mappings, List matchers) {
  // generate CSV file so that we can analyze results and evaluate different matching configurations in parallel
  
  if (filename == null) return 	// no filename specified
  
  println "${new Date()}: Start exporting to $filename"
  
  // Lists the attribute names of the domain and range objects, once per side.
  def attrO = [map.domain(), map.range()].collect{ it.getAllAttributeNames() }	// result: all domain/range attribute names
  
  // determine attribute names for export: _id, _source + attribute values with D/R prefix 
  def attrM = []
  // Builds header names such as "D._id", "D._source", "D.CR" and, for the second side, "R._id".
  attrO.collect{ attr -> attr.inject( ["_id", "_source"] ) { k, v -> k << v } }.eachWithIndex{ dr, pos -> 
	  attrM << dr.collect{ (pos==0 ? "D." : "R.")+it} 
  }
  
  attrM << "_sim"
  // One similarity column per matcher, in the same order as the mappings read at the per-mapping
  // lookup.
  matchers.each{ attrM << "_sim_${it[0]}_${it[1]}" }		// individual similarities (for used matching attributes)
  
  // Flattens the nested per-side name lists into one header row.
  attrM = attrM.flatten()  
  
  // write content
  FileWriter fileWriter = new FileWriter(filename)
  CSVWriter writer = new CSVWriter( fileWriter )
  
  writer.writeNext( (String[]) attrM )	// header line
   
  map.each{ OI o1, OI o2, sim ->
	  // write _id, _source + attribute values for D,R
	  
	  def line = []
	  // Values are written in the same attribute order as the header.
	  [o1, o2].eachWithIndex{ o, pos -> line << attrO[pos].inject([o.id, o.source]){ res, a -> res << o.attr[a] } }
	  
	  line << sim
	  
	  // Merged pairs appear in every mapping, so each individual similarity lookup finds a value.
	  mappings.each{ MR m -> line << m.corr[[[o1.id, o1.source],[o2.id, o2.source]]] }
	  	  
	  writer.writeNext( (String[]) line.flatten() )
  }
  
  writer.close()
  fileWriter.close()
}
