/*
 * Abstract list data source: implementers supply count and iterator, and call fireDataChange so
 * views subscribed through onDataChange refresh.
 */
package ui

trait ListModel { m =>
  val eventDispatcher = new EventDispatcher
  def count():Int
  def iterator():Iterator[RowData]

  final def fireDataChange():Unit = {
    eventDispatcher.dispatch( new Event('dataChange, null) )
  }

  final def onDataChange:(Event=>Unit)=>ListenerHandler = {
    eventDispatcher.on('dataChange) _
  }
}
