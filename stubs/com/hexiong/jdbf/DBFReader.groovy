/*
 * Stand-in for the DBF reader of the com.hexiong.jdbf library, which no package registry serves.
 * It hands the reading on to javadbf and has only the members that RefMatchCluster calls.
 */
package com.hexiong.jdbf

class DBFReader {
  private final com.linuxense.javadbf.DBFReader reader
  private Object[] next

  DBFReader(String file) {
    reader = new com.linuxense.javadbf.DBFReader(new FileInputStream(file))
    next = reader.nextRecord()
  }

  int getFieldCount() {
    reader.getFieldCount()
  }

  JDBField getField(int i) {
    new JDBField(reader.getField(i))
  }

  boolean hasNextRecord() {
    next != null
  }

  /**
   * @return the values of the next record in field order
   */
  Object[] nextRecord() {
    Object[] record = next
    next = reader.nextRecord()
    record
  }

  void close() {
    reader.close()
  }
}
