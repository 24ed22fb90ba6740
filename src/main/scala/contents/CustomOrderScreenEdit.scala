package contents

import ui.SimpleDialogBox
import ui.UITool

//----------------------------------------------------------------------------------------------------------------------------------
// object
//----------------------------------------------------------------------------------------------------------------------------------
object CustomOrderScreenEdit {
  //----------------------------------------------------------------------------------------------------------------------------------
  // show
  //----------------------------------------------------------------------------------------------------------------------------------
  def show(rootTool: UITool, setting: collection.mutable.HashMap[String, Any], onOk: () => Unit) {
    val customLayout = setting.getOrElse("customlayout", List())

    //content
    val root = new CustomOrderScreenEditContent(setting)

    val dialogBox = new SimpleDialogBox(true)
    dialogBox.contents = root
    dialogBox.title = "クイック注文レイアウト編集"
    dialogBox.btnBase.addItemC1('way1, "決定")
    dialogBox.btnBase.addItemC2('cancel, "キャンセル")
    dialogBox.btnBase.addItemSC3('toDef, "既定値に戻す")
    // 'way1 ("決定") is the default button.
    dialogBox.defaultButton = 'way1

    // Only 'way1 calls onOk; 'cancel and 'toDef trigger nothing in this handler.
    dialogBox.btnBase.onClick { e =>
      e.detail match {
        case 'way1 => onOk()
        case _ =>
      }
    }

    // The close callback does nothing, so closing the dialog never calls onOk.
    rootTool.showBox(dialogBox, () => {})
  }

  //----------------------------------------------------------------------------------------------------------------------------------
  // val
  //----------------------------------------------------------------------------------------------------------------------------------
  val editPartsWidth = 246

}
