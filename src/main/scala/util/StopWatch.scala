/*
 * Elapsed-time timers: each factory captures a start time in a closure, start resets it, and split
 * reads the time since then without resetting.
 */
package util

trait StopWatch {
  def start()
  def split():Double
  def splitAsLong():Long
}

object StopWatch {
  def micro ={
    var startTime = System.nanoTime
    new StopWatch {
      def start() {startTime = System.nanoTime}
      // Integer division truncates, so 1999 ns reads as 1 microsecond.
      def splitAsLong(): Long = (System.nanoTime - startTime) / 1000L
      def split():Double = (System.nanoTime - startTime) / 1000.0
    }
  }
  def milli ={
    var startTime = System.nanoTime
    new StopWatch {
      def start() {startTime = System.nanoTime}
      def splitAsLong(): Long = (System.nanoTime - startTime) / (1000L * 1000L)
      def split():Double = (System.nanoTime - startTime) / (1000.0 * 1000.0)
    }
  }
}
