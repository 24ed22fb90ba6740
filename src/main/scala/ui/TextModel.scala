package ui

/**
 * Supplies the rows, their count, and the text used for preferred width.
 */
trait TextModel {
  def rowCount: Int
  def preferredWidthText: String
  def iterator: Iterator[String]
}
