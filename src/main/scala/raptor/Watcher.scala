/*
 * Collects done orders and runs a callback once the model reports completion, or after a timeout
 * on the raptor looper. Before waitDoneAll, dispatchORD only buffers orders; afterwards it feeds
 * them to the model.
 */
package raptor

import ui._
import scala.collection.mutable.{ ListBuffer }

object Watcher {
  val DONE = Symbol("done")
  val REJECTED = Symbol("rejected")
  val NORECEIVED = Symbol("nop")
  def apply(raptor: Raptor) = {
    val a = new Watcher(raptor)
    a.model = new YakujyoModel()
    a
  }

  def forCPSideDoten(raptor: Raptor) = {
    val a = new Watcher(raptor)
    a.model = new YakujyoModel
    a.model.setEitherMode()
    // Either-mode watchers wait 30000 ms rather than the 3000 ms default.
    a.timeout = 30000
    a
  }
}

class Watcher private (raptor: Raptor) {

  private var model:YakujyoModel = _
  private var timeout = 3000

  val doneCacheForLooper = ListBuffer.empty[Order]
  var dispatchORD: Order => Unit = { ord: Order =>
    doneCacheForLooper += ord
  }

  def waitDoneAll(_ordIds: Seq[String])(f: YakujyoModel=>Unit) {

    model.setWaitOrderIds(_ordIds)

    var hasRun = false
    // Replays orders buffered before this call into the model.
    model.addYakujyo(doneCacheForLooper.toSeq: _*)

    // hasRun keeps f to one call, whichever of completion or timer comes first.
    def run = if (!hasRun) {
      f(model)
      hasRun = true
    }

    if (model.isCompleted) {
      run

    } else {
      // after the timeout, run anyway on the raptor looper
      val timer = UI.delay(timeout) {
        raptor.raptorLooper.run { () =>
          run
        }
      }
      dispatchORD = { (ord) =>
        model.addYakujyo(ord)
        if (model.isCompleted) {
          run
          if(timer ne null) timer.stop
        }
      }

    }

  }

}
