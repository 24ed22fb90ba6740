/*
 * A popup calendar that shows one month as a grid of day buttons, or a year as a grid of month
 * buttons, and enables only the days listed in report dates fetched from a server. A mutable
 * `java.util.Calendar` named `target` holds the displayed year and month. Navigation clicks change
 * it, then `rebuildCalendar` recreates both grids and enables or disables the arrows against
 * `fromDate` and `toDate`. `initialize` sets the dates and calls `requestBusinessReportDay`, whose
 * success handler replaces `reportList` and rebuilds on the UI thread. Clicking a day button sets
 * `selectedDate` and fires an 'onDate event carrying it.
 */
package contents

import ui._
import ui.UI._
import scala.collection.immutable.ListMap

class ReportCalendar extends StyleCompo {
  id = 'reportCalendar
  styleId = 'popupwindow
  /**
   * Stays RDate(0,0,0) until `initialize`. It marks the 'current day cell and, through
   * thisYear/thisMonth, the 'current month cell and which months are disabled.
   */
  var currentDate:raptor.RDate = new raptor.RDate(0,0,0)
  var selectedDate:raptor.RDate = new raptor.RDate(0,0,0)
  var fromDate:raptor.RDate = new raptor.RDate(2008,1,1)
  var toDate:raptor.RDate = new raptor.RDate(9999,12,31)
  /**
   * Only YEAR and MONTH are read back. MONTH is zero-based, so every comparison with an RDate
   * month adds 1 to it.
   */
  private val target = java.util.Calendar.getInstance(java.util.Locale.JAPAN)							// カレンダーの対象とする日付
  /**
   * Entries are YYYYMMDD strings. A day button is enabled only when its string is in this list, so
   * an empty list disables every day.
   */
  var reportList:List[String] = Nil
  
