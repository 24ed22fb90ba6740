/*
 * Builds a dialog body for downloading three PDF reports: a trade report for one day, a balance
 * report for one month, and a profit-and-loss report over a month range. Each choice builds
 * RequestParams that name a server service and its date fields. downloadRequest then adds the
 * session id, pulls a one-time URL, downloads the PDF on a worker thread and opens it with the
 * desktop's default application. Toasts are closed and shown through UI.runOnUI. onMeasure and
 * onLayout stack the rows vertically, and the companion object wraps the component in a dialog
 * with an OK button.
 */
package contents

import java.awt.Desktop

import ui._

import raptor.Web
import raptor.RDate
import raptor.Web.Request
import java.net.URL

class ReportDownload extends StyleCompo {
    id = 'reportDownload
    styleId = 'report_dl
    padding(0,0,0,0)
    override def onAttached(){
        super.onAttached()
        // Every picker is seeded with today's business day, and 2008-01-01 is passed as fromDate
        // to the three month pickers.
        val currentDate = tool.raptor.getTodayAsBussinessDay
        val fromDate = new RDate(2008,1,1)
        toriCalendar.initialize(currentDate,currentDate)
        zanCalendar.initialize(currentDate,currentDate,fromDate,currentDate)
        // For a current year of 2015, the from picker gets 2014-01-01 and the to picker gets
        // 2014-12-01 as their second argument, and both get 2015-12-31 as their last argument.
        sonCalendarF.initialize(currentDate,new RDate(currentDate.year - 1,1,1),fromDate,new RDate(currentDate.year , 12 , 31))
        sonCalendarT.initialize(currentDate,new RDate(currentDate.year - 1,12,1),fromDate,new RDate(currentDate.year , 12 , 31))
    }

    /**
     * Passed to ReportDatePicker as its callback, so the trade report has no button of its own;
     * the file name ends in the picker's YYYYMMDD.
     */
    def onReportSelect(){
        val p = oneTimeTradeReportParam(toriCalendar.getSelectDate())
        downloadRequest(p, "business_report_" + toriCalendar.getSelectYYYYMMDD())
    }

    def oneTimeTradeReportParam(dateParam : String) : RequestParams = {
        var prm = new RequestParams
        prm.service = "/condor-server-ws/services/oneTimeService/getOneTimeUrlTradeReport"
        prm.params += ("date" -> dateParam)
        prm
    }

    def oneTimePLReportParam(fromDate : String , toDate: String) : RequestParams = {
        val prm = new RequestParams
        prm.service = "/condor-server-ws/services/oneTimeService/getOneTimeUrlPLReport"
        prm.params += ("from" -> fromDate)
        prm.params += ("to" -> toDate)
        prm
    }

    def oneTimeBSReportParam(dateParam : String) : RequestParams = {
        val prm = new RequestParams
        prm.service = "/condor-server-ws/services/oneTimeService/getOneTimeUrlBSReport"
        prm.params += ("month" -> dateParam)
        prm
    }

    /**
     * Mutates prm.params by adding sessionId. The response handler stores the reply in temp, and
     * the then-callback reads it after pull completes.
     */
    def downloadRequest(prm : RequestParams , reportName : String){
        prm.params += ("sessionId" -> tool.raptor.userInfoDto("sessionId"))
        var temp : Map[String,Any] = null
        val toast = tool.toast(Toast.forProgress("PDFのダウンロード中"))

        tool.raptor.pull(Request(prm.service, prm.params, res => temp = res)).`then`( _r =>{
            //PDFダウンロード
            new Thread(new Runnable {
                def run() {
                    try{
                        // A missing "oneTimeURL" key (NoSuchElementException), a bad URL
                        // (MalformedURLException) and a failed download or open (IOException) all
                        // close the progress toast and show the message.
                        val url = new URL(temp("oneTimeURL").toString)
                        val f = Web.pdfDownload(url,reportName)
                        Desktop.getDesktop.open(f)
                        UI.runOnUI(toast.close())
                    }
                    catch {
                        case e:Exception => {
                            UI.runOnUI {
                                toast.close()
                                tool.toast(Toast.forError(e.getMessage))
                            }
                        }
                    }
                }
            }).start()
        }).error {
            // A PostError shows the server's message. Any other failure only closes the progress
            // toast and prints the value to standard output.
            case e: Web.PostError => {
                UI.runOnUI {
                    toast.close()
                    tool.toast( Toast.forError( tool.getErrorMessage(e) ) )
                }
            }
            case e:Any =>{
                UI.runOnUI(toast.close())
                println( e )
            }
        }
    }

