package app

import scala.collection.mutable

import ui.{Event, EventDispatcher, ListenerHandler}

/** The chart comments (and alerts) of this session, with listeners for add, update and remove. */
class CommentManager {
  private val comments = mutable.LinkedHashMap.empty[Long, CommentData]
  private val dispatcher = new EventDispatcher

  def iterator: Iterator[CommentData] = comments.valuesIterator

  /** A new comment (key 0) gets the next free key. */
  def appendComment(c: CommentData): Unit = {
    val d = if (c.key == 0L) c.copy(key = (comments.keys.foldLeft(0L)(_ max _) + 1)) else c
    comments(d.key) = d
    dispatcher.dispatch(new Event('onAddComment, null, d))
  }
  def updateComment(c: CommentData): Unit = {
    comments(c.key) = c
    dispatcher.dispatch(new Event('onUpdateComment, null, c))
  }
  def removeAllComment(keys: Seq[Long]): Unit = {
    val removed = keys.flatMap(comments.remove)
    dispatcher.dispatch(new Event('onRemoveComment, null, removed))
  }

  def onAddComment(f: CommentData => Unit): ListenerHandler = dispatcher.on('onAddComment)(e => f(e.detail.asInstanceOf[CommentData]))
  def onUpdateComment(f: CommentData => Unit): ListenerHandler = dispatcher.on('onUpdateComment)(e => f(e.detail.asInstanceOf[CommentData]))
  def onRemoveComment(f: Seq[CommentData] => Unit): ListenerHandler = dispatcher.on('onRemoveComment)(e => f(e.detail.asInstanceOf[Seq[CommentData]]))
}
