package util

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** MFuture chains go on from a result that came before its then, and through a callback's future that is already complete. */
class MFutureTest {
  @Test def aChainGoesOnFromAResultThatCameFirst(): Unit = {
    val c = new Completer
    c.complete(1)
    var got: Any = null
    c.future.`then`(x => x.asInstanceOf[Int] + 1).`then`(x => got = x)
    assertEquals(2, got)
  }

  @Test def aChainGoesOnThroughACallbacksFutureThatIsAlreadyComplete(): Unit = {
    val c = new Completer
    var got: Any = null
    c.future.`then` { _ => val d = new Completer; d.complete("done"); d.future }.`then`(x => got = x)
    c.complete(1)
    assertEquals("done", got)
  }
}
