package app

import scala.collection.mutable

import contents.CommentLocationType
import raptor.RDateTime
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

  /**
   * The alert comments whose alert time passed in (from, to]: a daily Repeat comment with its alert
   * on (soundKind != 0) alerts alertBeforeMinutes before its repeatTime, every day.
   */
  def dueAlerts(from: RDateTime, to: RDateTime): Seq[CommentData] = iterator.filter { c =>
    c.location == CommentLocationType.Repeat && c.soundKind != 0 &&
      Seq(from.toRDate, to.toRDate, to.toRDate.after(1)).distinct.exists { d =>
        val t = RDateTime(d, c.repeatTime).afterMinutes(-c.alertBeforeMinutes)
        t > from && t <= to
      }
  }.toSeq

  private var alertTimer: javax.swing.Timer = null
  /** Checks the alerts every second against now() and hands each due one to fire. */
  def startAlerts(now: () => RDateTime)(fire: CommentData => Unit): Unit = if (alertTimer == null) {
    var last = now()
    alertTimer = new javax.swing.Timer(1000, _ => {
      val t = now()
      dueAlerts(last, t).foreach(fire)
      last = t
    })
    alertTimer.start()
  }

  def onAddComment(f: CommentData => Unit): ListenerHandler = dispatcher.on('onAddComment)(e => f(e.detail.asInstanceOf[CommentData]))
  def onUpdateComment(f: CommentData => Unit): ListenerHandler = dispatcher.on('onUpdateComment)(e => f(e.detail.asInstanceOf[CommentData]))
  def onRemoveComment(f: Seq[CommentData] => Unit): ListenerHandler = dispatcher.on('onRemoveComment)(e => f(e.detail.asInstanceOf[Seq[CommentData]]))
}
