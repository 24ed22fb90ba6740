/*
 * Draws the BID and ASK prices side by side as two clickable halves and, in send mode, turns a
 * click into an order event. setCP clears the held rate when the pair changes. setRate records the
 * rate, the direction each side moved and the time, and paint uses these for arrows or a short
 * flash. A click locks the locker and calls every onSend handler, and both halves stay disabled
 * while it is locked.
 */
package orderform

import java.awt.Color

import app.Fonts
import assist.MultiLocker
import raptor.{CP, RDateTime, RDecimal, Rate, RSide}
import ui._
import ui.UI.Graph

/**
 * BID(売) と ASK(買) の大きなレート表示。CLICKMODE_SEND のときは押すとストリーミング注文を出す:
 * 共有ロック(MultiLocker)を掛けてから onSend に (BID/ASK, 押した時のレート, 確認要否, レート, クリック情報) を渡す。
 * ロックは送信側が結果を受けて外す。ロック中は押せない。
 */
class RatePanel extends StyleCompo {
  import RatePanel._
  styleId = 'rate_custom

  protected var _layoutType: Symbol = 'panel
  protected var showSpread = true
  protected def createspreadLabel: Unit = showSpread = true

  var clickMode: Int = CLICKMODE_NONE
  var getLotFunc: () => Int = () => 0

  private var _locker: MultiLocker = new MultiLocker
  def locker: MultiLocker = _locker
  /**
   * A null locker is ignored and the current one is kept. When panels share one locker, a click on
   * any of them blocks clicks on all.
   */
  def setLocker(l: MultiLocker): Unit = if (l != null) _locker = l

  private var cp: CP = null
  private var _rate: Option[Rate] = None
  def rateOpt: Option[Rate] = _rate

  // 前回からの上げ下げ(1/-1/0)と変化時刻
  private var bidDir = 0
  private var askDir = 0
  private var changedAt = 0L
  private var animeType: Symbol = 'icon
  def setRateAnimeType(s: Symbol): Unit = { animeType = s; repaint() }

  private var handlers = List.empty[SendEvent => Unit]
  /** 5引数の関数も渡せる(引数の組はタプルとして受ける) */
  def onSend(f: SendEvent => Unit): Unit = handlers :+= f

  /** 入力条件のポップアップ(クイック注文の画面が上書きする) */
  def openInputBoxPopup(): Unit = {}
  def hideInputBoxPopup(): Unit = {}
  def fixInputBoxPopup(): Unit = {}

  def setCP(c: CP): Unit = {
    if (cp != c) clearRate()
    cp = c
    repaint()
  }

  /**
   * Rates for another pair are ignored while a pair is set, and with no pair any rate is accepted.
   * Direction is the sign of the comparison with the previous rate, so bid 150.10 after 150.12
   * gives -1. The first rate after clearRate leaves both directions at 0.
   */
  def setRate(r: Rate): Unit = if (r != null && (cp == null || r.cp == cp)) {
    _rate.foreach { old =>
      bidDir = r.bid.compare(old.bid).sign
      askDir = r.ask.compare(old.ask).sign
    }
    _rate = Some(r)
    changedAt = System.currentTimeMillis
    // In 'anime mode a second repaint is scheduled after ANIME_MS. paint flashes only within
    // ANIME_MS of changedAt, so this repaint clears the flash.
    if (animeType == 'anime) UI.delay(ANIME_MS) { repaint() }
    repaint()
  }

  def clearRate(): Unit = {
    _rate = None
    bidDir = 0
    askDir = 0
    repaint()
  }

  /** (価格, レート番号, 時刻)。レートがなければ null */
  def getRateBid: (RDecimal, Long, RDateTime) = _rate.map(r => (r.bid, r.seq, r.time)).orNull
  def getRateAsk: (RDecimal, Long, RDateTime) = _rate.map(r => (r.ask, r.seq, r.time)).orNull

  /** The screen's rate design (param "rateDesign"); null, or a "special" value, paints the theme's colours. */
  private var design: contents.RateDesignModel = null
  def setDesign(d: contents.RateDesignModel): Unit = { design = d; if (style != null) onChangeStyle(); repaint() }
  /** The design's colour of one key: None for none or "special", Some(null) for a transparent background. */
  private def designColor(v: contents.RateDesignModel => String): Option[Color] =
    Option(design).map(d => contents.ColorSetting.parse(v(d))).filterNot(_.isSpecial).map(_.color)

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    designColor(_.bg).foreach(background = _)
  }

  private var paused = false
  def pause: Unit = paused = true
  def dispose: Unit = { handlers = Nil; paused = true }

  /** 片側(BID/ASK)のボタン */
  class SideButton(val bidAsk: Int) extends Compo with Rolloverable {
    override def isEnabled = super.isEnabled && clickMode == CLICKMODE_SEND && _rate.isDefined && !locker.isLock
    onClickD { (e, me) => clicked(this, bidAsk, me) }
  }
  val bidBtn = new SideButton(BIDASK_BID)
  val askBtn = new SideButton(BIDASK_ASK)
  append(bidBtn)
  append(askBtn)

