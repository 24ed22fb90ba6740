package contents

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import raptor.{RDate, RDateTime, SendLog}

/** The log screen's past-log reading: only send-log lines are kept, and times past midnight move to the next day. */
class LogScreenTest {
  @Test def pastLogKeepsSendLinesAndRollsOverMidnight(): Unit = {
    val f = Files.createTempFile("log", ".txt")
    Files.write(f, Seq(
      "[23:59:58][1000001](I) Log-OK: [ID:4] <新規注文> <USD/JPY 買 1Lot> => <受付>",
      "[23:59:59][1000001](D) Push: heartbeat",
      "[00:00:03][1000001](E) Log-Err: [ID:5] <決済注文> <USD/JPY 売 1Lot> => <証拠金不足>").mkString("\r\n").getBytes("shift-jis"))
    val m = new LogModel
    m.loadPastLog(new LogFileItem(new RDate(2026, 1, 5), f))
    val rows = m.iterator.map(_.asInstanceOf[LogRow].src).toSeq
    assertEquals(2, m.count)
    // newest first: the error line was written after midnight, on the next day
    assertEquals(Seq("決済注文", "新規注文"), rows.map(_.title))
    assertEquals(RDateTime(2026, 1, 6, 0, 0, 3), rows.head.time)
    assertEquals(Some(SendLog.STErr), rows.head.statusOpt)
    assertEquals(Some(SendLog.STOk), rows(1).statusOpt)
  }
}
