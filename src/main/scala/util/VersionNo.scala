/*
 * Parses and orders version numbers written as major.minor, major.minor.revision or
 * major.minor.revision_build; missing parts become 0, and text matching none of these gives null.
 */
package util

import scala.util.matching.Regex

case class VersionNo(major: Int, minor: Int, revision: Int, buildDateTime: Long) extends Ordered[VersionNo] {
  def compare(that: VersionNo) =
    // Compares major first, then minor, revision and build, so 1.2.3 sorts below 1.10.0.
    Ordering[(Int, Int, Int, Long)].compare((this.major, this.minor, this.revision, this.buildDateTime), (that.major, that.minor, that.revision, that.buildDateTime))

  override def toString() = buildDateTime match {
    case 0 => s"$major.$minor.$revision"
    case _ => s"$major.$minor.${revision}_$buildDateTime"
  }

  /**
   * Zero-pads each part to two digits, so 1.2.3 gives 010203.
   */
  def asMMmmRR(): String = "%02d%02d%02d".format(major, minor, revision)
}

object VersionNo {
  private val verRegex4: Regex = """^(\d+)\.(\d+)\.(\d+)_(\d+)$""".r  // major.minor.update_buildDate
  private val verRegex3: Regex = """^(\d+)\.(\d+)\.(\d+)$""".r         // major.minor.update
  private val verRegex2: Regex = """^(\d+)\.(\d+)$""".r                // major.minor

  def apply(vertext: String): VersionNo = vertext match {
    case verRegex4(a, b, c, d) => VersionNo(a.toInt, b.toInt, c.toInt, d.toLong)
    case verRegex3(a, b, c) => VersionNo(a.toInt, b.toInt, c.toInt, 0)
    case verRegex2(a, b) => VersionNo(a.toInt, b.toInt, 0, 0)
    case _ => null  // none match
  }
}
