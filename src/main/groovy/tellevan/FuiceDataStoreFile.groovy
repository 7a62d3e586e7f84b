/*
 * Persists assigned values to files: create installs class-wide property hooks that keep each
 * assigned value in memory and also write O or MR values to dir/name.format through their
 * to<format> method. Reading a property returns the in-memory value if one exists, otherwise
 * parses that file with DataStructures.from<format>.
 */
package tellevan

class FuiceDataStoreFile {

  /**
   * Factory method that returns a FuiceDataStoreFile instance configured to read
   * and write files in a specific format
   * @param format Name of the file format (class DataStructures must implement
   * a method called "from<format>" that converts
   * a String in that format to an instance
   * of the classes O or MR)
   * @param dir Optional. File directory where files will be read/written. Defaults to "ds".
   * @return a FuiceDataStoreFile instance that will read/write its properties in files in
   * format <format> at <dir> directory
   */
  static FuiceDataStoreFile create(format,dir="ds") {
    // Set on the class metaclass, so each create call replaces the handlers for all instances.
    FuiceDataStoreFile.metaClass.setProperty = { String name, value ->
      println "setProperty $name"
      if (FuiceDataStoreFile.metaClass.getMetaProperty(name)==null) FuiceDataStoreFile.metaClass."${name}" = null
      FuiceDataStoreFile.metaClass.getMetaProperty(name).setProperty(delegate,value)
      if (value instanceof O || value instanceof MR) {
        File f= new File("${dir}/${name}.${format.toLowerCase()}")
        println "write variable $name to file ${f.getAbsolutePath()}"
        def w = f.newWriter()
        w.print(value."to$format"())
        w.close()
      }
    }
    // Names never assigned fall back to the file, which must exist.
    FuiceDataStoreFile.metaClass.getProperty = { String name ->
      println "getProperty $name"
      def metaProperty = FuiceDataStoreFile.metaClass.getMetaProperty(name)
      if (metaProperty)
        metaProperty.getProperty(delegate)
      else
        DataStructures."from$format"(new FileReader("${dir}/${name}.${format.toLowerCase()}").getText())
    }
    return new FuiceDataStoreFile()
  }

}
