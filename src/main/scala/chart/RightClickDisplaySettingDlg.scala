/*
 * Lets the user choose which right-click menu entries to show and, for the buy and sell rate-order
 * entries, set default settlement orders. show wraps the component in a dialog. Its OK button
 * passes the selected ids and the buy and sell parameter maps to onOk. Its apply-all button asks
 * for confirmation before giving the same values, plus the dialog box, to applyAll. The component
 * appends one check item per RightClickMenuItem value and adds a CloseCompo after each rate-order
 * item; each CloseCompo reads and writes a parameter map with fixed keys.
 */
package chart
  
import scala.collection.mutable

import ui.Compo
import ui.DialogBox
import ui.Event
import ui.MessageDialog
import ui.SimpleDialogBox
import ui.UI
import ui.UITool

object RightClickDisplaySettingDlg {
  val title = "右クリックメニューの表示設定"
  
  def show(
    tool:UITool, 
    selectedItems:Seq[String], 
    buy:Map[String, Any],
    sell:Map[String, Any],
    cp:raptor.CP,
    onOk:(Seq[String], Map[String, Any], Map[String, Any]) => Unit, 
    applyAll:(SimpleDialogBox, Seq[String], Map[String, Any], Map[String, Any]) => Unit) {
    // The BAC rows appear only when the app setting getBacsasiVisible returns 1.
    val dlg = new RightClickDisplaySettingDlg(selectedItems, buy, sell, tool.appSetting.getBacsasiVisible() == 1, cp)

    val box = new SimpleDialogBox(true);
    box.title = title
    box.contents = dlg;

    val way1Id = Symbol("way1")
    val applyAllId = Symbol("applyAll")
    val clearId = Symbol("clear")
    val allId = Symbol("all")

    // Clear is enabled only while at least one item is selected. Select-all is enabled only while
    // some item is unchecked, judged against the count of RightClickMenuItem values, which is also
    // the number of check items.
    def updateStatus() {
      box.btnBase.get(clearId).foreach(_.isEnabled = ! dlg.selectedItems.isEmpty)
      box.btnBase.get(allId).foreach(_.isEnabled = dlg.selectedItems.length != RightClickMenuItem.values.size)
    }

    box.btnBase.addItemC2(applyAllId, "全てのチャートに適用")
    box.btnBase.addItemC1(way1Id, "OK")
    box.btnBase.addItemSC2(clearId, "選択のクリア")
    box.btnBase.addItemSC2(allId, "全選択")

    // clearAll and selectAll fire no 'onChange, so these handlers refresh the buttons themselves.
    box.btnBase.get(clearId).foreach(_.onClick{e => 
      dlg.clearAll
      updateStatus()
      box.revalidate
    })
    box.btnBase.get(allId).foreach(_.onClick{e => 
      dlg.selectAll
      updateStatus()
      box.revalidate
    })

    box.defaultButton = way1Id
    box.btnBase.onClick {e =>
      val id = e.target.id
      // OK reports the current state and closes the dialog. Apply-all leaves this dialog open and
      // acts only when the confirmation's OK is pressed.
      if(id == way1Id){
        onOk(dlg.selectedItems, dlg.closeBuyParam, dlg.closeSellParam)
        box.close(e.target)
      } else if(id == applyAllId) {
        val confirmBox = new MessageDialog(title, "設定内容をすべてのチャートに適用します\n\n※別タブのチャートには適用されません", true); 
        val way1Id = Symbol("way1")
        val cancelId = Symbol("cancel")
        confirmBox.btnBase.addItemC1(way1Id, "OK")
        confirmBox.btnBase.addItemC2(cancelId, "キャンセル")
        confirmBox.defaultButton = way1Id
        confirmBox.onMeasure = () => (380, 180)
        confirmBox.btnBase.onClick {e =>
          val id = e.target.id

          if(id == cancelId){
            confirmBox.close(null)
          } else if(id == way1Id) {
            confirmBox.close(null)
            // The confirmation closes first, then applyAll receives the settings box, still open,
            // along with the current values.
            applyAll(box, dlg.selectedItems, dlg.closeBuyParam, dlg.closeSellParam)
          }
        }

        tool.showBox(confirmBox, (box:DialogBox, c:Compo) => {})          
      }
    }
    
    // Raised by clicks on menu check items, after their close sections have been refreshed.
    dlg.on('onChange) {_ =>
      updateStatus()
      box.revalidate
    }
    updateStatus()
    tool.showBox(box, (box:DialogBox, c:Compo) => {})

  }
}

