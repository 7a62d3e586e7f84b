/*
 * Stand-in for the field class of the com.hexiong.jdbf library, which no package registry serves.
 * It wraps a javadbf field and has only the members that RefMatchCluster calls.
 */
package com.hexiong.jdbf

import com.linuxense.javadbf.DBFDataType
import com.linuxense.javadbf.DBFField

class JDBField {
  final DBFField field

  JDBField(String name, char type, int length, int decimals) {
    this(new DBFField(name, DBFDataType.fromCode(type), length, decimals))
  }

  JDBField(DBFField field) {
    this.field = field
  }

  String getName() {
    field.getName()
  }
}
