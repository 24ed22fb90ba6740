package util

object Collection {
	// Applies f to the elements from the first delimiter up to and including the next delimiter.
	def rangeForeach[T](src:Iterator[T], isDelimiter:T => Boolean)(f:T => Unit):Unit = {
		val it = src
		while(it.hasNext) {
			var n = it.next
			if(isDelimiter(n)) {
				f(n)
				while(it.hasNext) {
					n = it.next
					f(n)
					if(isDelimiter(n)) return
				}

				// With no closing delimiter, f runs through to the iterator's end.
				return
			}
		}
	}
}
