/*
 * Shows at most one popup per owner as an undecorated, transparent, modeless JDialog, either
 * anchored to a component (showAsPulldown) or at a point from a PopupLocation (showAsContext).
 * Both wrap the content in a padded compo, hand it to a UITool, and size and place the dialog only
 * when its windowOpened fires. At that point they register an application-wide mouse listener and
 * owner-window listeners that close the popup. popupWindow is the one piece of shared state:
 * non-null means showing, and hidePopup disposes and clears it, after which windowClosed removes
 * the listeners and calls onHidden.
 */
package ui

import java.awt._
import java.awt.event._
import javax.swing.{JDialog,SwingUtilities,JComponent}

import _root_.desktop.Content

import UI._

/**
  *  ポップアップしたウィンドウの親を担える実装。
  *  内部に親ウィンドウのフォーカス感知を用意
  */
trait PopupRoot {
  /**
   * Null while nothing is shown; isPopupping and the early returns in windowOpened depend on that.
   */
  private[this] var popupWindow:JDialog = _  // ポップアップ中のWindow

  /**
    *  プルダウンのような、ボタンなどの直接のサブアイテムをクリックで表示。ユーザーが外をクリックしたかポップアップを再度クリックすれば消える表示をする
    *  
    *  @param btn 結びつけるボタンオブジェクト
    *  @pop ポップアップ表示するコンポーネント
    *  @allowScreenOver `true`ならスクリーン外へのはみ出して表示することを許可する
    *  @offsetY オフセット座標yを画面下方向への加算値として加える
    */
  def showAsPulldown(btn:Compo,pop:Popup,style:Popupper.Direction = Popupper.Downward,allowScreenOver:Boolean = false,offsetY:Int = 0,scaleToFitScreen:Boolean = false):Unit = {
    import Popupper._
    // すでに表示している場合、すぐに引っ込めて終了
    if(isPopupping) {
      // A second call while open acts as a toggle: it closes the current popup and shows nothing
      // new.
      hidePopup()
      return
    }
    // 親のボタンがツリーから切り離されていたら何もせずに終了
    if(!btn.isAttached)
      return
    // Content gets a one-pixel bordered box inside the shadow wrapper, and PopupNoShadow gets a
    // shadowless wrapper. PopupNoShadow must be matched before the general Compo case because it
    // extends Compo.
    val wrapper = pop.content match {
      // ドロップシャドウを付ける
      case content:Content =>
        val box = new StyleCompo {
          styleId = 'box
          padding(1,1,1,1)
          // The box measures as the content size plus one pixel of padding per side, which is the
          // room the border in paint uses.
          onMeasure = { () =>
            content.doMeasure()
            (content.scroll.w + padding.left_right,content.scroll.h + padding.top_bottom)
          }
          onLayout = { () =>
            content.doLayoutWith(client.w - padding.left_right,client.h - padding.top_bottom)
            content.offset(padding.left,padding.top)
          }
          override def paint(g:ui.UI.Graph):Unit = {
            // Drawing to client.w - 1 and client.h - 1 keeps the one-pixel outline inside the
            // client area.
            g.color = border
            g.sg.drawRect(0,0,client.w - 1,client.h - 1)
          }
        }
        box.append(content)
        new Wrapper(box)
      case content:PopupNoShadow =>
        new NoShadowWrapper(content)
      case content:Compo =>
        new Wrapper(content)
    }
    // ドロップシャドウ分拡大
    wrapper.padding(8,8,8,8)
    // フレームなどと同じく実コンポーネントをSwingコンポーネントへ移譲してやる
    val tool = UITool(wrapper,btn.tool)
    val swing = tool.swing
    // Copying the button's scale makes the popup render at the same zoom as its owner.
    swing.scale = btn.tool.swing.scale
    swing.setOpaque(false)
    swing.setBackground(new Color(0,0,0,0))
    val pwin = btn.tool.windowAncestor
    // Owned by the button's window and modeless, so the owner stays usable and
    // checkRelvativeWindow can walk the ownership chain up to this dialog.
    popupWindow = new JDialog(pwin,Dialog.ModalityType.MODELESS)
    popupWindow.setUndecorated(true)
    popupWindow.getContentPane.setBackground(new Color(0,true))
    popupWindow.add(swing,BorderLayout.CENTER)
    popupWindow.setBackground(new Color(0,0,0,0))

    // A 1x1 placeholder; the real size and position are set in windowOpened after measuring.
    popupWindow.setBounds(0, 0, 1, 1)

    val keyEventHandler = new KeyEventDispatcher {
      override def dispatchKeyEvent(e:java.awt.event.KeyEvent):Boolean = {
        // Every key event except a release, including typed events, is forwarded as 'keyPressed to
        // the content; returning false lets normal dispatch continue.
        if(e.getID != java.awt.event.KeyEvent.KEY_RELEASED) {
          pop.content.fireEvent(new Event('keyPressed,pop.content,e))
        }
        false
      }
    }

    val clickhandler = new AWTEventListener {
      override def eventDispatched(event:AWTEvent) = event match {
        // This listener sees mouse presses anywhere in the application, and only presses are acted
        // on.
        case e:java.awt.event.MouseEvent if e.getID == java.awt.event.MouseEvent.MOUSE_PRESSED =>
          event.getSource match {
            // ポップアップ自身であれば何もしない
            case swing:JComponent if checkRelvativeWindow(swing) =>
            case swing:SwingPanel =>
              // 自分のSwingPanel内のクリックだが、自分にヒットしない場合は閉じる
              swing.scaledGetCompoAt(e.getX(),e.getY()) match {
                case Some(c) if c eq btn =>
                case _ => hidePopup()
              }
            case _ => hidePopup()
          }
        case _ =>
      }
    }

    /**
      * 指定したスタイルでのポップアップ枠（スクリーン座標）を返す
      */
    def popupRect(style:Direction,size:Size):Rect = {
      // dr is the shadow padding, and every offset is shifted by it so the content edge, not the
      // shadow edge, meets the button.
      val dr = Border(wrapper.padding)
      val (px,py) = style match {
        case Upward => (-dr.left,-wrapper.scroll.h + dr.bottom + offsetY)
        // Example for Downward: padding 8, button height 24 and offsetY 0 give (-8,16), so the
        // content's top-left sits at (0,24), flush with the button's bottom-left.
        case Downward => (-dr.left,btn.client.h - dr.top + offsetY)
        case DownwardRight => (-wrapper.scroll.w + btn.client.w + dr.right,btn.client.h - dr.top + offsetY)
        case Right => (btn.client.w - dr.left,-dr.top + offsetY)
        case Left => (-wrapper.scroll.w + dr.right,-dr.top + offsetY)
        case DownwardCenter =>
          (-(wrapper.scroll.w - btn.client.w) / 2,btn.client.h - dr.top + offsetY)
        case UpwardCenter =>
          (-(wrapper.scroll.w - btn.client.w) / 2,-wrapper.scroll.h + dr.bottom + offsetY)
      }
      // Offsets are relative to the button and become screen coordinates here; the rectangle takes
      // the size passed in.
      val (sx,sy) = UI.convertToScreenPosition(btn,px,py)
      Rect(sx,sy,size.w,size.h)
    }

    def decidePopupLocation(screen:Rect,size:Size):Position = {
      // When the popup is wider than a non-empty screen, the scale shrinks until the width
      // matches: screen 1000 and wrapper 1250 give scale 0.8 and width 1000. size is mutated, so
      // the later setSize in windowOpened uses the shrunk size.
      if(scaleToFitScreen && size.w > screen.w && screen.w > 0) {
        val screenFitScale = (screen.w.toDouble) / wrapper.scroll.w
        size.w = (wrapper.scroll.w * screenFitScale).toInt
        size.h = (wrapper.scroll.h * screenFitScale).toInt
        tool.swing.scale = screenFitScale
      }

      var _style = style
      var popup = popupRect(style,size)
      // スクリーン外へのリーチ判定
      val isReachOutOfScreen:Boolean = style match {
        case Upward => popup.top < screen.top
        case Downward => popup.bottom > screen.bottom
        case DownwardRight => popup.bottom > screen.bottom
        case Right => popup.right > screen.right
        case Left => popup.left < screen.left
        case DownwardCenter => popup.bottom > screen.bottom
        case UpwardCenter => popup.top < screen.top
      }
      // リーチしていたら反転位置でもう一度計算
      if(allowScreenOver == false && isReachOutOfScreen) {
        // The direction flips once and is not rechecked; DownwardRight flips to plain Upward.
        _style = reverseDirectionMap(style)
        popup = popupRect(_style,size)
      }
      // 求められたポップアップ矩形のスクリーンアウトを調整
      _style match {
        case Upward | Downward | DownwardRight | DownwardCenter | UpwardCenter =>
          Position(PopupLocater.adjustX(screen,popup),popup.y)
        case Right | Left =>
          Position(popup.x,PopupLocater.adjustY(screen,popup))
      }
    }

    // Lets content resize the window after its size changes; the position is left unchanged.
    pop.revalidateWindow = { () =>
      wrapper.doMeasure()
      val size = wrapper.tool.swing.scaled(wrapper.scroll)
      popupWindow.setSize(size.w,size.h)
    }
    // ウィンドウクローズ時の処理を登録
    popupWindow.addWindowListener(new WindowAdapter {
      override def windowOpened(e:WindowEvent):Unit = {
        // 非同期で終了後、すでに閉じていたら何もせずに終了
        if(popupWindow == null)
          return

        if(pop.isUseKeyEvent) {
          KeyboardFocusManager.getCurrentKeyboardFocusManager.addKeyEventDispatcher(keyEventHandler)
        }

        wrapper.doMeasure()
        // The wrapper's measured size is converted by the swing component's scale before it is
        // used for the window.
        val size = wrapper.tool.swing.scaled(wrapper.scroll)

        // 方向とスクリーンを加味したポップアップ表示位置の決定
        val (x,y) = btn.locationOnScreen
        // If no screen is found, the popup is placed at (0,0).
        val pos = {
          // ボタンの矩形（スクリーン座標）のうち、表示されているスクリーンが一つに特定できれば
          // そのスクリーンを対象とし、複数またがっていたら現在のスクリーン、どれにも含まれなければ最も近いスクリーンにはっつける
          UI.collectScreenRectByPoints((x,y),
                                   (x + btn.client.w,y),
                                   (x,y + btn.client.h),
                                   (x + btn.client.w,y + btn.client.h)) match {
            case Nil =>
              val (cx,cy) = btn.locationOnScreen
              UI.nearestScreenRect(cx,cy) // 不正
            case a :: Nil =>
              Option(a)
            case _ =>
              UI.currentScreenRect
          }
        }.map(screen => decidePopupLocation(screen,size)).getOrElse(Position(0,0))

        popupWindow.setSize(size.w,size.h)
        // y is raised to at least the current screen's top, so the popup's top edge stays on that
        // screen vertically.
        popupWindow.setLocation(pos.x,pos.y.max(UI.currentScreenRect.map(_.y).getOrElse(0)))

        // ポップアップ時に対するイベントリスナをツールキットに登録
        Toolkit.getDefaultToolkit().addAWTEventListener(clickhandler,
                                                        AWTEvent.MOUSE_EVENT_MASK)
        // ポップアップ元ウィンドウのリスナを登録
        pwin.addComponentListener(parentHandler)
        // Moving, resizing, hiding, iconifying or closing the owner window closes the popup
        // through parentHandler.
        pwin.addWindowListener(parentHandler)
        // ウィンドウ非アクティブ判定用リスナを登録
        tool.desktopManager.tradeWindow.window.addWindowListener(parentHandler)

        // Focus moves into the popup so its content receives keyboard input.
        swing.requestFocusInWindow()
        popupWindow.setFocusable(true)
        swing.grabFocus()

        pop.content match {
          // Content is resumed here and disposed in windowClosed, so the two calls pair up over
          // one showing.
          case content:Content => content.doResume()
          case _ =>
        }
        // The focus root's requested focus is restored after a short UI.delay, after the window's
        // own focus handling has run.
        UI.delay(5) {
          swing.currentFocusRootOpt match {
            case Some(r) => r.focusToRequested()
            case None =>
          }
        }
      }
      override def windowClosed(e:WindowEvent):Unit = {
        // ポップアップで登録したイベントを解放
        Toolkit.getDefaultToolkit().removeAWTEventListener(clickhandler)
        pwin.removeComponentListener(parentHandler)
        pwin.removeWindowListener(parentHandler)
        tool.desktopManager.tradeWindow.window.removeWindowListener(parentHandler)
        // キーイベントを解放
        if(pop.isUseKeyEvent) {
          KeyboardFocusManager.getCurrentKeyboardFocusManager.removeKeyEventDispatcher(keyEventHandler)
        }
        pop.content match {
          case content:Content => content.doDispose()
          case _ =>
        }
        // onHidden runs after the listeners are removed and the content is disposed.
        pop.onHidden(pop)
        swing.dispose()
      }
    })
    // Popup.close() now closes this window through hidePopup.
    pop.onCloseRequest { e => hidePopup() }
    popupWindow.setVisible(true)
  }

  /**
    *  ステータスバーなどに現在位置を追従するコンテキストメニューを表示する。
    *  ウィンドウ外のクリックまたはポップアップを再度クリックすれば消える。
    *  
    *  @param stool popupRootが対象とするToolを渡す。通常はplaced済みであればtoolだが、そうでない場合id(exttool)を渡す
    *  @param pop ポップアップ表示するコンポーネント
    */
  def showAsContext(stool:UITool,pop:Popup,loc:PopupLocation = PopupLocater.withMouse):Unit = {
    // すでに表示している場合、すぐに引っ込める
    if(isPopupping) {
      // Unlike showAsPulldown, an open popup is replaced: the old one closes and the new one is
      // still shown.
      hidePopup()
    }
    // Every content type gets the shadow wrapper here, and Content is neither resumed nor
    // disposed.
    val wrapper = new Wrapper(pop.content)
    // ドロップシャドウ分拡大
    wrapper.padding(8,8,8,8)
    // フレームなどと同じく実コンポーネントをSwingコンポーネントへ移譲してやる
    val swing = UITool(wrapper,stool).swing
    swing.scale = stool.swing.scale
    swing.setOpaque(false)
    swing.setBackground(new Color(0,0,0,0))
    val pwin = stool.windowAncestor
    popupWindow = new JDialog(pwin,Dialog.ModalityType.MODELESS)
    popupWindow.setUndecorated(true)
    popupWindow.getContentPane.setBackground(new Color(0,true))
    popupWindow.add(swing,BorderLayout.CENTER)
    popupWindow.setBackground(new Color(0,0,0,0))

    popupWindow.setBounds(0,0,1,1)

    // 範囲外のクリック検出を登録
    val clickhandler = new AWTEventListener {
      override def eventDispatched(event:AWTEvent) = event match {
        case e:java.awt.event.MouseEvent if e.getID == java.awt.event.MouseEvent.MOUSE_PRESSED =>
          event.getSource match {
            case swing:JComponent if checkRelvativeWindow(swing) =>
            // Any press outside the popup's window tree closes it, because no anchor button is
            // exempted.
            case _ => hidePopup()
          }
        case _ =>
      }
    }
    // ウィンドウクローズ時の処理を登録
    popupWindow.addWindowListener(new WindowAdapter {
      override def windowOpened(e:WindowEvent):Unit = {
        // 非同期で終了後、すでに閉じていたら何もせずに終了
        if(popupWindow == null)
          return
        wrapper.doMeasure()
        val size = wrapper.tool.swing.scaled(wrapper.scroll)
        popupWindow.setSize(size.w,size.h)

        // loc works on the scaled size, then the scaled shadow padding is subtracted so the
        // content lands on the computed point; padding 8 at scale 1.5 shifts by 12.
        val (_x,_y) = loc.calcPosition(size.w,size.h)
        val (dx,dy) = (wrapper.padding.left * swing.scale,wrapper.padding.top * swing.scale)
        popupWindow.setLocation(_x - dx.toInt,_y - dy.toInt)
        // ポップアップ時に対するイベントリスナをツールキットに登録
        Toolkit.getDefaultToolkit().addAWTEventListener(clickhandler,
                                                        AWTEvent.MOUSE_EVENT_MASK)
        // ポップアップ元ウィンドウのリスナを登録
        pwin.addComponentListener(parentHandler)
        pwin.addWindowListener(parentHandler)
        // ウィンドウ非アクティブ判定用リスナを登録
        wrapper.tool.desktopManager.tradeWindow.window.addWindowListener(parentHandler)

        swing.requestFocusInWindow()
        popupWindow.setFocusable(true)
        swing.grabFocus()

        UI.delay(5) {
          swing.currentFocusRootOpt match {
            case Some(r) => r.focusToRequested()
            case None =>
          }
        }
      }
      override def windowClosed(e:WindowEvent):Unit = {
        // ポップアップで登録したイベントを解放
        Toolkit.getDefaultToolkit().removeAWTEventListener(clickhandler)
        pwin.removeComponentListener(parentHandler)
        pwin.removeWindowListener(parentHandler)
        wrapper.tool.desktopManager.tradeWindow.window.removeWindowListener(parentHandler)

        pop.onHidden(pop)
        swing.dispose()
      }
    })
    pop.onCloseRequest { e => hidePopup() }
    popupWindow.setVisible(true)
  }

  /**
    *  現在ポップアップ表示しているか
    */
  def isPopupping:Boolean = popupWindow != null
  /**
    *  このウィンドウに所属するポップアップを閉じる
    */
  def hidePopup():Unit = {
    // Does nothing when no popup is shown. Clearing the field makes isPopupping false and makes a
    // pending windowOpened return early.
    if(popupWindow != null) {
      popupWindow.dispose()
      popupWindow = null
    }
  }
  /**
    *  指定されたコンポーネントが自らのポップアップしたウィンドウに含まれているか
    */
  private[this] def checkRelvativeWindow(swing:JComponent):Boolean = {
    // Walks up the owner chain from the component's window; returns true on reaching popupWindow
    // and false once the chain ends.
    var win = SwingUtilities.getWindowAncestor(swing)
    while(win ne popupWindow) {
      win = win.getOwner
      if(win == null) {
        return false
      }
    }
    true
  }

  /**
   * Shared by both show methods: any move, resize, show, hide, iconify or close of a watched
   * window hides the popup, while activation changes are ignored.
   */
  private[this] val parentHandler = new ComponentListener with WindowListener {
    override def componentHidden(e:ComponentEvent):Unit = hidePopup()
    override def componentMoved(e:ComponentEvent):Unit = hidePopup()
    override def componentResized(e:ComponentEvent):Unit = hidePopup()
    override def componentShown(e:ComponentEvent):Unit = hidePopup()
    override def windowActivated(e:WindowEvent):Unit = {}
    override def windowClosed(e:WindowEvent):Unit = hidePopup()
    override def windowClosing(e:WindowEvent):Unit = hidePopup()
    override def windowDeactivated(e:WindowEvent):Unit = {}
    override def windowDeiconified(e:WindowEvent):Unit = {}
    override def windowIconified(e:WindowEvent):Unit = hidePopup()
    override def windowOpened(e:WindowEvent):Unit = {}
  }

  /**
   * Pads the content and paints a drop shadow in the padding before the content is painted over
   * it.
   */
  private[this] class Wrapper(val content:Compo) extends Compo {
    append(content)
    onMeasure = { () =>
      content.doMeasure()
      (content.scroll.w + padding.left_right,content.scroll.h + padding.top_bottom)
    }
    onLayout = { () =>
      val (x,y) = (padding.left,padding.top)
      val (w,h) = (client.w - padding.left_right,client.h - padding.top_bottom)
      content.doLayoutWith(w,h)
      content.offset(x,y)
    }
    override def doPaint(g:Graph,clip:Rect):Unit = {
      val (x,y) = (padding.left,padding.top)
      val (w,h) = (client.w - padding.left_right,client.h - padding.top_bottom)
      // Example: padding 8 and client 216x116 give content area (8,8,200,100) and a shadow rect of
      // (13,16,190,92), shifted down by a second top padding.
      GradationPaint.drawShadow(g.g2,x + 5,y + padding.top,w - 10,h - 8,padding)
      super.doPaint(g,clip)
    }
  }

  /**
   * Measures and lays out exactly like Wrapper but paints nothing of its own in the padding.
   */
  private[this] class NoShadowWrapper(val content:Compo) extends Compo {
      append(content)
      onMeasure = { () =>
        content.doMeasure()
        (content.scroll.w + padding.left_right,content.scroll.h + padding.top_bottom)
      }
      onLayout = { () =>
        val (x,y) = (padding.left,padding.top)
        val (w,h) = (client.w - padding.left_right,client.h - padding.top_bottom)
        content.doLayoutWith(w,h)
        content.offset(x,y)
      }
    }

}
