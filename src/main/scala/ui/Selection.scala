package ui

import collection.mutable

trait Selection {

	/** Selected elements */
	def iterator :Iterator[Any]

	/** The number of selected elements */
	def count :Int

	/** Is this element selected */
	def isSelected(id:Any) :Boolean

	/** Is this element unselected */
	def nonSelected(id:Any) :Boolean = !isSelected(id)

	/** Return first selection */
	def firstSelection :Option[Any]

	/** Can more then one item be selected at same time */
	def needAllSelector :Boolean

	/** Get one selected element, if any */
	def headOpt :Option[Any]

	/** Is none selected */
	def isEmpty :Boolean

	/** Is not-none selected */
	def nonEmpty :Boolean = ! isEmpty

	/** Toggle selection */
	def toggle(id:Any) :Unit

	/** Select one item */
	def set(id:Any) :Unit

	/** Change selection to ids */
	def multiset(ids:Seq[Any]) :Unit

	/** Turn select off */
	def off(ids:Seq[Any]) :Unit

	/** Turn all select off */
	def clear() :Unit
}

object Selection {

	/** Single select */
	def single(invoker:Compo) :Selection = new Selection {
		private var selset :Option[Any] = None

		def firstSelection = selset
		def iterator: Iterator[Any] = selset.iterator
		def count :Int = selset match { case Some(x) => 1; case None => 0 }
		def isSelected(id:Any) :Boolean = selset.contains(id)
		def needAllSelector = false
		def headOpt :Option[Any] = selset
		def isEmpty :Boolean = selset.isEmpty

		def toggle(id: Any): Unit = {
			if (selset contains id) selset = None
			else selset = Some(id)
			invoker.fireEvent(new Event('select, invoker, null))
		}
		def set(id:Any) :Unit = {
			selset = Some(id)
			invoker.fireEvent(new Event('select, invoker, null))
		}
		// Only the last id is kept, and an empty Seq throws NoSuchElementException from last.
		def multiset(ids:Seq[Any]) :Unit = set(ids.last)

		def off(offids:Seq[Any]) :Unit = {
			// Fires even when no selected id was in offids.
			for (c <- selset) if (offids contains c) selset = None
			invoker.fireEvent(new Event('select, invoker, null))
		}
		def clear(): Unit = {
			selset = None
			invoker.fireEvent(new Event('select, invoker, null))
		}
	}

	/** Multi select */
	def multi(invoker:Compo, init:Seq[Any]=Nil) :Selection = new Selection {
		// Duplicate ids in init collapse into one entry.
		private val selset :mutable.HashSet[Any] = mutable.HashSet() ++ init
		private var start :Any = null

		// Option turns the null start into None until toggle or set records an anchor; clear,
		// multiset and off never reset it.
		def firstSelection = Option(start)
		def iterator: Iterator[Any] = selset.iterator
		def count :Int = selset.size
		def isSelected(id:Any) :Boolean = selset.contains(id)
		def needAllSelector = true
		def headOpt :Option[Any] = selset.headOption
		def isEmpty :Boolean = selset.isEmpty

		def toggle(id: Any) :Unit = {
			// The anchor is recorded only when the set was empty before this toggle; removing
			// elements later leaves it unchanged.
			if (selset.headOption == None) start = id
			if (selset contains id) selset -= id
			else selset += id
			invoker.fireEvent(new Event('select, invoker, null))
		}
		def set(id:Any) :Unit = {
			start = id
			selset.clear()
			selset += id
			invoker.fireEvent(new Event('select, invoker, null))
		}
		def multiset(ids:Seq[Any]) :Unit = {
			selset.clear()
			selset ++= ids
			invoker.fireEvent(new Event('select, invoker, null))
		}
		def off(ids:Seq[Any]) :Unit = {
			selset --= ids
			// Fires whenever ids is non-empty, even if none of them were selected.
			if (ids.nonEmpty) invoker.fireEvent(new Event('select, invoker, null))
		}
		def clear(): Unit = {
			// Checked before clearing so that clearing an empty selection fires no event.
			val ne = selset.nonEmpty
			selset.clear()
			if (ne) invoker.fireEvent(new Event('select, invoker, null))
		}
	}
}
