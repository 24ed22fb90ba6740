/*
 * Writes CSV text to local files in Shift-JIS and drives the CSV export dialogs. saveCSV takes
 * lines that have already been built and writes them through the private writeCSV once the user
 * picks a file. showCsvDownloadDlg chains three steps. First, the output-type dialog stores the
 * chosen RCsvOutputType in the app settings. Next, a save chooser picks the target file. Last,
 * showCsvDownload opens a progress box around CsvDownloadDlg, which fetches and writes the data
 * itself. That box closes when the component fires onComplete or onError, or when the user
 * cancels.
 */
package util

import java.io.File

import ui.{DialogBox, SimpleDialogBox, Toast, UITool}
import raptor.RCsvOutputType

object CSVWriter {

  //=========================================================================
  // ■CSV保存
  //=========================================================================
  def saveCSV(tool:UITool, csvBuilder:() => Seq[String], defFileName:String = null):Unit = {
    // The builder is invoked before the chooser opens, so the lines are built from the state at
    // the moment the command runs.
    val csvData = csvBuilder()
    FileUtil.showFileChooserForSave("CSVカンマ区切り(*.csv)", "csv", defFileName)(tool.swing) {f =>
      writeCSV(f, csvData, tool)
    }
  }

  def showCsvOutputType(tool:UITool, onOk:() => Unit):Unit = {
    val dlg = new CsvOutputTypeDlg()
    val box = new SimpleDialogBox(true)
    box.title = "CSV出力"
    box.contents = dlg
    box.btnBase.addItemC1('way1, "決定")
    box.btnBase.addItemC2('cancel, "キャンセル")
    box.defaultButton = 'way1
    box.btnBase.onClick {e =>

      Option(e.target.id) match {
        case Some('cancel) => { //キャンセル
          box.close(e.target)
        }
        case Some('way1) => { //決定
          // The radio value is an RCsvOutputType code string (see CsvOutputTypeDlg.items), parsed
          // back to the type; get relies on the radio holding a value, which CsvOutputTypeDlg sets
          // from the saved setting when attached.
          val selected = RCsvOutputType.parse(dlg.radio.getValue.get.toString)
          // Saved before onOk runs because CsvDownloadDlg.createCsvData reads the output type from
          // the app settings instead of receiving it as a parameter.
          tool.appSetting.setCsvOutputType(selected)
          box.close(e.target)
          onOk()
        }
        case _ => {
        }
      }
    }
    // The title-bar close button dismisses the box without saving the setting or calling onOk.
    box.closeBtn.onClick(e => {
      box.close(null)
    })
    tool.showBox(box){(d, c) =>
    }
  }

  def showCsvDownloadDlg(tool:UITool, title:String, service:String, oneTimeService:String,
                       param:Map[String,Any], oneTimeParam:Map[String,Any], sortParam:Map[String,Any],
                       header:Seq[String], allColumnsTitle:String, visibleColumnsTitle:String, visibleColumnsIndex:Seq[Int]):Unit = {
    showCsvOutputType(tool, () => {
      FileUtil.showFileChooserForSave("CSVカンマ区切り(*.csv)", "csv")(tool.swing) {outputFile =>
        showCsvDownload(tool, title, service, oneTimeService, param, oneTimeParam, sortParam, header, allColumnsTitle, visibleColumnsTitle, visibleColumnsIndex, outputFile)
      }
    })
  }

  private def showCsvDownload(tool:UITool, title:String, service:String, oneTimeService:String, 
                          param:Map[String,Any], oneTimeParam:Map[String,Any], sortParam:Map[String,Any], 
                          header:Seq[String], allColumnsTitle:String, visibleColumnsTitle:String, visibleColumnsIndex:Seq[Int],
                          outputFile:File):Unit = {
    val _dlg = new CsvDownloadDlg(service, oneTimeService, param, oneTimeParam, sortParam, outputFile, header, allColumnsTitle, visibleColumnsTitle, visibleColumnsIndex)
    // Anonymous subclass so Enter and Escape act like the buttons; since the default button is
    // 'cancel, Enter also cancels a running download.
    val box = new SimpleDialogBox(true) {
      override def onKeyPressed(e:java.awt.event.KeyEvent):Unit = {
        e.getKeyCode() match {
          case java.awt.event.KeyEvent.VK_ENTER => {
            //デフォルトボタンが指定されていれば、それをクリックしたのと同じようにする
            if(defaultButton != null) iterator.find(_.id == defaultButton).foreach{c =>
              if(c.isEnabled) tool.doClick(c)
            }
          }
          case java.awt.event.KeyEvent.VK_ESCAPE => {
            _dlg.info("キャンセル(ESCキー)")
            // Setting isCanceled makes each remaining stage of CsvDownloadDlg.start skip its work,
            // and the last stage delete the partial output file.
            _dlg.isCanceled = true
            close(null)
          }
          case _ => {
          }
        }
      }
    }
    box.title = title
    box.contents = _dlg
    box.btnBase.addItemC2('cancel, "キャンセル")
    box.defaultButton = 'cancel
    box.btnBase.onClick {e =>
      Option(e.target.id) match {
        case Some('cancel) => { //キャンセル
          _dlg.info("キャンセル")
          _dlg.isCanceled = true
          box.close(e.target)
        }
        case _ => {
        }
      }
    }
    box.closeBtn.onClick(e => {
      _dlg.info("キャンセル(×ボタン)")
      _dlg.isCanceled = true
      box.close(null)
    })
    // CsvDownloadDlg fires onComplete after the file is written and onError from its error
    // handler, so the box closes itself on either outcome.
    box.on('onComplete) {e =>
      box.close(null)
    }
    box.on('onError) {e =>
      box.close(null)
    }

    tool.showBox(box){(d, c) =>
    }
  }

  //----------------------------------------------------------------------------------------
  //■ファイル保存
  //----------------------------------------------------------------------------------------
  private def writeCSV(file:File, data:Seq[String], tool:UITool) = {
    
    var ow:java.io.PrintWriter = null
    try{
      
      // Passing false truncates and overwrites an existing file instead of appending to it.
      val os:java.io.OutputStream = new java.io.FileOutputStream(file, false)
      ow = new java.io.PrintWriter(
        new java.io.OutputStreamWriter(os, "shift-jis"))
      //データ出力
      data.foreach{buff =>
        ow.println(s"${buff}")
      }
      ow.flush()
      // PrintWriter does not throw on write failures, it only records them, so checkError after
      // flush is what routes a failed write to the error dialog.
      if(ow.checkError()) throw new java.io.IOException("書き込みエラー")
      
      tool.toast(Toast.forMessage("CSVを出力しました"))
    }catch{
      case ex:Exception => {
        DialogBox.showErrorMessage(tool, s"CSV出力に失敗しました\n${ex.getMessage()}")
      }
    }finally{
      // Close failures are swallowed so they cannot escape the finally block after the toast or
      // error message has been shown.
      if(ow != null) { try{ ow.close() }catch{case _:Throwable => {}}; ow=null }
    }
  }

}
