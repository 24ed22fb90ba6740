package util

import java.util.TimerTask
import scala.collection.mutable.ListBuffer

/**
 * Runs queued functions one at a time, in queue order, on the single thread created by start;
 * state goes from running to disposing to disposed.
 */
sealed class Looper(val name: String = "looper") extends Log {
  private var th: Thread = _
  private val tasks = ListBuffer[() => Unit]()
  private var state = ""

  def start(): Unit = tasks.synchronized {
    state = "running"
    th = new Thread(new Runnable {
      override def run(): Unit = loop
    }, name)
    th.start()
  }

  def dispose(): Unit = tasks.synchronized {
    info(s"$name start to dispose")
    state = "disposing"
    // Pending tasks are dropped, not run; notifyAll wakes the idle loop so it sees disposing and
    // exits.
    tasks.clear()
    tasks.notifyAll()
  }

  def hasDisposed = state == "disposed"

  private def pullTask(): () => Unit = tasks.synchronized {
    if (tasks.nonEmpty) {
      tasks.remove(0)
    } else null
  }

  private def loop(): Unit = {
    try {
      while (!isMustExit) {
        var task = pullTask()
        while (task != null && !isMustExit) {
          try {
            task()
          } catch {
            // A throwing task is printed and skipped, so later tasks still run.
            case t: Throwable => t.printStackTrace()
          }
          task = pullTask()
        }
        // idle until a new task arrives or dispose wakes us up
        if (!isMustExit)
          // The one-second timeout makes the loop recheck state even without a notify.
          tasks.synchronized(tasks.wait(1000))
      }
    } finally {
      // Set in finally so hasDisposed turns true even if the loop ends by an exception.
      state = "disposed"
      info(s"$name's thread was finished")
    }
  }

  def run(f: () => Unit): Unit = tasks.synchronized {
    tasks.append(f)
    tasks.notifyAll()
  }

  private def isMustExit = state == "disposing"

}

sealed class TaskQueue {
  private[this] val tasks = ListBuffer[() => Unit]()

  def push(f: () => Unit): Unit = tasks.synchronized(tasks.append(f))

  def pop(): Option[() => Unit] = tasks.synchronized {
    if (tasks.isEmpty) None else Option(tasks.remove(0))
  }

  def clear(): Unit = tasks.synchronized(tasks.clear())

  def runAllNow(): Unit = {
    // Stops at the first empty pop; each function is unwrapped and called.
    Iterator.continually(pop()).takeWhile(_ != None).foreach(_.get())
  }

}

trait Timer {
  def stop(): Unit
}

object Timer {
  def repeat(millis: Long, name: String = "")(f: Timer => Unit): Timer = {
    val timer = new java.util.Timer(name)

    val r = new Timer {
      override def stop(): Unit = timer.cancel()
    }
    val task = new TimerTask {
      override def run(): Unit = f(r)
    }
    // First call comes after millis, then every millis; f gets the handle so it can stop its own
    // timer.
    timer.scheduleAtFixedRate(task, millis, millis)
    r
  }

}
