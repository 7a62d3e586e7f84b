/*
 * Persists assigned values to files: create installs property hooks on the new store that keep each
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
    FuiceDataStoreFile store = new FuiceDataStoreFile()
    // Set on this store's own metaclass, so each store keeps its own format and directory.
    MetaClass mc = store.metaClass
    mc.setProperty = { String name, value ->
      println "setProperty $name"
      if (mc.getMetaProperty(name)==null) mc."${name}" = null
      mc.getMetaProperty(name).setProperty(delegate,value)
      if (value instanceof O || value instanceof MR) {
        File f= new File("${dir}/${name}.${format.toLowerCase()}")
        println "write variable $name to file ${f.getAbsolutePath()}"
        def w = f.newWriter()
        w.print(value."to$format"())
        w.close()
      }
    }
    // Names never assigned fall back to the file, which must exist.
    mc.getProperty = { String name ->
      println "getProperty $name"
      def metaProperty = mc.getMetaProperty(name)
      if (metaProperty)
        metaProperty.getProperty(delegate)
      else
        DataStructures."from$format"(new FileReader("${dir}/${name}.${format.toLowerCase()}").getText())
    }
    return store
  }

}