class RightClickDisplaySettingDlg(
    val initialSelectedIds:Seq[String], 
    buy:Map[String, Any], 
    sell:Map[String, Any], 
    useBAC:Boolean,
    cp:raptor.CP) extends Compo {
  val vgap = 0
  val lineHeight = 24
  
  /**
   * Ids of the checked menu items in append order, which follows RightClickMenuItem.values. Only
   * direct CheckItem children count, so the switches inside close sections are not included.
   */
  def selectedItems:Seq[String] = children.collect{case c:ui.CheckItem => c}.filter(_.isCheck).map(_.id.name).toIndexedSeq
  
  def clearAll(){
    children.collect{case c:ui.CheckItem => c}.foreach(_.isCheck = false)
    revalidate
  }
  
  def selectAll(){
    children.collect{case c:ui.CheckItem => c}.foreach(_.isCheck = true)
    revalidate
  }

  def closeBuyParam = closeBuy.toParam
  def closeSellParam = closeSell.toParam

  /**
   * Assigned by the constructor loop when it reaches the buy and sell rate-order items; click
   * handlers read them later, on the UI thread.
   */
  var closeBuy:CloseCompo = _
  var closeSell:CloseCompo = _

  RightClickMenuItem.values.foreach {v =>
    val c = new ui.CheckItem(Symbol(v.toString()), RightClickMenuItem.text(v))
    c.isCheck = initialSelectedIds.contains(v.toString())
    // A click on any menu item refreshes both close sections, since their enablement follows their
    // parent check, and then notifies listeners.
    c.onClick {e => 
      UI.runOnUI{
        closeBuy.updateState
        closeSell.updateState
        fireEvent(new Event('onChange, c))
        revalidate
      }
      e.consume
    }
    append(c)
    v match {
      case RightClickMenuItem.BuyOrderWithRate => 
        val close = new CloseCompo(c, useBAC, buy)
        append(close)
        closeBuy = close
      case RightClickMenuItem.SellOrderWithRate => 
        val close = new CloseCompo(c, useBAC, sell)
        append(close)
        closeSell = close
      case _ => 
    }
  }

  // Width is fixed at 360 plus padding. Each check item counts 24 pixels and each close section
  // its measured height, with no gap between rows.
  onMeasure = () => {
    children.foreach(_.doMeasure)
    val h = children.map{
    case c:ui.CheckItem => 
      lineHeight + vgap
    case c => c.scroll.h + vgap
    }.sum

    ((360 + padding.left + padding.right, h + padding.top_bottom))
  }
  
  onLayout = () => {
    val x = padding.left
    var y = padding.top
    children.foreach{c => 
      c.doMeasure
      val h = c match {
        case c:ui.CheckItem => 
          c.doLayoutWith(client.w, lineHeight)
          lineHeight
        case c =>
          // Close sections keep their measured height; the width passed is -1.
          c.doLayoutWith(-1, c.scroll.h)
          c.scroll.h
      }
      c.offset(x, y)
      y += h + vgap
    }
  }

  /**
   * One settlement-order section tied to a menu check item, made of limit, stop, trail and BAC
   * stop inputs, each paired with a switch. The limit switch is independent; the stop, trail and
   * BAC stop switches exclude each other, since checking one clears the other two.
   */
  class CloseCompo(val parentCheck:ui.CheckItem, useBAC:Boolean, p:Map[String, Any]) extends ui.Popupper {
    private val inputKSasi = new orderform.InputKSasiWide(this, "決済指値")
    // When BAC is used, the first three inputs switch to the small layout; the BAC input always
    // uses it.
    if(useBAC) inputKSasi.setLayoutMode(orderform.FormItem.LAYOUT_SMALL)
    inputKSasi.cp = cp
    append(inputKSasi)

    private val inputKCSasi = new orderform.InputKCSasiWide(this, "決済逆指")
    if(useBAC) inputKCSasi.setLayoutMode(orderform.FormItem.LAYOUT_SMALL)
    inputKCSasi.cp = cp
    append(inputKCSasi)

    private val inputKTrail = new orderform.InputKTrailWide(this)
    if(useBAC) inputKTrail.setLayoutMode(orderform.FormItem.LAYOUT_SMALL)
    inputKTrail.cp = cp
    append(inputKTrail)

    private val inputKBACSasi = new orderform.InputKBACSasiWide(this, "決済BIDASK逆指")
    inputKBACSasi.setLayoutMode(orderform.FormItem.LAYOUT_SMALL)
    inputKBACSasi.cp = cp
    append(inputKBACSasi)

    val checkKSasi = new ui.DisableCheckItem('checkKSasi, "")
    checkKSasi.onClick{e => UI.runOnUI(updateState)}
    append(checkKSasi)

    val checkKCSasi = new ui.DisableCheckItem('checkKCSasi, "")
    checkKCSasi.onClick{e => 
      UI.runOnUI {
        if(checkKCSasi.isCheck){
          if(checkKTrail.isCheck) checkKTrail.isCheck = false
          if(checkKBACSasi.isCheck) checkKBACSasi.isCheck = false
        }
        updateState
      }
    }
    append(checkKCSasi)

    val checkKTrail = new ui.DisableCheckItem('checkKTrail, "")
    checkKTrail.onClick{e =>
      UI.runOnUI {
        if(checkKTrail.isCheck){
          if(checkKCSasi.isCheck) checkKCSasi.isCheck = false
          if(checkKBACSasi.isCheck) checkKBACSasi.isCheck = false
        }
        updateState
      }
    }
    append(checkKTrail)

    val checkKBACSasi = new ui.DisableCheckItem('checkAll, "")
    checkKBACSasi.onClick{e =>
      UI.runOnUI {
        if(checkKBACSasi.isCheck){
          if(checkKTrail.isCheck) checkKTrail.isCheck = false
          if(checkKCSasi.isCheck) checkKCSasi.isCheck = false
        }
        updateState
      }
    }
    append(checkKBACSasi)
    
    inputKBACSasi.isVisible = useBAC
    checkKBACSasi.isVisible = useBAC

    // Missing keys fall back to 0 and false, and a value of another type makes asInstanceOf throw
    // ClassCastException. The trail is stored as an Int and wrapped as an RDecimal with
    // cp.decimalEffectiveDigit.
    inputKSasi.valueOpt = Some(p.getOrElse("sasi", 0).asInstanceOf[Int])
    inputKCSasi.valueOpt = Some(p.getOrElse("csasi", 0).asInstanceOf[Int])
    inputKTrail.valueOpt = Some(new raptor.RDecimal(p.getOrElse("trail", 0).asInstanceOf[Int], cp.decimalEffectiveDigit))
    inputKBACSasi.valueOpt = Some(p.getOrElse("bacsasi", 0).asInstanceOf[Int])

    checkKSasi.isCheck = p.getOrElse("swsasi", false).asInstanceOf[Boolean]
    checkKCSasi.isCheck = p.getOrElse("swcsasi", false).asInstanceOf[Boolean]
    checkKTrail.isCheck = p.getOrElse("swtrail", false).asInstanceOf[Boolean]
    checkKBACSasi.isCheck = p.getOrElse("swbacsasi", false).asInstanceOf[Boolean]
    
    /**
     * An unchecked parent disables the whole section. A checked parent enables everything, then
     * each input follows its own switch: with only swtrail set, the trail input is the only
     * enabled input, while all four switches stay enabled.
     */
    def updateState() {
      if(parentCheck.isCheck){
        children.foreach{_.isEnabled = true}
        inputKSasi.isEnabled = checkKSasi.isCheck
        inputKCSasi.isEnabled = checkKCSasi.isCheck
        inputKTrail.isEnabled = checkKTrail.isCheck
        inputKBACSasi.isEnabled = checkKBACSasi.isCheck
      } else {
        children.foreach{_.isEnabled = false}
      }
      revalidate
      repaint
    }

    /**
     * Writes the same keys the constructor reads, so its result can seed a new CloseCompo. Value
     * keys appear only for inputs that hold a value; the four switch keys are always present. The
     * trail goes back to an Int.
     */
    def toParam:Map[String, Any] = {
      val m = mutable.Map[String, Any]()

      inputKSasi.valueOpt.foreach{v => m += ("sasi" -> v)}
      inputKCSasi.valueOpt.foreach{v => m += ("csasi" -> v)}
      inputKTrail.valueOpt.foreach{v => m += ("trail" -> v.value.toInt)}
      inputKBACSasi.valueOpt.foreach{v => m += ("bacsasi" -> v)}

      m += ("swsasi" -> checkKSasi.isCheck)
      m += ("swcsasi" -> checkKCSasi.isCheck)
      m += ("swtrail" -> checkKTrail.isCheck)
      m += ("swbacsasi" -> checkKBACSasi.isCheck)
      m.toMap
    }

    // Runs after the saved switches are loaded, so the first enablement matches them.
    updateState()

    // Width is fixed at 1000. Height sums only the visible inputs, so without BAC the fourth row
    // adds nothing.
    onMeasure = () => {
      children.foreach(_.doMeasure)
      val sumH = 
        Seq(inputKSasi, inputKCSasi, inputKTrail, inputKBACSasi).map{c =>
          if(c.isVisible) c.scroll.h else 0
        }.sum
      ((1000, sumH))
    }

    // Each visible row places its switch at x 25, 4 pixels below the row top, and its input at x
    // 49, 400 wide with BAC or 300 without. y then moves down by the input's height. Only the BAC
    // row can be hidden.
    onLayout = () => {
      var y = 0

      {
        val c = checkKSasi
        if(c.isVisible){
          c.doLayout
          val i = inputKSasi
          val w = if(useBAC) 400 else 300
          i doLayoutWith(w, -1)
          var x = 25
          c.offset(x, y + 4)
          x += 24
          i.offset(x, y)
          y += i.client.h
        }
      }

      {
        val c = checkKCSasi
        if(c.isVisible){
          c.doLayout
          val i = inputKCSasi
          val w = if(useBAC) 400 else 300
          i doLayoutWith(w, -1)
          var x = 25
          c.offset(x, y + 4)
          x += 24
          i.offset(x, y)
          y += i.client.h
        }
      }

      {
        val c = checkKTrail
        if(c.isVisible){
          c.doLayout
          val i = inputKTrail
          val w = if(useBAC) 400 else 300
          i doLayoutWith(w, -1)
          var x = 25
          c.offset(x, y + 4)
          x += 24
          i.offset(x, y)
          y += i.client.h
        }
      }

      {
        val c = checkKBACSasi
        if(c.isVisible){
          c.doLayout
          val i = inputKBACSasi
          val w = if(useBAC) 400 else 300
          i doLayoutWith(w, -1)
          var x = 25
          c.offset(x, y + 4)
          x += 24
          i.offset(x, y)
          y += i.client.h
        }
      }

    }
  }

}
