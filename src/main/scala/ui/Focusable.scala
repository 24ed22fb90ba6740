/*
 * Marks a compo as able to hold keyboard focus. focus() asks the nearest FocusRoot at or above it
 * to switch to it. When the compo is not attached or the host is not showing, it records a request
 * for focusToRequested instead. onFocus and onBlur set isFocus and repaint.
 */
package ui

import java.awt.event.KeyEvent

//====================
// focus
//====================

//--------------------
// Core
//--------------------

trait Focusable extends Compo {
  var isFocus = false
  private[ui] var requestFocus = false

  def searchFocusRoot:Option[FocusRoot] = {
    def f(p:Compo):Option[FocusRoot] = {
      p match {
        case null => None
        case r:FocusRoot => Some(r)
        case p => f(p.parent)
      }
    }
    f(this)
  }

  def focus(): Unit = {
    if(isAttached && tool.swing.isShowing) {
      searchFocusRoot.foreach(_.changeFocus(this))
    } else {
      requestFocus = true
    }
  }

  protected[ui] def onFocus():Unit = {
    isFocus = true
    repaint()
  }

  protected[ui] def onBlur():Unit = {
    isFocus = false
    repaint()
  }

  def isFocusable:Boolean = {
    isEnabled
  }

  /**
   * キーイベントをフォーカスを持つコンポに送る為の仕組みを提供します。通常はFocusRootのonKeyPressedから呼び出されます。
   */
  protected[ui] def onKeyPressed(e:KeyEvent): Unit = {}
}
