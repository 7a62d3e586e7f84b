/*
 * Parses CSV text into an O or MR.
 */
package tellevan

import au.com.bytecode.opencsv.CSVReader

/**
 * Convert a String in CSV format to the correct OR Mapping structure
 * @param s CSV text whose first row holds the attribute names
 * @return O or MR
 */
static def fromCSV(String s){
  CSVReader csv = new CSVReader(new StringReader(s))
  String[] attr = csv.readNext()
  // A first header of _id picks O, else MR; the reader is past the header.
  return (attr[0].equals("_id")? new O().fromCSV(csv,attr):new MR().fromCSV(csv,attr))
}
