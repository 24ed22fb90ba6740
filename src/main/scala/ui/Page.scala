/*
 * Splits total into 1-based inclusive ranges of pageSize each: total 25 with size 10 gives 1–10,
 * 11–20 and 21–25, and total 0 gives none.
 */
package ui

case class Page(pageNum: Int, start: Int, end: Int)

object Page {
  def by(total: Int, pageSize: Int): Seq[Page] = {
    assert(pageSize != 0)
    def loop(remain: Int, page: Int = 1, start: Int = 0, result: List[Page] = Nil): List[Page] = remain match {
      case 0 => result
      case n if n < pageSize => result :+ Page(page, start + 1, start + remain)
      case _ => loop(remain - pageSize, page + 1, start + pageSize, result :+ Page(page, start + 1, start + pageSize))
    }
    loop(total)
  }
}
