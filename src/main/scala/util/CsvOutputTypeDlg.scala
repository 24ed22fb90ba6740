/*
 * Lets the user choose between displaying-columns and all-columns CSV output, preselecting the
 * type saved in the app settings.
 */
package util

import ui._
import assist.RowValue
import raptor.RCsvOutputType

/** CSV出力方法を選択するダイアログ */
class CsvOutputTypeDlg extends Compo {
  /** 選択肢(コード, 表示名) */
  val items = Seq(RCsvOutputType.DISPLAYING, RCsvOutputType.ALL).map{e => (e.code.toString, e.text)}
  /**
   * Each radio value is the type's code as a string, which CSVWriter parses back with
   * RCsvOutputType.parse.
   */
  val radio = RowValue.radioVer(items)
  
  //プロパティ設定
  override def onAttached() = {
    super.onAttached()
    
    //デフォルト値
    radio.setValue(Some(tool.appSetting.getCsvOutputType.code.toString))
  }

  //コンポーネント追加
  append(radio)
  
  onMeasure = () => (300, 60)
  
  onLayout = () => {
    val x   = padding.left
    val y   = padding.top
    
    children.foreach(_.doMeasure())
    
    //location
    radio.doLayout()
    radio.offset(x, y)
  }
}