    //取引報告書
    val toriLabel = new Label(() => "取引報告書" , 'label)
    append(toriLabel)

    //取引報告書取得日付入力Dialog
    val toriCalendar = new ReportDatePicker(onReportSelect)
    append(toriCalendar)

    //取引残高報告書ラベル
    val zanLabel = new Label(() => "取引残高報告書" , 'label)
    append(zanLabel)

    //取引残高報告書取得日付入力Dialog
    val zanCalendar = new MonthPicker()
    append(zanCalendar)

    //取引残高報告書取得ボタン
    val zanButton = new DButton('zan, Attr('text -> "取引残高報告書を表示", 'focus -> false), 'dlg_btn01)
    append(zanButton)

    //損益計算書取得ラベル
    val sonLabel = new Label(() => "損益計算書" , 'label)
    append(sonLabel)

    //損益取得日付入力Dialog
    val sonCalendarF = new MonthPicker()
    append(sonCalendarF)

    val sonLabelS = new Label( () => "～" , 'label )
    append(sonLabelS)

    //損益取得日付入力Dialog
    val sonCalendarT = new MonthPicker()
    append(sonCalendarT)

    //損益計算書取得ボタン
    val sonButton = new DButton('son, Attr('text -> "損益計算書を表示", 'focus -> false), 'dlg_btn01)
    append(sonButton)

    // Dispatches on the clicked element's id, which matches the symbols 'zan and 'son given to the
    // two DButtons; other clicks do nothing.
    onClick {
        e =>
            e.target.id match {
                case Symbol("zan") => {
                    val p = oneTimeBSReportParam(zanCalendar.getSelectDate())
                    downloadRequest(p, "bs_report_" + zanCalendar.getSelectYYYYMM() )
                }
                case Symbol("son") => {
                    val fromDateAdd1Y = sonCalendarF.selectedDate.toCalendar()
                    val toDate = sonCalendarT.selectedDate.toCalendar()
                    // Field 1 of java.util.Calendar is YEAR, so this moves the from date forward
                    // by one year.
                    fromDateAdd1Y.add(1,1)
                    // The selected date strings are compared as strings, so a from date after the
                    // to date is rejected first.
                    if (sonCalendarF.getSelectDate() > sonCalendarT.getSelectDate()){
                        tool.toast(Toast.forError("検索日付が不正です。"))
                    } else if(fromDateAdd1Y.compareTo(toDate) < 1 ){
                        tool.toast(Toast.forError("1年以上の期間は指定できません。"))
                    } else {
                        val p = oneTimePLReportParam(sonCalendarF.getSelectDate(), sonCalendarT.getSelectDate())
                        downloadRequest(p, "trade_report_" + sonCalendarF.getSelectYYYYMM() + "_" + sonCalendarT.getSelectYYYYMM())
                    }
                }
                case _ => {
                }
            }
    }

    val hGap = 5
    val vGap = 5
    val leftMargin = 10

    onMeasure = () => {
        children.foreach(_.doMeasure())
        // The son row is the widest: its four widths are joined with three hGaps. For example,
        // widths 100, 20, 100 and 80 give 315, and adding two leftMargins gives 335.
        val w = leftMargin * 2 + Seq(sonCalendarF,sonLabelS,sonCalendarT,sonButton).map(_.scroll.w).reduce((a,b) => a + b + hGap)
        // Sums six control heights with five vGaps, taking one control per visual row.
        val h = Seq(toriLabel,toriCalendar,zanLabel,zanButton,sonLabel,sonButton).map(_.scroll.h).reduce((a,b) => a + b + vGap)
        (w + padding.left_right, h + padding.top_bottom)
    }

    // Labels sit at one leftMargin and their controls at two. Each row moves y down by its height
    // plus vGap.
    onLayout = () => {
        var x = padding.left
        var y = padding.top

        x = padding.left + leftMargin
        toriLabel.doMeasure()
        toriLabel.doLayout()
        toriLabel.offset(x,y)
        y += toriLabel.client.h + vGap

        x = padding.left + leftMargin * 2
        toriCalendar.doMeasure()
        toriCalendar.doLayout()
        toriCalendar.offset(x,y)
        y += toriCalendar.client.h + vGap

        x = padding.left + leftMargin
        zanLabel.doMeasure()
        zanLabel.doLayout()
        zanLabel.offset(x,y)
        y += zanLabel.client.h + vGap

        x = padding.left + leftMargin * 2
        zanCalendar.doMeasure()
        zanCalendar.doLayout()
        // The month picker is dropped one unit below the row's y; the button's height sets the row
        // advance.
        zanCalendar.offset(x, y + 1)
        x += zanCalendar.client.w + hGap

        zanButton.doMeasure()
        zanButton.doLayout()
        zanButton.offset(x,y)
        y += zanButton.client.h + vGap

        x = padding.left + leftMargin
        sonLabel.doMeasure()
        sonLabel.doLayout()
        sonLabel.offset(x,y)
        y += sonLabel.client.h + vGap

        x = padding.left + leftMargin * 2

        sonCalendarF.doMeasure()
        sonCalendarF.doLayout()
        // Centres each control against sonLabel's height. A label of 20 and a picker of 24 give an
        // offset of -2.
        sonCalendarF.offset(x, y + (sonLabel.client.h - sonCalendarF.client.h) / 2)
        x += sonCalendarF.client.w + hGap

        sonLabelS.doMeasure()
        sonLabelS.doLayout()
        sonLabelS.offset(x, y + (sonLabel.client.h - sonLabelS.client.h) / 2)
        x += sonLabelS.client.w + hGap

        sonCalendarT.doMeasure()
        sonCalendarT.doLayout()
        sonCalendarT.offset(x, y + (sonLabel.client.h - sonCalendarT.client.h) / 2)
        x += sonCalendarT.client.w + hGap

        sonButton.doMeasure()
        sonButton.doLayout()
        sonButton.offset(x,y + (sonLabel.client.h - sonButton.client.h) / 2)
        // The last row adds no vGap.
        y += sonButton.client.h
    }
}

object ReportDownload {
    /**
     * The OK button 'way1 is also the default button, and clicking it closes the box. The showBox
     * callback does nothing.
     */
    def show(tool: UITool) {
        val dlg = new ReportDownload
        val box = new SimpleDialogBox(true)
        box.title = "報告書ダウンロード"
        box.contents = dlg
        box.btnBase.addItemC2('way1, "OK")
        box.defaultButton = 'way1
        box.btnBase.onClick{
            e =>
                e.target.id match {
                    case Symbol("way1") => {
                        box.close(e.target)
                    }
                    case _ =>
                }
        }
        tool.showBox(box, (d: DialogBox, c: Compo) => {})
    }
}
