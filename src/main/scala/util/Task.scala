/*
 * Runs a block on a new thread and delivers its value or throwable through a Completer's future;
 * Channel passes one value with a timed blocking receive.
 */
package util

import java.util.concurrent.TimeoutException

object Task {
	def runOnBackground(f: => Any):MFuture = {
		val comp = new Completer
		new Thread {
			override def run {
				try {
					val a = f
					comp.complete(a)
				} catch {
					case e:Throwable => comp.completeError(e)
				}
			}
		}.start

		return comp.future
	}
}

class Channel[T](){
	var data:T = _
	def send(d:T) = this.synchronized{
		data = d
		notifyAll
	}

	def receive(timeout:Long):T ={
		val startTime = System.currentTimeMillis
		this.synchronized {
			// Polls every 100 ms and throws once more than timeout ms pass without a non-null
			// value.
			while (data == null){
				wait(100)
				if (timeout < System.currentTimeMillis - startTime){
					throw new TimeoutException
				}
			}
		}
		data
	}
}
