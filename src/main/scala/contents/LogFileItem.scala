/*
 * Pairs a log file's date with its path; date is the YMD string used as key.
 */
package contents

import raptor._

class LogFileItem(val dateSrc:RDate, val filePath:java.nio.file.Path) {
  val date = dateSrc.toStringYMD
}
