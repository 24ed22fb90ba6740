/*
 * Lays out, left to right, the pair selector, the group icon when visible, and the rate time
 * right-aligned. Picking a different pair updates the selector, spreads the pair through
 * applyToScope, then runs the onChangeCP handlers in registration order. setRate feeds the time
 * label, and updateGroup re-reads the group from the screen to show or hide the icon.
 */
package orderform

import assist._
import desktop.Content
import raptor.{CP, Rate}
import ui._
import ui.UI.Graph

/**
 * 画面上部の通貨ペア欄: 通貨ペアの選択ボタン、(グループ連動のとき)連動グループのアイコン、レートの時刻。
 * ペアを選ぶと、画面自身と連動範囲(ウィンドウ/タブ/グループ)の画面に伝え、onChangeCP を呼ぶ。
 * グループを選ぶと 'onChangeCpGroup(detail はグループ code)を上げる。
 */
class CPPanel(content: Content) extends Compo with Popupper {
  padding(4, 2, 4, 2)

  class Selector extends CPSelector {
    var isCPAreaEnter = false
    var syncScope: CPSyncScope = CPSyncScope.OFF
    override protected def text =
      // With sync on and a pair set, the text is bracketed, so "X" shows as "[X]".
      if (syncScope == CPSyncScope.OFF || cp == null) super.text else "[" + super.text + "]"
    override def isStrong = super.isStrong || isCPAreaEnter
  }
  val cpSelector = new Selector
  append(cpSelector)

  class GroupIcon extends FullStyle {
    styleId = 'sbutton
    var group: Option[SyncGroup] = None
    onMeasure = () => (28, 22)
    override def paint(g: Graph): Unit = {
      super.paint(g)
      group.foreach { gr =>
        g.font = font
        g.color = getTextColor()
        g.draw("G" + gr.code, 0, 0, client.w, client.h, Style.CENTER, Style.CENTER)
      }
    }
  }
  private val groupIcon = new GroupIcon
  append(groupIcon)
  groupIcon.onPress { e =>
    val popup = GroupingSelector.createGroupPopup()
    popup.on('onGroup) { ev =>
      hidePopup()
      fireEvent(new Event('onChangeCpGroup, this, ev.detail))
    }
    showAsPulldown(groupIcon, new Popup(popup))
  }

  private var rateOpt: Option[Rate] = None
  /**
   * Computed at paint time, the label is empty when there is no rate or the rate has no time.
   */
  private val timeLabel = Label.laziness(() => rateOpt.flatMap(r => Option(r.time)).map(_.toRTime.toFormatString()).getOrElse(""), 'label)
  append(timeLabel)

  private var handlers = List.empty[CP => Unit]
  def onChangeCP(f: CP => Unit): Unit = handlers :+= f

  cpSelector.onPress { e =>
    if (cpSelector.isEnabled) CurrencyPairSelect.show(this, cpSelector, cpSelector.cp) { cp =>
      // Picking the pair already shown does nothing.
      if (cp != cpSelector.cp) {
        setCP(cp)
        applyToScope(cp)
        handlers.foreach(_(cp))
      }
    }
  }

  /** 画面自身と連動範囲の画面へ新しい通貨ペアを伝える */
  private def applyToScope(cp: CP): Unit = {
    CPSyncScope.get(content) match {
      case CPSyncScope.GROUPING =>
        content match {
          case g: GroupingSyncCompo => g.getGroupSyncGroup(SyncGroupCategory.CP).foreach(gr => g.onGroupSyncChanged(SyncGroupContent.CP(cp, gr)))
          case _ =>
        }
      case scope =>
        val targets: Seq[Content] = (scope, Option(content.tool).flatMap(_.getWindowControlerOpt(content))) match {
          case (CPSyncScope.IN_WINDOW, Some(w)) => w.contents
          case (CPSyncScope.IN_TAB, Some(w)) => w.desktop.windows.toSeq.flatMap(_.contents)
          case _ => Seq(content)
        }
        (targets :+ content).distinct.foreach {
          case s: CPSync => s.onCPSyncCPChanged(cp)
          case _ =>
        }
    }
  }

  def setCP(cp: CP): Unit = {
    cpSelector.cp = cp
    // A rate for another pair is dropped, so the old pair's time disappears.
    rateOpt = rateOpt.filter(_.cp == cp)
    revalidate()
  }

  def setRate(r: Rate): Unit = {
    rateOpt = Option(r)
    timeLabel.repaint()
  }

  /** グループ連動の有無とグループを画面から読み直す */
  def updateGroup(): Unit = {
    groupIcon.group = content match {
      case g: GroupingSyncCompo => g.getGroupSyncGroup(SyncGroupCategory.CP)
      case _ => None
    }
    // Hidden children count in neither measure nor layout.
    groupIcon.isVisible = groupIcon.group.isDefined
    revalidate()
    repaint()
  }

  onMeasure = () => {
    children.foreach(_.doMeasure())
    val vs = children.filter(_.isVisible).toSeq
    (vs.map(_.scroll.w).sum + 6 * (vs.size - 1).max(0) + padding.left_right, (vs.map(_.scroll.h) :+ 0).max + padding.top_bottom)
  }
  onLayout = () => {
    val h = client.h - padding.top_bottom
    var x = padding.left
    Seq(cpSelector, groupIcon).filter(_.isVisible).foreach { c =>
      c.doLayout()
      c.offset(x, padding.top + (h - c.client.h) / 2)
      x += c.client.w + 6
    }
    timeLabel.doLayout()
    timeLabel.offset(client.w - padding.right - timeLabel.client.w, padding.top + (h - timeLabel.client.h) / 2)
  }
}

object CPPanel {
  /** 通貨ペアを選べる通貨ペア欄 */
  def selectable(c: Content): CPPanel = {
    val p = new CPPanel(c)
    // updateGroup can show the icon again if the screen has a CP group.
    p.groupIcon.isVisible = false
    p
  }
}