  padding(18,18,18,18)
  /**
   * Vertical gap placed between visible children in `onMeasure` and `onLayout`.
   */
  val gap = 2

  	  
    val yearDecrementBtn = new ImageCompo('yearDecrementBtn, 'cmn_arrow_left)
    // The label text comes from a function rather than a fixed string, so it is computed from
    // `target` and not frozen at construction.
    val labelDate    = Label.laziness(()=>getYearLabel,'calendar_label)
    val yearIncrementBtn = new ImageCompo('yearIncrementBtn, 'cmn_arrow_right)
    val monthDecrementBtn = new ImageCompo('monthDecrementBtn, 'cmn_arrow_left)
    val monthSelectBtn   = new SButton('monthSelectBtn, ()=>getMonthLabel, 'button_m15)
    val monthIncrementBtn = new ImageCompo('monthIncrementBtn, 'cmn_arrow_right);

  val top = new Compo(){
    // The width is fixed at 210 and the height is that of the tallest child.
    onMeasure = ()=>{
      children.foreach( _.doMeasure() )
      val h = children.map(_.scroll.h).max
      (210,h)
    }
    // Lays out the six controls left to right, each centred vertically. The gaps are 2px around
    // the year label, 30px between the year group and the month group, and 3px around the month
    // button.
    onLayout = ()=>{
      var x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      
      yearDecrementBtn.doMeasure()
      yearDecrementBtn.doLayout()
      yearDecrementBtn.offset(x,y+(h - yearDecrementBtn.client.h)/2)
      x += yearDecrementBtn.client.w + 2
      labelDate.doMeasure()
      labelDate.doLayout()
      labelDate.offset(x,y+(h - labelDate.client.h)/2)
      x += labelDate.client.w + 2
      yearIncrementBtn.doMeasure()
      yearIncrementBtn.doLayout()
      yearIncrementBtn.offset(x,y+(h-yearIncrementBtn.client.h)/2)
      x += yearIncrementBtn.client.w + 30
      monthDecrementBtn.doMeasure()
      monthDecrementBtn.doLayout()
      monthDecrementBtn.offset(x,y+(h-monthDecrementBtn.client.h)/2)
      x += monthDecrementBtn.client.w + 3
      monthSelectBtn.doMeasure()
      monthSelectBtn.doLayoutWith(48,-1)
      monthSelectBtn.offset(x,y+(h-monthSelectBtn.client.h)/2)
      x += monthSelectBtn.client.w + 3
      monthIncrementBtn.doMeasure()
      monthIncrementBtn.doLayout()
      monthIncrementBtn.offset(x,y+(h-monthIncrementBtn.client.h)/2)
    }
  }
  top.append(yearDecrementBtn)
  top.append(labelDate)
  top.append(yearIncrementBtn)
  top.append(monthDecrementBtn)
  top.append(monthSelectBtn)
  top.append(monthIncrementBtn)
  
  append(top)
  
  val width=260;
  val youbi_height=30;
  val calendar_height=160;

  /**
   * Weekday header: a 7x1 grid, Sunday first, matching the columns of `daySelectView`.
   */
  val middle=append(ui.Layout.createGrid(width,youbi_height,7,1))
  middle.append(new CalendarDatePdfButton('Sun,Attr('text -> "日"),'calendar_youbi_button))
  middle.append(new CalendarDatePdfButton('Mon,Attr('text -> "月"),'calendar_youbi_button))
  middle.append(new CalendarDatePdfButton('Tue,Attr('text -> "火"),'calendar_youbi_button))
  middle.append(new CalendarDatePdfButton('Wed,Attr('text -> "水"),'calendar_youbi_button))
  middle.append(new CalendarDatePdfButton('Thu,Attr('text -> "木"),'calendar_youbi_button))
  middle.append(new CalendarDatePdfButton('Fri,Attr('text -> "金"),'calendar_youbi_button))
  middle.append(new CalendarDatePdfButton('Sat,Attr('text -> "土"),'calendar_youbi_button))
  middle.children.foreach( (_.isEnabled = false) )
  
  /**
   * 7 columns by 6 rows gives 42 cells, the same count as the loop in `formatDaySelectCalendar`.
   * `monthSelectView` spans the header plus the day grid and replaces both when it is shown.
   */
  val daySelectView = append(ui.Layout.createGrid(width,calendar_height,7,6))
  val monthSelectView = append( ui.Layout.createGrid(width,youbi_height+calendar_height,3,4) )
  /**
   * The keys double as the ids of the month buttons, which the three-character case in `onClick`
   * looks up.
   */
  val monthMap = Map( "Jan"->1, "Feb"->2, "Mar"->3, "Apr"->4,
                          "May"->5, "Jun"->6, "Jul"->7, "Aug"->8,
                          "Sep"->9, "Oct"->10, "Nov"->11, "Dec"->12 )
  
  // Dispatches on the clicked component's id. The fixed ids are matched first, then
  // three-character month ids, then eight-character YYYYMMDD day ids. Blank cells have ids "1" to
  // "42", one or two characters long, so they fall to the default case.
  onClick( e=>{
      val symbol = e.target.id
      if (symbol!=null) symbol match {
      case 'monthSelectBtn =>
          middle.isVisible = !middle.isVisible
          daySelectView.isVisible = !daySelectView.isVisible 
          monthSelectView.isVisible = !monthSelectView.isVisible
          revalidate()
      case 'yearDecrementBtn =>
          // `adjustCalendar` pulls the month back into the range. In day view the report request
          // also rebuilds; in month view only a rebuild is needed.
          target.add( java.util.Calendar.YEAR, -1 )
          adjustCalendar()
          if (daySelectView.isVisible==true){
              requestBusinessReportDay()
          } else {
            rebuildCalendar();
            revalidate();
          }
      case 'yearIncrementBtn =>
          target.add( java.util.Calendar.YEAR, +1 )
          adjustCalendar()
          if (daySelectView.isVisible==true){
              requestBusinessReportDay()
          } else {
            rebuildCalendar();
            revalidate();
          }
      case 'monthDecrementBtn =>
          // Moves to day 1 before stepping the month, so `target` sits at the start of the
          // displayed month. A month step always returns to the day view.
          target.set( java.util.Calendar.DAY_OF_MONTH, 1 )
          target.add( java.util.Calendar.MONTH, -1 )
          if (monthSelectView.isVisible==true) activateDaySelectCalendarMode();
          rebuildCalendar();
          revalidate();
          requestBusinessReportDay()
      case 'monthIncrementBtn =>
          target.set( java.util.Calendar.DAY_OF_MONTH, 1 )
          target.add( java.util.Calendar.MONTH, +1 )
          if (monthSelectView.isVisible==true) activateDaySelectCalendarMode();
          rebuildCalendar();
          revalidate();
          requestBusinessReportDay()
      // 3文字のidは月指定ボタン
      case s if s.name.length == 3 => {
        // A three-character id missing from `monthMap` yields None and does nothing. Otherwise the
        // month is set zero-based (f-1) and the day view is shown.
        val month = monthMap.get(s.name)
        month match {
          case Some(f) =>	target.set( java.util.Calendar.DAY_OF_MONTH, 1 )
                target.set( java.util.Calendar.MONTH,f-1 )
                requestBusinessReportDay()
                rebuildCalendar();
                activateDaySelectCalendarMode();
                revalidate();
          case _ =>
        }			  
 	  
      }
      // 数字8つのidは日付指定ボタン
      case s if s.name.length == 8 => {
        // Parses the id, e.g. "20240305" becomes RDate(2024,3,5).
        selectedDate = new raptor.RDate(s.name.substring(0,4).toInt,s.name.substring(4,6).toInt,s.name.substring(6,8).toInt)
        rebuildCalendar();
        revalidate()
        fireEvent(new Event('onDate,this,selectedDate))		// 選択した日付を親に通知する
      }
      case _ =>
      }
  })
  
  // Only visible children are counted. For heights 20, 30 and 160 with gap 2, the reduce gives
  // (20+30+2)+160+2 = 214, plus 36 of padding = 250.
  onMeasure = ()=>{
    children.withFilter(_.isVisible).foreach( _.doMeasure )
    val cs = children.withFilter(_.isVisible).toArray
    if (cs.length>0){
      val w = cs.map(_.scroll.w).max
      val h = cs.map(_.scroll.h).reduce( _ + _ + gap )
      ( w + padding.left_right, h + padding.top_bottom )
    } else
      ( padding.left_right, padding.top_bottom )
  }
  // Stacks visible children at the left padding. `top` is then re-measured and recentred
  // horizontally, which overrides its left offset.
  onLayout = ()=>{
      val x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      children.foreach( ch=>{
        if (ch.isVisible){
            ch.doLayout()
            ch.offset( x, y )
            y += ch.scroll.h
            y += gap
        }
      })
      top.doMeasure()
      top.offset( x + (w - top.client.w)/2, padding.top )
  }
  
  // Builds the grids at construction. `reportList` is still Nil, so every day stays disabled until
  // a report request succeeds.
  activateDaySelectCalendarMode();
  rebuildCalendar();
  
  /* 表示している年 */
  private def displayYear:Int = target.get( java.util.Calendar.YEAR )
  /* 表示している月 */
  private def displayMonth:Int = target.get( java.util.Calendar.MONTH ) 
  /* 当年 */
  def thisYear:Int = currentDate.year
  /* 当月 */
  def thisMonth:Int = currentDate.month

  /**
   * `target` is not changed here, so the displayed month stays wherever it already was.
   */
  def initialize( current:raptor.RDate,selected:raptor.RDate,from:raptor.RDate,to:raptor.RDate ){
    currentDate = current
    selectedDate = selected
    fromDate = from
    toDate = to
    rebuildCalendar()
    requestBusinessReportDay()		// 取得成功後に再描画する
  }
  
  /**
   * YYYYMMDD形式の文字列生成
   */
  private def createYYYYMMDDString( year:Int,month:Int,day:Int ):String = {
        "%04d".format(year) + "%02d".format(month) + "%02d".format(day)
  }
  
  /**
   * 年ラベルの生成
   */
  private def getYearLabel:String = displayYear +"年"
  
  /**
   * 月ボタンのラベル生成
   */
  private def getMonthLabel:String = "%-2d".format(displayMonth+1) +"月"

  /**
   * 日付選択カレンダー表示
   */
  private def activateDaySelectCalendarMode(){
    middle.isVisible = true
    daySelectView.isVisible = true 
    monthSelectView.isVisible = false
  }
  
  /**
   * 日付選択カレンダー表示内容整形
   */
  private def formatDaySelectCalendar(){
    // 既存の日付ボタンを取り除く
    daySelectView.children.toList.foreach( _.removeMe() )
  
    // 日付選択カレンダーを生成する
    val begin = java.util.Calendar.getInstance(java.util.Locale.JAPAN)
    // `begin` is the first day of the displayed month; its weekday sets how many blank cells come
    // first.
    begin.set( displayYear, displayMonth, target.getActualMinimum(java.util.Calendar.DAY_OF_MONTH) )
    val end = java.util.Calendar.getInstance(java.util.Locale.JAPAN)
    end.set( displayYear, displayMonth, target.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) )
  		 
    // With Sunday as 1, a month starting on Wednesday gives start 3. With 31 days, end_of_month is
    // 34, so cells 1–3 are blank and cells 4–34 hold days 1–31.
    val start_of_month = ( begin.get(java.util.Calendar.DAY_OF_WEEK)-1 )
    val end_of_month = ( start_of_month + target.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) )
      
    // Stops trailing blanks at the first Saturday column at or after the last day. With end 34,
    // cell 35 is blank and 35 % 7 == 0, so cells 36–42 are never created.
    var finish_flag = false
    for (i<-1 to 42){
      if (i<=start_of_month){
        // 月初までのダミーボタン
        val calendarBtn = new CalendarDatePdfButton( Symbol( i.toString ), Attr('text ->  "" ) )	// ダミーのボタン
        calendarBtn.isEnabled = false
        daySelectView.append( calendarBtn );
      } else if ( (i > start_of_month) && (i <= end_of_month) ) {
        // 1日～末日
        val calendarDay = ( i - start_of_month )
        val YYYYMMDD = createYYYYMMDDString( displayYear , displayMonth+1, calendarDay )
        val yyyymmdd = new raptor.RDate(displayYear,displayMonth+1,calendarDay)
        val date = currentDate		// 現在日付
        // 'current marks `currentDate`, and 'iconpdf marks a day that has a report.
        val attr = if (yyyymmdd == date ) {
            if (reportList.exists( s=>{ s==YYYYMMDD}))
                Attr( 'text -> calendarDay.toString, 'current -> true, 'iconpdf -> true)
            else
                Attr( 'text -> calendarDay.toString, 'current -> true)
        } else {
            if (reportList.exists( s=>{ s==YYYYMMDD}))
                Attr( 'text -> calendarDay.toString, 'iconpdf -> true)
            else
                Attr( 'text -> calendarDay.toString )
        }
      	    
        val calendarBtn = new CalendarDatePdfButton( Symbol( YYYYMMDD ),attr )
      	    
        // 無効な日付は選択不可にする
        if ((yyyymmdd<fromDate) || (yyyymmdd>toDate) || (reportList.exists(s=>s==YYYYMMDD)==false) )
            calendarBtn.isEnabled = false
      	    
        daySelectView.append( calendarBtn );
      	    
        // 末日が土曜日なら以降のダミーボタンを追加しない
        if ((i==end_of_month) && isSaturday( i ) == true ) finish_flag = true
      } else {
        // 以降末日からのダミーボタン
        if (finish_flag==false) {
          val calendarBtn = new CalendarDatePdfButton( Symbol( i.toString ), Attr('text ->  "" ) )	// ダミーのボタン
          calendarBtn.isEnabled = false
          daySelectView.append( calendarBtn );
          if (isSaturday( i ) == true ) finish_flag = true
        }
      }
    }
  }
  
  /**
   * 12ヶ月カレンダー表示内容整形
   */
  private def format12MonthCalendar(){
    monthSelectView.children.toList.foreach( _.removeMe )
    
    // Sorts by month number, since plain Map iteration does not follow month order. Buttons are
    // appended Jan to Dec.
    for ( i <- ListMap( monthMap.toSeq.sortBy(_._2):_*) ){
        // Only the current year marks a current month and disables later months. Every other year
        // has all twelve enabled.
        val attr = if ((displayYear==thisYear) && (i._2==thisMonth)) Attr( 'text -> (i._2 + "月"), 'current -> true)
                   else Attr( 'text -> (i._2 + "月") )
    	    
        val button = new ReportCalendarDateButton( Symbol( i._1 ), attr )
        // 未来の月は選択不可にする
        if ( (displayYear == thisYear) && (i._2 > thisMonth)) button.isEnabled = false
    	    
        monthSelectView.append( button )
    }
  }
  
  /**
   * カレンダー表示内容整形
   */
  private def rebuildCalendar(){
    // 表示している年が範囲外ならボタンを無効にする
    if (displayYear - 1 < fromDate.year) yearDecrementBtn.isEnabled = false else yearDecrementBtn.isEnabled = true
    if (displayYear + 1 > toDate.year)   yearIncrementBtn.isEnabled = false  else yearIncrementBtn.isEnabled = true
    
    // 表示している月が範囲外ならボタンを無効にする
    if ((displayYear == fromDate.year) && (displayMonth + 1 <= fromDate.month)) monthDecrementBtn.isEnabled = false
    else monthDecrementBtn.isEnabled = true
    if ((displayYear == toDate.year) && (displayMonth + 1 >= toDate.month)) monthIncrementBtn.isEnabled = false
    else monthIncrementBtn.isEnabled = true

    formatDaySelectCalendar()
    format12MonthCalendar()
  }
  
  /**
   * カレンダー表示を調整する
   *   範囲外になったときに範囲の端の日付に合わせる
   */
  private def adjustCalendar(){
    // Example: with fromDate 2008-04-01 and a year step from 2009-02 to 2008-02, `target` jumps to
    // 2008-04. Its day becomes fromDate.day rather than 1.
    if ((displayYear == fromDate.year) && (displayMonth + 1 < fromDate.month)){
      target.set( fromDate.year,fromDate.month-1,fromDate.day)
      formatDaySelectCalendar()
      format12MonthCalendar()
    }
    if ((displayYear == toDate.year) && (displayMonth + 1 > toDate.month)){
      target.set( toDate.year,toDate.month-1,toDate.day)
      formatDaySelectCalendar()
      format12MonthCalendar()
    }
  }
  
  /**
   * 描画
   */
  override def paint( g:UI.Graph ){
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      super.paint(g)
      // Draws a one-pixel border around the whole client area after the default paint.
      g.color= border
      g.sg.drawRect(0,0,client.w-1,client.h-1)
  }

  /**
   * グリッド番号が土曜日の列かチェック
   * @param grid_num 日付のグリッド番号
   * @return true:土曜日 false:土曜日でない
   */
  private def isSaturday( grid_num:Int ):Boolean = grid_num % 7 == 0
    
  /**
   * 表示している月の日報情報取得リクエスト送信
   */
  private def requestBusinessReportDay(){
    val prm = new RequestParams
    prm.service = "/condor-server-ws/services/businessReportService/getBusinessReportDay"
    // "%4d" pads the year with spaces, not zeros, while the month gets two digits, e.g. 2024 and
    // March give "2024.03".
    prm.params += ("reportDate" -> "%4d.%02d".format(displayYear, displayMonth+1))
    prm.params += ("sessionId" -> tool.raptor.userInfoDto("sessionId"))
    // Set by the response callback and read in the `then` handler.
    var temp:Map[String,Any] = null
    tool.raptor.pull( new raptor.Web.Request(prm.service, prm.params, res=>{ temp = res }) ).
        `then`{ ok:Any=>{
            def body = {
                // Dots are removed so each entry matches createYYYYMMDDString, e.g. "2024.03.05"
                // becomes "20240305".
                reportList = temp("reportDays").asInstanceOf[List[String]].map( s=>s.replaceAll("\\.", "") )
                rebuildCalendar();
                revalidate();
            }
            runOnUI( body )
        }}.error{
          // A PostError shows an error toast. Any other failure is only printed, and `reportList`
          // keeps its previous contents.
          case ex:raptor.Web.PostError=>{
            def body = tool.toast( ui.Toast.forError( tool.getErrorMessage(ex) ) )
            runOnUI( body )
          }
          case ex:Any=>{
            println( ex )
          }
    }
    // Runs right after sending, so the grids first show the old `reportList`; the success handler
    // rebuilds again.
    rebuildCalendar();
    revalidate();
  }

}
