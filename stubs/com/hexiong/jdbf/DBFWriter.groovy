/*
 * Stand-in for the DBF writer of the com.hexiong.jdbf library, which no package registry serves.
 * It hands the writing on to javadbf and has only the members that RefMatchCluster calls.
 */
package com.hexiong.jdbf

import java.nio.charset.Charset

class DBFWriter {
  private final com.linuxense.javadbf.DBFWriter writer

  DBFWriter(String file, JDBField[] fields, String encoding) {
    writer = new com.linuxense.javadbf.DBFWriter(new FileOutputStream(file), Charset.forName(encoding))
    writer.setFields(fields*.field as com.linuxense.javadbf.DBFField[])
  }

  void addRecord(Object[] record) {
    writer.addRecord(record)
  }

  void close() {
    writer.close()
  }
}