  /**
   * Nothing happens without a rate, and the mode and lock are checked again here as well as in
   * isEnabled. Clicking BID means selling, so the side is SELL, and ASK gives BUY. The panel hash
   * is set before locking, and the confirm flag passed on is always false.
   */
  private def clicked(btn: Compo, bidAsk: Int, me: MouseEvent): Unit = _rate.foreach { r =>
    if (clickMode == CLICKMODE_SEND && !locker.isLock) {
      val cp = new ClickParam
      if (me != null) cp.mousePos = me.posOnLocal(btn)
      cp.btnSize = (btn.client.w, btn.client.h)
      if (tool != null) cp.clickTime = tool.raptor.getTimeOnServerTime
      cp.side = if (bidAsk == BIDASK_BID) RSide.SELL else RSide.BUY
      locker.setPanelHash(this.hashCode)
      locker.lock()
      val price = if (bidAsk == BIDASK_BID) r.bid else r.ask
      val e = (bidAsk, price, false, r, cp)
      handlers.foreach(_(e))
      repaint()
    }
  }

  private def isSmall = _layoutType == 'chartPanel

  onMeasure = () => if (isSmall) (160, 48) else (240, 72)

  onLayout = () => {
    // The left half gets client.w / 2 and the right half the rest, so an odd width gives the extra
    // pixel to ASK: 241 splits into 120 and 121.
    val w = client.w / 2
    bidBtn.doLayoutWith(w, client.h)
    bidBtn.offset(0, 0)
    askBtn.doLayoutWith(client.w - w, client.h)
    askBtn.offset(w, 0)
  }

  override def paint(g: Graph): Unit = {
    super.paint(g)
    val st = style
    def col(k: Symbol, d: Color) = Option(st).map(_.asColor(k, d)).getOrElse(d)
    val bidColor = designColor(_.textBID).getOrElse(col('bid_color, Color.RED))
    val askColor = designColor(_.textASK).getOrElse(col('ask_color, Color.BLUE))
    val textColor = designColor(_.textCP).getOrElse(col('cp_color, Color.DARK_GRAY))
    val w = client.w / 2
    val h = client.h
    val labelH = if (isSmall) 14 else 18
    val flash = animeType == 'anime && System.currentTimeMillis - changedAt < ANIME_MS

    def side(x: Int, sw: Int, title: String, price: Option[RDecimal], dir: Int, c: Color, b: SideButton): Unit = {
      // The hover tint (alpha 40) takes precedence over the change flash (alpha 25). A side
      // flashes only when its own price moved.
      if (b.isRollover && b.isEnabled) {
        g.color = new Color(c.getRed, c.getGreen, c.getBlue, 40)
        g.sg.fillRect(x, 0, sw, h)
      } else if (flash && dir != 0) {
        g.color = new Color(c.getRed, c.getGreen, c.getBlue, 25)
        g.sg.fillRect(x, 0, sw, h)
      }
      g.color = c
      g.sg.drawRect(x + 1, 1, sw - 3, h - 3)
      g.font = Fonts(if (isSmall) 'M11 else 'M12)
      g.draw(title, x + 4, 2, sw - 8, labelH, Style.LEFT, Style.CENTER)
      if (animeType == 'icon && dir != 0) g.draw(if (dir > 0) "▲" else "▼", x + 4, 2, sw - 8, labelH, Style.RIGHT, Style.CENTER)
      g.font = Fonts(if (isSmall) 'A17B else 'A24B)
      // The price area is the height below the title, less half a label height when the spread
      // line is shown. In the large layout, 72 high, that is 72 - 18 - 9 = 45.
      g.draw(price.map(_.toString).getOrElse("-"), x, labelH, sw, h - labelH - (if (showSpread) labelH / 2 else 0), Style.CENTER, Style.CENTER)
    }
    side(0, w, "売(BID)", _rate.map(_.bid), bidDir, bidColor, bidBtn)
    side(w, client.w - w, "買(ASK)", _rate.map(_.ask), askDir, askColor, askBtn)
    if (showSpread) _rate.foreach { r =>
      g.color = textColor
      g.font = Fonts('M11)
      g.draw("SP " + r.spText, 0, h - labelH, client.w, labelH, Style.CENTER, Style.CENTER)
    }
  }
}

object RatePanel {
  /** onSend に渡るもの: (BIDASK_BID/BIDASK_ASK, 押した側のレート, 確認要否, レート, クリック情報) */
  type SendEvent = (Int, RDecimal, Boolean, Rate, ClickParam)

  val CLICKMODE_NONE = 0
  val CLICKMODE_SEND = 1
  val BIDASK_BID = 1
  val BIDASK_ASK = 2
  val ANIME_MS = 500
}
