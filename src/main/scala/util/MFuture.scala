/*
 * Chains callbacks: complete before `then` parks the value in uncomp, and `then` replays it. Each
 * `then` returns a follow-on future that receives the callback's result. A callback that returns
 * an MFuture has the pending chain moved onto it, and errors travel along next until a handler
 * takes them.
 */
package util

class MFuture{
	private var thenFunc:(Any => Any) = _
	private var errFunc:(Any => Unit) = _
	private var next:MFuture = _

	var uncomp:Any = null

	// Moves the pending continuation chain onto the future returned by a callback.
	private def changeNext(n:MFuture){
		if(next != null){
			n.thenFunc = next.thenFunc
			n.errFunc  = next.errFunc
			n.next     = next.next
			if(n.thenFunc != null && n.uncomp != null){
				val v = n.uncomp
				n.uncomp = null
				n.complete(v)
			}
		}
		next = n
	}

	def complete(p: Any) {
		if(thenFunc == null){
			uncomp = p
			return
		}

		val r = thenFunc(p)
		r match{
		case f:MFuture =>
			changeNext(f)

		case _ =>
			if(next != null){
				next.complete(r)
			}
		}
	}

	/**
	 * Returns false when no future from here along the chain has an error handler.
	 */
	def completeError(e:Any):Boolean = {
		if(errFunc == null){
			if(next == null) false
			else next.completeError(e)
		}else{
			errFunc(e)
			true
		}
	}

	def `then`(t: Any => Any):MFuture ={
		thenFunc = t
		if(next == null) next = new MFuture
		if(uncomp != null){
			val v = uncomp
			uncomp = null
			complete(v)
		}

		next
	}

	def error(t: Any => Unit){
		errFunc = t
	}
}

class Completer{
	val future = new MFuture

	def complete(r:Any) = future.complete(r)
	def completeError(e:Any) = future.completeError(e)
}
