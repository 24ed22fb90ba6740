package contents

import java.util.concurrent.{CountDownLatch, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import raptor.RDateTime
import ui.UITool

/** The news and notice screens' data paths against the server stand-in, after a real login. */
class InfoScreensTest {
  import InfoScreensTest._

  /**
   * Passes f a done callback and waits up to ten seconds; if done is never called the test fails
   * with "no reply".
   */
  private def await(f: (() => Unit) => Unit): Unit = {
    val l = new CountDownLatch(1)
    f(() => l.countDown())
    assertTrue(l.await(10, TimeUnit.SECONDS), "no reply")
  }

  @Test def newsListShowsHeadlinesNewestFirstAndFiltersAPastDay(): Unit = {
    val model = new NewsList.NewsListModel
    await(done => tool.raptor.newsDB.requestHeadLines(None, None, Seq("8", "7", "1"), 1,
      r => { model.setData(r.headLineDtos); done() }, e => fail(e.toString)))
    assertEquals(5, model.count)
    val dates = model.iterator.map(_.asInstanceOf[NewsList.NewsRowData].headLineDto.announceDate).toSeq
    // Sorting newest first and comparing checks the order the model keeps.
    assertEquals(dates.sortWith(_ > _), dates)

    // "過去 2025/06/02": the screen's date filter gives that day only, so the two older items
    val from = NewsList.FilterDate.get("2025/06/02").collect { case NewsList.FilterDate.Past(d) => RDateTime(d.toCalendar()) }
    assertTrue(from.isDefined)
    // A date without zero padding is not parsed by the filter.
    assertEquals(None, NewsList.FilterDate.get("2025/6/2"))
    var ids = Seq.empty[String]
    // The range runs from the chosen day to one day after it, so only that day's headlines come
    // back.
    await(done => tool.raptor.newsDB.requestHeadLines(from, from.map(t => RDateTime(t.toRDate.after(1).toCalendar())), Seq("8", "7"), 1,
      r => { ids = r.headLineDtos.map(_.newsId); done() }, e => fail(e.toString)))
    assertEquals(Seq("n5", "n4"), ids)
  }

  @Test def noticeListHoldsMembersAndPersonalNoticesAndTheirDetail(): Unit = {
    val db = new NoticeDB(tool.raptor)
    db.updateNoticesForUI()
    var got: Seq[NoticeHeadLine] = Nil
    val end = System.currentTimeMillis + 10000
    // The notices load after updateNoticesForUI, so allHeadLines is polled every 100 ms for up to
    // ten seconds until it gives any.
    while (got.isEmpty && System.currentTimeMillis < end) {
      await(done => db.allHeadLines { c => got = c.getOrElse(Nil); done() })
      Thread.sleep(100)
    }
    assertEquals(Seq("ご登録住所確認のお願い", "年末年始の取引時間について", "取扱通貨ペア追加のお知らせ"), got.map(_.title))
    assertTrue(got.head.isInstanceOf[NoticeHeadLine.ForPersonal])
    var text = ""
    await(done => db.detailOf(got.last, t => { text = t; done() }, e => fail(e.toString)))
    assertTrue(text.contains("新しい通貨ペア"))
  }
}

object InfoScreensTest {
  /**
   * Lazy, so the login runs once, when a test first reads tool.
   */
  lazy val tool: UITool = new TradeSession().tool
}
