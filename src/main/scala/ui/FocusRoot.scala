/*
 * Holds the focused Focusable for its subtree and routes key presses to it, with Tab and Shift-Tab
 * cycling in focusIterator order. Attached roots form a stack in the Swing host: attaching one
 * blurs the previous top, and detaching one refocuses the new top on a later UI turn.
 */
package ui

import java.awt.event.KeyEvent

/**
 * フォーカス・アイテムを保持する単位です。
 * アイテムの移動はこの単位を超えることが出来ません。
 */
trait FocusRoot extends Compo {
  private var _focusCompo:Focusable = _
  def focusCompo = _focusCompo

  protected[ui] def onKeyPressed(e:KeyEvent): Unit = {
    // The focused compo sees every key, Tab included, before Tab moves the focus; it is skipped
    // when it or an ancestor is hidden.
    if(_focusCompo != null && _focusCompo.getActualVisible) _focusCompo.onKeyPressed(e)
    e.getKeyCode match {
      case KeyEvent.VK_TAB => e.isShiftDown match {
        case true => {
          prevFocus()
        }
        case false => {
          nextFocus()
        }
      }
      case _ => //nop
    }
  }

  def focusToRequested(): Unit = {
    //TODO not optimized for manny objects
    focusIterator.find(_.requestFocus).foreach {a =>
      changeFocus(a)
    }
    for(x <- focusIterator if x.requestFocus) {
      x.requestFocus = false
    }
  }

  override def onAttached() = {
    super.onAttached()
    tool.swing.focusRootStack.lastOption match {
      case Some(old) => old.onFocusLost()
      case None => //nop
    }
    tool.swing.focusRootStack += this
  }

  override def onDetached() = {
    super.onDetached()
    tool.swing.focusRootStack -= this
    tool.swing.focusRootStack.lastOption match {
      case Some(old) => UI.runOnUI { old.onFocusGained() } //TODO onAttachedでも対処
      case None => //nop
    }
  }

  def onFocusLost() = {
    if(_focusCompo != null) _focusCompo.onBlur()
  }

  def onFocusGained() = {
    if(_focusCompo != null) _focusCompo.onFocus()
  }

  def unfocus() = changeFocus(null)

  /**
   * No-op when c is already focused; passing null blurs the old compo and leaves nothing focused.
   */
  protected[ui] def changeFocus(c:Focusable) = if(c ne _focusCompo) {
    if(_focusCompo != null) _focusCompo.onBlur()
    _focusCompo = c
    tool.swing.grabFocus()
    if(c != null) c.onFocus()
  }

  def nextFocus(): Unit = {
    if(_focusCompo != null) {
      // Skips past the current compo and takes the one after it, wrapping to the first when it is
      // last, not found or null; with focusables A, B, C and C focused, A comes next.
      val it = focusIterator.dropWhile(_ ne _focusCompo)
      if(it.hasNext) {
        it.next()
        if(it.hasNext) {
          changeFocus(it.next())
          return
        }
      }
    }

    val it = focusIterator
    if(it.hasNext) changeFocus(it.next())
  }

  def prevFocus(): Unit = {
    if(_focusCompo != null) {
      val it = focusReverseIterator.dropWhile(_ ne _focusCompo)
      if(it.hasNext) {
        it.next()
        if(it.hasNext) {
          changeFocus(it.next())
          return
        }
      }
    }

    val it = focusReverseIterator
    if(it.hasNext) changeFocus(it.next())
  }

  def focusIterator:Iterator[Focusable] = {
    def f(c:Compo):scala.List[Compo] = {
      // Pre-order over this compo and its visible descendants, so hidden subtrees are never
      // entered; only compos whose isFocusable holds are kept.
      c :: c.children.withFilter(_.isVisible).flatMap { c => f(c) }.toList
    }

    f(this).iterator.collect { case f:Focusable if f.isFocusable => f}
  }

  def focusReverseIterator:Iterator[Focusable] = {
    focusIterator.toSeq.reverseIterator
  }
}
