/*
 * Checks CommentManager.dueAlerts, which returns the comments whose alert time, the repeat time
 * less the minutes before, falls in a window between two server times. Each test builds its own
 * manager.
 */
package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import app.{CommentData, CommentManager}
import raptor.{RDateTime, RTime}

/** The daily alert of a Repeat comment: when it fires, and that only alert comments fire. */
class CommentAlertTest {
  private def comment(time: RTime, before: Int, soundKind: Int, location: CommentLocationType = CommentLocationType.Repeat) =
    new CommentData(0L, null, RDateTime(2026, 1, 5), CommentDisplayType.ClockIcon, "alert", location, 0.5, 0.5,
      CommentTimingType.Always, null, null, null, time, before, soundKind, null, true, Set.empty)

  @Test def firesOnceWhenTheAlertTimeIsCrossed(): Unit = {
    val m = new CommentManager
    m.appendComment(comment(new RTime(10, 0, 0), 5, 1))
    m.appendComment(comment(new RTime(10, 0, 0), 5, 0))
    m.appendComment(comment(new RTime(10, 0, 0), 5, 1, CommentLocationType.Candle))
    // new comments get their own keys, so none replaces another
    assertEquals(Seq(1L, 2L, 3L), m.iterator.map(_.key).toSeq)
    // 10:00:00 less 5 minutes is 9:55:00, the window's end, so key 1 is due; key 2 with sound kind
    // 0 and the Candle key 3 are not.
    assertEquals(Seq(1L), m.dueAlerts(RDateTime(2026, 1, 6, 9, 54, 59), RDateTime(2026, 1, 6, 9, 55, 0)).map(_.key))
    // A window that starts at the alert time leaves it out, so one crossing fires once.
    assertEquals(Nil, m.dueAlerts(RDateTime(2026, 1, 6, 9, 55, 0), RDateTime(2026, 1, 6, 9, 55, 1)))
    assertEquals(Nil, m.dueAlerts(RDateTime(2026, 1, 6, 9, 53, 0), RDateTime(2026, 1, 6, 9, 54, 0)))
  }

  @Test def anAlertBeforeMidnightBelongsToTheNextDaysTime(): Unit = {
    val m = new CommentManager
    m.appendComment(comment(new RTime(0, 3, 0), 5, 1))
    // 0:03 less 5 minutes falls back to 23:58 of the day before, so this window catches it.
    assertEquals(1, m.dueAlerts(RDateTime(2026, 1, 6, 23, 57, 59), RDateTime(2026, 1, 6, 23, 58, 0)).size)
  }
}
