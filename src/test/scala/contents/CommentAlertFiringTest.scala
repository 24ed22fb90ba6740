package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import app.{CommentAttr, CommentData}
import sound.SoundEffect

/** A comment shows in the lists whose pair filter it passes; a daily alert set in the comment list fires, on the server clock, with its sound and a toast of its text. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CommentAlertFiringTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  @Test def anAlertInTheListFiresWithItsSoundAndToast(): Unit = {
    val w = s.open("comment").content.asInstanceOf[CommentList]
    val other = s.open("comment").content.asInstanceOf[CommentList]
    TradeSession.onUI(other.filterbar.onUpdateFilter(Map("cp" -> 2))) // a list of another pair's comments
    val now = s.raptor.nowOnServerTime()
    // repeat time one minute and three seconds ahead, alerted one minute before: three seconds from now
    val repeat = now.afterSeconds(63).toRTime()
    TradeSession.onUI(s.tool.commentManager.appendComment(new CommentData(0L, s.raptor.cpMap(1), now, CommentDisplayType.ClockIcon,
      "alert", CommentLocationType.Repeat, 0.5, 0.5, CommentTimingType.Always, null, CommentAttr.commentInstance,
      CommentAttr.rateLabelInstance, repeat, 1, 1, SoundEffect.playConfig(SoundEffect.SND_REPEAT_ALERT), true, Set.empty)))
    TradeSession.waitFor("the comment in the list")(w.model.count >= 1)
    assertEquals(0, TradeSession.onUI(other.model.count))
    var fired: Option[CommentData] = None
    TradeSession.onUI(s.tool.commentManager.startAlerts(() => s.raptor.nowOnServerTime()) { c => fired = Some(c); app.Main.alert(s.dm)(c) })
    TradeSession.waitFor("the alert's toast")(s.tool.ctx.toastHost.children.exists { case t: ui.LinkNoButtonToast => t.message == "alert" case _ => false })
    assertTrue(SoundEffect.soundData(fired.get.playInfo).exists(_.nonEmpty), "the alert has a sound to play")
  }
}
