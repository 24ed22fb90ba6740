/*
 * The Toast object builds configured toasts: message, error and progress styles, with durations of
 * 2500 ms, 5000 ms or -1 for no auto-close. It also keeps lists that cap no-close toasts at 20 and
 * keep one repeat alert per id. The Toast trait is the shared base: it owns the text area, paints
 * a drop shadow and runs the auto-close timer. start fires 'onToastVisible on its first run.
 * Hovering cancels the timer and leaving restarts it, and close fires 'onToastHidden and removes
 * the toast from its parent.
 */
package ui
import ui.UI._
import ui.Style._

object Toast {
  def forMessage(message:String, alignH:AlignH = CENTER) : Toast = {
    val t = new ButtonToast(message, duration = 2500, _styleId = 'toast_message, alignH = alignH)
    t
  }

  /**
   * Open no-close toasts in creation order; entries leave when clicked or when trimmed past
   * NO_CLOSE_MAX.
   */
  private var noCloseToasts = Seq[NoCloseToast]()
  private val NO_CLOSE_MAX = 20
  def forNoClose(message:String, alignH:AlignH = CENTER)(fun : =>Unit) : Toast = {
    val t = new NoCloseToast(message, duration = -1, _styleId = 'toast_message, alignH = alignH)
    t.onClick {e=>
      // The entry is removed before closing so that the list holds only open toasts.
      noCloseToasts = noCloseToasts.filterNot(_ == t)
      t.close()
      fun
    }
    noCloseToasts :+= t

    // 关闭多余的
    if(noCloseToasts.size > NO_CLOSE_MAX) {
      // For example, 22 entries give removeCount 2, so the two oldest toasts close and are
      // dropped.
      val removeCount = noCloseToasts.size - NO_CLOSE_MAX
      noCloseToasts.take(removeCount).foreach(_.close())
      noCloseToasts = noCloseToasts.drop(removeCount)
    }
    t
  }

  /**
   * Open repeat alerts paired with their alertId.
   */
  private var alertToasts = Seq[(Int,LinkNoButtonToast)]()
  def forRepeatAlert(alertId:Int, message:String, linkMessage:String, alignH:AlignH = CENTER)(onLinkClick: =>Unit) : Toast = {
    val t = new LinkNoButtonToast(message, linkMessage, duration = -1, _styleId = 'toast_message, _linkStyleId = 'toast_message_link, alignH = alignH)
    t.on('onLinkClick){e=>
      alertToasts = alertToasts.filterNot(_._1 == alertId)
      t.close()
      onLinkClick
    }
    t.onClick{ e=>
      alertToasts = alertToasts.filterNot(_._1 == alertId)
      t.close()
    }

    // 关闭重复的
    alertToasts.filter(_._1 == alertId).foreach(_._2.close())
    // Any earlier toast with this id was just closed, so its entry is dropped before the new one
    // is added.
    alertToasts = alertToasts.filterNot(_._1 == alertId)

    alertToasts :+= (alertId -> t)
    t
  }

  /**
   * Closes and forgets every open repeat alert with this id, and does nothing if there is none.
   */
  def closeRepeatAlert(id:Int) : Unit = {
    alertToasts.filter(_._1 == id).foreach(_._2.close())
    alertToasts = alertToasts.filterNot(_._1 == id)
  }

  def forError(message:String, alignH:AlignH = CENTER) : Toast = {
    val t = new ButtonToast(message, duration = 5000, _styleId = 'toast_error, alignH = alignH)
    // start fires 'onToastVisible only while since is 0, so the sound plays once and restarts
    // after hover stay silent.
    t.on('onToastVisible){e=>
      sound.SoundEffect.playBuiltIn("error")
    }
    t
  }

  def forErrorWithLink(message:String, linkMessage:String, alignH:AlignH = CENTER)(fun : => Unit) : Toast = {
    val t = new LinkToast(message, linkMessage, duration = 5000, _styleId = 'toast_error, _linkStyleId='toast_error_link, alignH = alignH)
    t.on('onToastVisible){e=>
      sound.SoundEffect.playBuiltIn("error")
    }
    // fun runs after close, so the toast has already fired 'onToastHidden by then.
    t.on('onLinkClick){e=>
      t.close()
      fun
    }
    t
  }

  def forErrorWithLinkNoClose(message:String, linkMessage:String, alignH:AlignH = CENTER)(fun : => Unit) : Toast = {
    val t = new LinkToast(message, linkMessage, duration = -1, _styleId = 'toast_error, _linkStyleId='toast_error_link, alignH = alignH)
    t.on('onToastVisible){e=>
      sound.SoundEffect.playBuiltIn("error")
    }
    t.on('onLinkClick){e=>
      t.close()
      fun
    }
    t
  }

  def forErrorNoClose(message:String, alignH:AlignH = CENTER)(fun : =>Unit) : Toast = {
    val t = new NoCloseToast(message, duration = -1, _styleId = 'toast_error, alignH = alignH)
    t.onClick{e=>
      t.close()
      fun
    }
    t
  }

  def forProgress(message:String, alignH:AlignH = CENTER) : Toast = {
    // With duration -1, no timer closes this toast, so the caller has to close it.
    new ProgressToast(message, duration = -1, _styleId = 'toast_progress, alignH = alignH)
  }
}

/**
  * 漂浮提示框
  */
trait Toast extends Area51 with FontStyle{

  var duration:Int
  def alignH:AlignH

  /**
   * Text area for the message. After its own styles are applied it copies the toast's color when
   * that color is set.
   */
  val textArea = new TextArea('mes){
    override def onChangeStyle(): Unit = {
      super.onChangeStyle()
      // 防止被后面的样式覆盖
      if(Toast.this.color != null)
        this.color = Toast.this.color
    }
  }
  textArea.fonter = fonter
  append(textArea)

  /**
   * Pending auto-close timer, or null when none is running.
   */
  private var timer:javax.swing.Timer = _
  /**
   * Time of the last start in milliseconds; 0 means start has never run.
   */
  var since:Long = 0

  def message = _message
  /**
   * Updates the text and asks the parent to lay out again, because the toast size depends on the
   * text.
   */
  def message_=(s:String): Unit = {
    _message = s
    textArea.setText(s)
    if(parent != null) parent.revalidate()
  }
  private var _message:String = ""

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    textArea.onChangeStyle()
  }

  /**
   * Does nothing here; subclasses wrap the text to width w and set scroll.
   */
  def doMeasureWithWidth(w: Int): Unit = {
  }

  // Hovering cancels the auto-close. Leaving calls start, which waits the full duration again.
  onAreaEntered{e=>
    if(timer != null){
      timer.stop()
      timer = null
    }
  }

  onAreaExited{e=>
    start()
  }

  /**
   * The timer is stopped first so it cannot fire close a second time.
   */
  def close(): Unit ={
    if(timer != null){
      timer.stop()
      timer = null
    }
    fireEvent(new Event('onToastHidden, this))
    if(parent != null){
      parent.revalidate()
      parent.remove(this)
    }
  }

  /**
   * The shadow box is inset 5 px left and right and 8 px from the top. It is painted before the
   * body so the body covers its inner part.
   */
  override def doPaint(g: Graph, clipRect: Rect): Unit = {
    val x = client.x + 5
    val y = client.y + 8
    val w = client.w - 10
    val h = client.h - 8
    val padding = new Border(8,8,8,8)

    GradationPaint.drawShadow(g.g2, x, y,w,h, padding)

    super.doPaint(g, clipRect)
  }

  def start(): Unit ={
    if(since == 0){
      fireEvent(new Event('onToastVisible, this))
    }
    since = System.currentTimeMillis()
    if(timer != null){
      timer.stop()
      timer = null
    }
    // A negative duration schedules no timer, so such toasts stay open until something closes
    // them.
    if(duration >= 0)
      timer = delay(duration) {
        close()
      }
  }

}
