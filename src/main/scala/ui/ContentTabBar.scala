/*
 * A horizontal tab bar that keeps one selected tab id and fires an onTabChange event carrying the
 * (old, new) ids when a click on a direct child tab changes it. addTab builds the tab components
 * and always selects the newest one, without firing the event. onLayout splits the inner width
 * evenly among visible tabs with 1-pixel gaps, and paint draws borders and separators into those
 * gaps. Each tab paints itself with the selected or normal style by comparing its id with the
 * shared _selectedTabId.
 */
package ui
import scala.jdk.CollectionConverters._
import ui.ContentTabBar._
import ui.UI._
import app.ColorTheme

object ContentTabBar {
  private val onTabChangeEvent = 'onTabChange
  private val nopId = 'nop
  private val tabBarId = 'tabBar
  private val desktopTabbarStyleId = 'desktop_tabbar
  private val confirmBorderStyleId = 'confirmborder
  private val borderStyleId = 'border
  private val disableColorStyleId = 'disable_color
  private val desktopTabbtnSelStyleId = 'desktop_tabbtn_sel
  private val desktopTabbtnStyleId = 'desktop_tabbtn
}
class ContentTabBar extends StyleCompo {
  id = tabBarId
  styleId = desktopTabbarStyleId
  padding(18, 1, 18, 1)
  onClick { e =>
    Option(e.target.id) foreach { _id =>
      //直接の子供に限定
      if (e.target.parent eq this) {
        if (_selectedTabId != _id) {
          val old = _selectedTabId
          _selectedTabId = _id
          revalidate()
          // The detail tuple uses the public getter, so an empty old selection arrives as null
          // rather than 'nop.
          fireEvent(new Event(onTabChangeEvent, this, (old, selectedTabId)))
        }
        ()
      }
    }
  }

  onMeasure = () => {
    (10, 24)
  }
  onLayout = () => {
    val y = padding.top
    var x = padding.left
    //右端に膨らますので計算が必要
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    val tabs = children.withFilter(_.isVisible).toArray

    val len = tabs.length
    if (len > 0) {
      // One pixel per gap between tabs is taken off first, e.g. w=100 and 3 tabs give yw=98, tw=32
      // and aw=2, so widths are 33, 33, 32 and with the two gaps sum to 100.
      val yw = w - (len - 1)
      val tw = yw / len
      var aw = yw % len

      for (t <- tabs) {
        //width
        val _w =
          if (aw > 0) { aw -= 1; tw + 1 }
          else tw
        t.doMeasure()
        t.doLayoutWith(_w, h)
        //location
        t.offset(x, y)
        // The next tab starts one pixel past this tab's right edge, which is where paint draws a
        // separator.
        x += t.client.w
        x += 1
      }
    }
  }

  /**
   * The handler consumes the event after calling f.
   */
  def onTabChange(f: (Symbol, Symbol) => Unit): ListenerHandler = on(onTabChangeEvent, { e =>
    val (o, n) = e.detail.asInstanceOf[(Symbol, Symbol)]
    f(o, n)
    e.consume()
  })

  //TODO SubIDリンクの扱いはContainerCompoでまとめて実装？TabCompoだけでなくPanel系にも使えるはず
  def apply(_id: Symbol): Compo = {
    children.find(_.id == _id).getOrElse[Compo](null)
  }
  def get(_id: Symbol): Compo = {
    children.find(_.id == _id).get
  }

  def allTabs: Iterator[TabCompo] = {
    children.collect { case t: TabCompo => t }
  }

  def addTab(_id: Symbol, title: String) = {
    val tab = _createTabCompo
    tab.id = _id
    tab.title = title
    append(tab)

    _selectedTabId = tab.id
  }

  private def _createTabCompo = new MultiStyle with TabCompo with Rolloverable {
    setStyleIDs(desktopTabbtnSelStyleId, desktopTabbtnStyleId)
    padding(5, 5, 5, 5)

    private var confirmStyle: Style = _
    override def onChangeStyle() {
      super.onChangeStyle()
      confirmStyle = ColorTheme.style(confirmBorderStyleId).get
    }

    onMeasure = () => {
      val fm = styleHelper.fontMetrics(tool)
      val w = tool.stringWidth(fm, title)
      val h = fm.height
      (w + padding.left_right, h + padding.top_bottom)
    }

    override def paint(g: Graph) {

      // Index 0 is the selected style and 1 the normal style, following the setStyleIDs order.
      activateStyle(if (id == _selectedTabId) 0 else 1)
      styleHelper.drawBG(g, this)

      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      //選択中のタブの下に線を付ける
      if (id == _selectedTabId) {
        g.color = confirmStyle.asColor(borderStyleId, null)
        g.sg.fillRect(0, client.h - 2, client.w, 2)
      }

      g.color = if (isEnabled) styleHelper.textColor(this) else style.asColor(disableColorStyleId)
      g.font = styleHelper.font
      g.draw(title, x, y, w, h, Style.LEFT, Style.CENTER)

    }
  }

  /**
   * 'nop is the internal marker for no selection, and the getter and setter turn it to and from
   * null.
   */
  private var _selectedTabId: Symbol = nopId

  def selectedTabId = _selectedTabId match {
    case Symbol("nop") => null
    case t             => t
  }
  def selectedTabId_=(id: Symbol) = id match {
    case null => _selectedTabId = nopId
    case x    => _selectedTabId = x
  }

  override def paint(g: Graph) = {

    g.color = background
    g.sg.fillRect(0, 0, client.w, client.h)
    val y = padding.top
    val h = client.h - padding.top_bottom

    g.color = border
    g.g2.fillRect(0, 0, client.w, 1)
    g.g2.fillRect(0, client.h - 1, client.w, 1)
    // This is the vertical line just left of the first tab; the loop below draws one at each
    // child's right edge.
    g.g2.fillRect(padding.left - 1, 0, 1, client.h)
    for (c <- children) {
      val x = c.offset.x + c.client.w
      g.sg.fillRect(x, y, 1, h)
    }
  }
  trait TabCompo extends Compo {
    var title: String = ""
  }

}
