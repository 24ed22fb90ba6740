/*
 * Shows a progress panel while exporting server data to a CSV file, starting the export as soon as
 * it is attached. start chains futures: fetch the total count through service, request a one-time
 * URL from oneTimeService, download the Shift-JIS text on a background task, reshape it with
 * createCsvData, then write it line by line while updating the progress label. The isCanceled
 * flag, set by the owning box in CSVWriter, is checked at each stage and inside the write loop; a
 * canceled run ends by deleting the output file. Success or failure reaches the owner as
 * onComplete or onError events.
 */
package util

import java.io.File

import ui.{Compo, Event, Label, Toast, UI}
import raptor.{RCsvOutputType, RValueBuilder, Web}

class CsvDownloadDlg(service:String, oneTimeService:String,
                     param:Map[String,Any], oneTimeParam:Map[String,Any], sortParam:Map[String,Any], outputFile:File,
                     header:Seq[String], allColumnsTitle:String, visibleColumnsTitle:String, visibleColumnsIndex:Seq[Int]) extends Compo with Log{

  logTitle = "CSV出力"
  
  /**
   * Totals above this limit are rejected in getTotalCount; exactly 10000 is still allowed.
   */
  val MAX_TOTAL_COUNT = 10000 //最大出力件数
  
  val lblComment = Label("CSVデータを出力中です。", 'black_label)
  append(lblComment)
  /**
   * Text comes from getProgressText, and revalidate is called after each counter change so the
   * label follows the counts.
   */
  val lblProgress = Label.laziness(getProgressText, 'black_label)
  append(lblProgress)
  
  /**
   * outputCnt counts data rows only, excluding header lines; totalCnt is the server total, 0 until
   * it arrives.
   */
  var outputCnt = 0 //ファイル出力件数
  var totalCnt  = 0 //CSV出力対象総件数
  
  var isCanceled = false
  onMeasure = () => (150, 60)
  
  onLayout = () => {
    val x   = padding.left
    var y   = padding.top
    
    children.foreach(_.doMeasure())
    
    //location
    lblComment.doLayout()
    lblComment.offset(x, y)
    
    y += lblComment.client.h + 20
    
    // Centers the progress label in the width inside the padding: half the free width minus half
    // the label width.
    val px = (client.w - padding.left_right) /2 - lblProgress.scroll.w /2
    lblProgress.doLayout()
    lblProgress.offset(px, y)
  }
  
  def getProgressText():String = {
    totalCnt match {
      // Before the total is known the label stays empty instead of showing "0 / 0".
      case 0 => ""
      case _ => s"${outputCnt} / ${totalCnt}"
    }
  }

  override def onAttached() = {
    super.onAttached()
    
    start()
  }

  private def start():Unit = {
    // Returns without contacting the server if the owner already canceled.
    if(isCanceled) return
    info("開始")
    
    //総件数取得
    getTotalCount().
    //ワンタイムURL取得
    `then` {a =>
      if(!isCanceled) {
        val totalCount = a.asInstanceOf[Int]
        // These counters drive the label, so they are reset and the layout refreshed on the UI
        // thread.
        UI.runOnUI{
          totalCnt = totalCount
          outputCnt = 0
          revalidate()
        }

        getOneTimeURL(totalCount)
      } else ()
    }.
    //CSVファイル取得
    `then` {a =>
      if(!isCanceled) {
        info("ダウンロード開始")
        val oneTimeURL = new java.net.URL(a.asInstanceOf[String])
        downloadCSV(oneTimeURL)
      } else ()
    }.
    //ファイル出力
    `then` {a =>
      if(!isCanceled) {
        info("ファイル出力開始")
        val data = a.asInstanceOf[String]
        var list = createCsvData(data)
        // headerCount is header.size + 1 because createCsvData puts the header lines and then one
        // column-title line before the data; with 2 header lines, the first 3 written lines do not
        // count as progress.
        writeCSV(outputFile, list, header.size + 1){count =>
          outputCnt = count
          revalidate()
        }
      } else ()
    }.
    `then`{_ =>
      if(!isCanceled) {
        info("完了")
        UI.runOnUI{
          tool.toast(Toast.forMessage("CSVデータを出力しました。"))
          fireEvent(new Event('onComplete, this, null))
        }
      } else {
        // Reached after cancellation because each earlier stage returns () once isCanceled is set;
        // the partly written file is removed here.
        info("ファイル削除")
        if(outputFile.exists()) {
          try{
            outputFile.delete()
          }catch{
            case t:Throwable => err("ファイル削除失敗", t)
          }
        }
      }
    }.
    error{e =>
      // The failure may be null, a server PostError or any Throwable; each becomes a message for
      // the log and, unless canceled, the error dialog.
      val m = e match {
        case null => ""
        case e:Web.PostError => tool.getErrorMessage(e)
        case e:Throwable => e.getMessage()
        case _ => e.toString()
      }
      err(s"CSVデータ出力中にエラーが発生しました。${m}", e)
      
      UI.runOnUI{
        if(!isCanceled) {
          tool.showServerErrorMessage(m)
        }
        // onError is fired even when canceled so the owning box still closes.
        fireEvent(new Event('onError, this, null))
      }
    }
  }

  /**
   * 出力総件数取得
   */
  private def getTotalCount():MFuture = {
    val comp = new Completer()
    
    val _param = collection.mutable.HashMap.empty[String, Any]
    _param ++= param
    _param += ("sessionId" -> tool.raptor.userInfoDto("sessionId"))
    
    // The response map arrives through the request callback and is read in the following then
    // stage.
    var temp:Map[String,Any] = null
    tool.raptor.pull(new Web.Request(service, _param, result => {
      temp = result
    })).
    `then`{_ =>
      //結果から総件数を取得
      val builder = new RValueBuilder(tool.raptor)
      builder.src = temp("pagingResultDto").asInstanceOf[Map[String,Any]]
      val totalCount = builder.getAsInt("totalCount")
      
      // A count of 0 fails with a no-results message, 10001 fails with the limit message, and 250
      // completes the future with 250.
      totalCount.asInt match {
        case 0 => { //0件
          comp.completeError(new Exception("検索結果は0件です。"))
        }
        case c if(c > MAX_TOTAL_COUNT) => { //件数が上限値を超える
          val msg = s"""データ件数が、${tool.raptor.fmtForUI(MAX_TOTAL_COUNT)}件を超えたため、ダウンロードできません。\r
               |検索条件を変更してください。""".stripMargin
          comp.completeError(new Exception(msg))
        }
        case c => { //件数指定の場合
          comp.complete(c)
        }
      }
    }.
    error{e =>
      comp.completeError(e)
    }

    comp.future
  }

  private def getOneTimeURL(totalCount:Int):MFuture = {
    val comp = new Completer()
    
    val _param = collection.mutable.HashMap.empty[String, Any]
    _param ++= oneTimeParam
    _param ++= sortParam
    _param += ("sessionId" -> tool.raptor.userInfoDto("sessionId"))
    _param += ("totalCount" -> totalCount)
    // Fixed because downloadCSV decodes the bytes as Shift-JIS and createCsvData splits lines on
    // CRLF.
    _param += ("characterCode" -> "Shift-JIS") //Shift-JIS固定
    _param += ("lineFeedCode" -> "CRLF")       //CR-LF固定
    
    var temp:Map[String,Any] = null
    tool.raptor.pull(new Web.Request(oneTimeService, _param, result => {
      temp = result
    })).
    `then`{_ =>
      val oneTimeURL = temp("oneTimeURL").asInstanceOf[String]
      comp.complete(oneTimeURL)
    }.
    error{e => 
      comp.completeError(e)
    }
    
    comp.future
  }
  
  private def downloadCSV(oneTimeURL:java.net.URL):MFuture = {
    val comp = new Completer()
    
    // Download and decoding run off the UI thread; the decoded string completes the future.
    Task.runOnBackground{
      //CSVダウンロード
      val data = Web.fileDownload(oneTimeURL)
      new String(data, "shift-jis")
    }.
    `then`{d =>
      comp.complete(d)
    }.
    error{e => 
      comp.completeError(e)
    }
    
    comp.future
  }
  
  private def writeCSV(file:File, list:Seq[String], headerCount:Int)(onProgress:Int => Unit):MFuture = {
    val comp = new Completer()

    Task.runOnBackground{
        
        //ファイル保存
        var ow:java.io.PrintWriter = null
        try{
          
          val os:java.io.OutputStream = new java.io.FileOutputStream(file, false)
          ow = new java.io.PrintWriter(
            new java.io.OutputStreamWriter(os, "shift-jis"))

          var outputCount = 0
          val it = list.iterator
          // Checked per line so cancellation stops writing mid-file; the written part is still
          // flushed and closed, then deleted by start.
          while(it.hasNext && !isCanceled) {
            val buff = it.next
            ow.println(s"${buff}")
            
            //進捗を更新
            outputCount += 1
            // Progress is posted to the UI thread because this loop runs in the background; with
            // headerCount 3, the 5th line reports progress 2.
            if(outputCount > headerCount) { val progress = outputCount - headerCount; UI.runOnUI{onProgress(progress)} }
            
            //ちょっと待機
            Thread.sleep(1)
          }
          ow.flush()
          // PrintWriter hides IO errors, so checkError turns them into an exception that fails the
          // returned future.
          if(ow.checkError()) throw new java.io.IOException("書き込みエラー")
          
        }catch{
          case ex:Exception => {
            throw ex
          }
        }finally{
          if(ow != null) { try{ ow.close() }catch{case _:Throwable => {}}; ow=null }
        }
        
        
    }.
    `then`{d =>
      comp.complete(())
    }.
    error{e => {
      comp.completeError(e)
    }}

    comp.future
  }

  //CSV用のテキスト整形処理
  private def createCsvData(data:String):Seq[String] = {

    var list = collection.mutable.ListBuffer.empty[String]

    val csvOutputType = tool.appSetting.getCsvOutputType
    // Both branches write the header lines, then one title line, then the data rows without the
    // server's first line.
    if(RCsvOutputType.DISPLAYING == csvOutputType) {
      //分類ヘッダー＋分類＋表示カラムのみを出力
      list ++= header
      list += visibleColumnsTitle
      //出力行からも非表示カラムを除去
      val lines = data.split("\r\n").tail //←ヘッダー行が邪魔
      val outputLines = lines.map{line =>
        val values = line.split(',')
        // Picks fields in visibleColumnsIndex order, filling indices beyond the row with empty
        // strings: "a,b,c" with Seq(2, 0, 5) gives "c,a,".
        visibleColumnsIndex.map{e =>
          if(values.isDefinedAt(e)) values(e) else ""
        }.mkString(",")
      }
      list ++= outputLines
    } else {
      //分類ヘッダー＋分類＋全カラムを出力(デフォルト)
      list ++= header
      list += allColumnsTitle
      list ++= data.split("\r\n").tail //←ヘッダー行が邪魔
    }

    list.toSeq
  }

}
