/*
 * A text-entry component that the app's own UI paints. When it gets focus, it places a hidden
 * Swing JTextField exactly over its message rectangle to do the real editing, and on blur it hides
 * the field again and paints the stored value itself. Keystrokes go into LimitDocument, which
 * rejects inserts that exceed maxLength or break regex and mirrors accepted text in inputData.
 * Caret updates read that buffer, and changeText stores it, runs checkError and fires a change
 * event. On blur, valueTrimer normalizes the final value. The companion's factories configure
 * instances by setting regex, length limits, empty acceptance, placeholder and trim/render hooks;
 * the search variant highlights matching SearchLabels and steps through them.
 */
package ui

import app.ColorTheme
import ui.TextInput.SearchTextInput

import java.awt.event._
import java.awt.Color
import javax.swing._
import javax.swing.event.{CaretEvent, CaretListener}
import javax.swing.text.{AttributeSet, PlainDocument}
import scala.collection.mutable.ListBuffer
import scala.util.matching.Regex

object TextInput {
  /**
   * changeKey names the event that changeText fires and onChange listens for; the remaining keys
   * look up colors in the normal style and in the error style.
   */
  private val changeKey = Symbol("change")
  private val focusBorderKey = Symbol("focus_border")
  private val errTextKey = Symbol("err_text")
  private val bgKey = Symbol("bg")
  private val colorKey = Symbol("color")
  private val disableColorKey = Symbol("diable_color")
  private val placeholderColorKey = Symbol("placeholder_color")
  private val textinputKey = Symbol("textinput")

  /**
   * Clamps a numeric string into the range minimum..maximum, e.g. 0..255 turns "300" into "255"
   * and "007" into "7". A string that does not parse as Long, including the empty string, is
   * returned unchanged.
   */
  val trimByMinMax: (Int, Int, String) => String = (minimum, maximum, s) =>{
    try {
      Math.min(Math.max(s.toLong, minimum), maximum).toString
    } catch {
      case _: NumberFormatException =>
        s
    }
  }
  /**
   * Round-tripping through Long drops leading zeros ("0042" becomes "42", "-0" becomes "0").
   * Unparseable text is kept as typed.
   */
  private val numberTrimer: String => String = s => {
    try {
      s.toLong.toString
    } catch {
      case _: NumberFormatException =>
        s
    }
  }
  /**
   * Returns a render hook bound to r: values that parse as Long are formatted by
   * r.tool.raptor.fmtForUI, anything else is drawn raw. r.textAlign is read at draw time, so later
   * alignment changes apply.
   */
  private def numberValueRender(r:TextInput): (UI.Graph,String, Rect) => Unit = (g, v, rect) => {
    val t = try{
      r.tool.raptor.fmtForUI(v.toLong)
    }catch {
      case _: NumberFormatException =>
        v
    }
    g.draw(t, rect.x, rect.y, rect.w, rect.h, r.textAlign, Style.CENTER)
  }
  /**
   * Like the other factories, this one assigns _value directly instead of going through text_=, so
   * the first error check happens in onAttached.
   */
  def forHEX(_id:Symbol, text:String, maxlength:Int ): TextInput = {
    val r = new TextInput(_id, textAlign = Style.RIGHT)
    r.regex = "^[0-9A-Fa-f]+$".r
    r.maxLength = maxlength
    r.acceptEmpty = false
    r._value = text
    r
  }
  /**
   * Typing accepts digits only; the range is enforced on blur by valueTrimer, e.g. with min 0 and
   * max 255 a typed "999" becomes "255".
   */
  def forColorValue(_id:Symbol, text:String, maxlength:Int, min:Int, max:Int ): TextInput = {
    val r = new TextInput(_id, textAlign = Style.RIGHT)
    r.regex = "^[0-9]+$".r
    r.maxLength = maxlength
    r.acceptEmpty = false
    r._value = text
    r.valueTrimer = trimByMinMax(min, max, _)
    r
  }
  /**
   * The length is given through acceptLengthOpt, not maxLength, so typing is still capped only by
   * the default maxLength of 24. A value longer than maxlength is painted as an error, and
   * valueOpt returns None for it.
   */
  def forNumber(_id:Symbol, text:String, maxlength:Int, placeholder:String = ""): TextInput = {
    val r = new TextInput(_id, textAlign = Style.RIGHT)
    r.regex = "^[0-9]+$".r
    r.acceptLengthOpt = Option(maxlength)
    r.acceptEmpty = false
    r.placeholder = placeholder
    r._value = text
    r.valueTrimer = numberTrimer
    r.valueRender = numberValueRender(r)
    r
  }
  def forSignedNumber(_id:Symbol, text:String, maxlength:Int, placeholder:String = ""): TextInput = {
    val r = new TextInput(_id, textAlign = Style.RIGHT)
    // The typing regex lets a lone "-" or partial input through so a minus sign can be typed
    // first; extraErrorCheck then decides validity.
    r.regex = "^-?[0-9]*$".r
    r.extraErrorCheck = """^([0-9]+|-[0-9]+)$""".r // 単体の-を許可しない
    r.acceptLengthOpt = Option(maxlength)
    r.acceptEmpty = false
    r.placeholder = placeholder
    r._value = text
    r.valueTrimer = numberTrimer
    r.valueRender = numberValueRender(r)
    r
  }
  def forMailAddress(_id:Symbol, text:String, maxlength:Int, placeholder:String = ""): TextInput = {
    val r = new TextInput(_id)
    // The regex rejects parentheses, angle and square brackets, colon, semicolon, comma, double
    // quote, space and backslash; because of "*", it also matches empty text.
    r.regex = """^[^\(\)<>\[\]:;," \\]*$""".r
    r.maxLength = maxlength
    r.acceptEmpty = false
    r.placeholder = placeholder
    r._value = text
    r
  }
  def forPositionID(_id:Symbol, text:String, placeholder:String = ""): TextInput = {
    val r = new TextInput(_id)
    r.regex = """^[0-9]+$""".r
    r.maxLength = 16
    r.acceptEmpty = true
    r.placeholder = placeholder
    r._value = text
    r
  }
  def forTitle(_id:Symbol, text:String, maxlength:Int, placeholder:String = ""): TextInput = {
    val r = new TextInput(_id)
    r.acceptLengthOpt = Option(maxlength)
    r.acceptEmpty = false
    r.placeholder = placeholder
    r._value = text
    r
  }
  def forComment(_id:Symbol, text:String, maxlength:Int): TextInput = {
    val r = new TextInput(_id)
    r.acceptLengthOpt = Option(maxlength)
    r.acceptEmpty = true
    r._value = text
    r
  }
  /**
   * Turning input methods off keeps IME composition away, so only direct key input is inserted and
   * checked against the ASCII regex.
   */
  def forAscii(_id:Symbol, text:String, maxlength:Int, acceptEmpty:Boolean = false, placeholder:String = "入力してください"): TextInput = {
    val r = new TextInput(_id)
    r.regex = """^\p{ASCII}+$""".r
    r.maxLength = maxlength
    r.acceptEmpty = acceptEmpty
    r.placeholder = placeholder
    r._value = text
    r.enableInputMethods(false)
    r
  }
  def forID(_id:Symbol): TextInput = {
    val r = new TextInput(_id)
    r.regex = """^[0-9a-zA-Z]+$""".r
    r.maxLength = 16
    r.acceptEmpty = false
    r.placeholder = "入力してください"
    r
  }
  /**
   * Builds a SearchTextInput with a search icon and previous/next buttons. Each text change marks
   * matching SearchLabels inside _targetCompo, and Enter or the buttons scroll _scroller to the
   * next or previous match.
   */
  def forSearch(_id: Symbol, _targetCompo:Compo, _scroller:Scroller, maxlength: Int = 40): SearchTextInput = {
    object r extends SearchTextInput(_id) {
      val searchIcon = new ImageCompo('searchIcon, 'search)
      /**
       * Unmarks the current match, moves the index by incremental and wraps around: with 3
       * matches, 2+1 gives 0 and 0-1 gives 2, and the initial -1 plus 1 gives 0. The viewport's
       * scrollTop is then raised by the label's client.y minus half the scroller height,
       * normalized by offsetNorm, and the label is marked as current.
       */
      def searchNext(incremental:Int): Unit = {
        searchCompoYList.lift(currentSearchIdx).foreach(_.isSearchCurrentWord = false)
        currentSearchIdx = currentSearchIdx + incremental
        if (searchCompoYList.length<=currentSearchIdx) {
          currentSearchIdx = 0
        }else if(currentSearchIdx<0){
          currentSearchIdx = searchCompoYList.length-1
        }
        searchCompoYList.lift(currentSearchIdx).foreach{ c=>
          scroller.barV.viewport.scrollTop = scroller.barV.viewport.scrollTop+c.client.y-(scroller.client.h/2)
          Scroller.offsetNorm(scroller.barV.viewport)
          scroller.revalidate()
          c.isSearchCurrentWord = true
        }
        revalidate()
      }
      /**
       * Enter advances only while this input has focus; all other keys keep the base behavior.
       */
      override def onKeyPressed(e: KeyEvent): Unit = {
        e.getKeyCode match {
          case KeyEvent.VK_ENTER if isFocus =>
            searchNext(+1)
          case _ =>
            super.onKeyPressed(e)
        }
      }
      append(searchIcon)
      preBtn.onClick{_=>
        searchNext(-1)
      }
      // Both buttons start disabled; the change handler enables them once matches exist, and
      // searchResultClear disables them again.
      preBtn.isEnabled = false
      append(preBtn)
      nextBtn.onClick { _ =>
        searchNext(+1)
      }
      nextBtn.isEnabled = false
      append(nextBtn)
      // Children are measured so their scroll sizes are valid for onLayout; the input itself asks
      // for a fixed 300x30.
      onMeasure = () => {
        children.foreach(_.doMeasure())
        (300,30)
      }
      // Example with client.w 300, padding 7 on each side, icon width 20 and button width 16:
      // preNextIconX = 300-7-16 = 277, the previous button goes to 258, x becomes 7+20+5 = 32, and
      // mesRect width is 286-32-32-3-1 = 218.
      onLayout = () => {
        var x = padding.left
        val y = padding.top
        val w = client.w - padding.left_right
        val h = client.h - padding.top_bottom
        searchIcon.doMeasure()
        preBtn.doMeasure()
        nextBtn.doMeasure()
        searchIcon.doLayout()
        preBtn.doLayout()
        nextBtn.doLayout()
        val gap = 3
        // 虫眼鏡icon
        val iconY = (client.h / 2) - (searchIcon.scroll.h / 2)
        // 前方・次方移動ボタン
        val preNextIconX = client.w - padding.right - preBtn.scroll.w
        val preNextIconY = (client.h / 2) - (preBtn.scroll.h / 2)
        searchIcon.offset.apply(x, iconY)
        x += searchIcon.scroll.w + 5
        preBtn.offset.apply(preNextIconX - preBtn.scroll.w - gap, preNextIconY)
        nextBtn.offset.apply(preNextIconX, preNextIconY)
        // 入力欄
        mesRect.set(x, y, w-x-(preBtn.scroll.w*2)-gap-1, h)
        // The Swing field is placed over mesRect in the same way as in the base onLayout, so
        // editing happens between the icon and the buttons.
        val (_x, _y) = convertToRootClient(mesRect.x, mesRect.y)
        UI.runOnUI({
          val bx = (_x * tool.swing.scale + 0.5).toInt
          val by = (_y * tool.swing.scale + 0.5).toInt
          val s = tool.swing.scaled(mesRect.size)
          swingField.setBounds(bx, by, s.w, s.h)
        })
      }
    }
    r.acceptLengthOpt = Option(maxlength)
    r.acceptEmpty = true
    r.placeholder = "検索ワード"
    // reset must run before the change handler is registered, so that targetCompo and scroller are
    // set when the handler and searchNext use them.
    r.reset(_targetCompo, _scroller)
    // Every change drops the previous results and re-scans all SearchLabels with a case-sensitive
    // indexOf, which finds only the first occurrence in each label. Matches are appended in
    // iteration order, which is the order searchNext walks. Empty text only clears markers.
    r.onChange { (e,o,searchText) =>
      r.searchResultClear()
      r.targetCompo.iterator.foreach{
        case c:SearchLabel =>
          if (searchText.isEmpty) {
            c.clearMarker()
            c.repaint()
          } else {
            val idx = c.text.indexOf(searchText)
            if (idx<0) {
              c.clearMarker()
            } else {
              r.searchCompoYList.append(c)
            }
            c.setMarker(idx, idx + searchText.length)
            c.repaint()
          }
        case _ =>
      }
      // With matches, searchNext(1) moves from -1 to the first match. Without any, only the
      // scroller and the input are laid out again.
      if (r.searchCompoYList.nonEmpty) {
        r.preBtn.isEnabled = true
        r.nextBtn.isEnabled = true
        r.searchNext(1)
      } else {
        r.scroller.revalidate()
        r.revalidate()
      }
    }
    r
  }
  def forPW(_id:Symbol): TextInput = {
    // echoChar is shared by the JPasswordField and the custom valueRender. The character '*'
    // masks; the char 0 tells JPasswordField to show the typed text.
    val echoCharMask = '*'
    val echoCharUnMask = 0.toChar
    var echoChar = echoCharMask
    val a = new JPasswordField
    a.setEchoChar(echoChar)
    // Passing the JPasswordField as _swing makes it this instance's swingField, so masking applies
    // while the user edits.
    object r extends TextInput(_id, a) {
      private val eyeBtn = new MaskEyeButton('maskEyeBtn)
      def isMask: Boolean = eyeBtn.isMask
      /**
       * Enabling or disabling the input also enables or disables the eye button, so they stay in
       * step.
       */
      override def isEnabled: Boolean = _isEnabled
      override def isEnabled_=(f: Boolean): Unit = {
        _isEnabled = f
        eyeBtn.isEnabled = f
      }
      eyeBtn.onClick{e=>
        // The echo character follows the button's isMask state; the repaint updates the painted
        // value for when the field is not focused.
        echoChar = if (eyeBtn.isMask) echoCharMask else echoCharUnMask
        a.setEchoChar(echoChar)
        repaint()
      }
      append(eyeBtn)
      // Example with client.w 200, padding 7 on each side and eye width 20: eyeX = 200-7-20 = 173,
      // and mesRect width is 186-20-7 = 159.
      onLayout = () => {
        val x = padding.left
        val y = padding.top
        val w = client.w - padding.left_right
        val h = client.h - padding.top_bottom
        val gap = 7
        eyeBtn.doMeasure()
        eyeBtn.doLayout()
        // 目玉ボタン
        val eyeX = client.w - padding.right - eyeBtn.scroll.w
        val eyeY = (client.h / 2) - (eyeBtn.scroll.h / 2)
        eyeBtn.offset.apply(eyeX, eyeY)
        // 入力欄
        mesRect.set(x, y, w-eyeBtn.scroll.w-gap, h)
        val (_x, _y) = convertToRootClient(mesRect.x, mesRect.y)
        UI.runOnUI({
          val bx = (_x * tool.swing.scale + 0.5).toInt
          val by = (_y * tool.swing.scale + 0.5).toInt
          val s = tool.swing.scaled(mesRect.size)
          swingField.setBounds(bx, by, s.w, s.h)
        })
      }
    }
    r.regex = """^[0-9a-zA-Z]+$""".r
    r.maxLength = 13
    r.acceptEmpty = false
    r.placeholder = "入力してください"
    // When not editing and masked, one echoChar is drawn per character: the iterator counts zan
    // down from v.length, so only the length is visible.
    r.valueRender = (g,v, tr)=>{
      val t = if (r.isMask){
        new Iterator[Char]{
          var zan = v.length
          override def hasNext: Boolean = zan>0
          override def next(): Char = {
            zan -= 1
            echoChar
          }
        }
      }else{
        v.iterator
      }
      UI.drawChars(g.sg, t, tr.x, tr.y, tr.w, tr.h, Style.CENTER)
    }
    r
  }
  def forSessionId(_id:Symbol): TextInput = {
    val r = new TextInput(_id)
    r.regex = """^[0-9a-zA-Z]+$""".r
    r.maxLength = 84
    r.acceptEmpty = false
    r.placeholder = "入力してください"
    r
  }
  def forAuthSeed(_id:Symbol): TextInput = {
    val r = new TextInput(_id)
    r.maxLength = 32
    r.acceptEmpty = false
    r.placeholder = "入力してください"
    r
  }
  def forMfaSecretKey(_id:Symbol): TextInput = {
    // Only editability changes; regex ^.*$ and maxLength 24 stay at their defaults.
    val r = new TextInput(_id, isEditable = false)
    r
  }
  def forMfaAuthCode(_id:Symbol, keyPressed:KeyEvent=>Unit = _=>()): TextInput = {
    // The caller's callback sees each key before the base handling.
    val r = new TextInput(_id){
      override def onKeyPressed(e: KeyEvent): Unit = {
        keyPressed(e)
        super.onKeyPressed(e)
      }
    }
    r.regex = """^[0-9]+$""".r
    r.maxLength = 100
    r.acceptEmpty = false
    r.placeholder = "入力してください"
    r.enableInputMethods(false)
    r
  }

  /**
   * currentSearchIdx -1 means there is no current match; searchCompoYList holds the matched labels
   * in scan order.
   */
  class SearchTextInput(_id:Symbol, _styleId:Symbol = TextInput.textinputKey) extends TextInput(_id, _styleId = _styleId) {
    var targetCompo:Compo = _
    var scroller:Scroller = _
    var currentSearchIdx = -1
    val searchCompoYList = new ListBuffer[SearchLabel]
    val preBtn = new ImageCompo('preBtn, 'cmn_arrow_left)
    val nextBtn = new ImageCompo('nextBtn, 'cmn_arrow_right)
    /**
     * Clearing the text through text_= runs checkError but fires no change event, so the markers
     * are cleared here directly.
     */
    def reset(_targetCompo:Compo, _scroller:Scroller): Unit = {
      targetCompo = _targetCompo
      scroller = _scroller
      text = ""
      for (case c: SearchLabel <- targetCompo.iterator) {
        c.clearMarker()
        c.repaint()
      }
      searchResultClear()
    }
    def searchResultClear(): Unit = {
      currentSearchIdx = -1
      searchCompoYList.clear()
      preBtn.isEnabled = false
      nextBtn.isEnabled = false
    }
  }
}

/**
 * The private constructor means instances come only from the companion's factories. _swing null
 * selects a plain JTextField.
 */
class TextInput private (_id:Symbol, _swing:JTextField = null, _styleId:Symbol = TextInput.textinputKey,
                var textAlign:Int = Style.LEFT, isEditable:Boolean = true) extends Focusable with FontStyle {
  import TextInput._

  /**
   * _value is updated live through changeText while editing and finalized by onBlur.
   */
  private var _value: String = ""
  var placeholder: String = ""
  var preferredWidth = 120
  /**
   * Unlike maxLength, this limit never blocks typing. Exceeding it only marks an error and makes
   * valueOpt return None.
   */
  var acceptLengthOpt:Option[Int] = None
  var acceptEmpty = false // whether an empty value is accepted
  /**
   * null disables each hook: extraErrorCheck is skipped, valueRender falls back to a plain draw,
   * and without valueTrimer the raw text is kept on blur.
   */
  var extraErrorCheck = null.asInstanceOf[Regex]
  var valueRender = null.asInstanceOf[(UI.Graph,String, Rect)=>Unit]
  var valueTrimer = null.asInstanceOf[String=>String]
  // limits applied by LimitDocument while typing
  var maxLength = 24
  var regex = "^.*$".r
  // for Rendering
  val mesRect = Rect()
  var focus_border:Color = _
  var background_normal:Color = _
  var color_normal:Color = _

  styleId = _styleId
  id = _id
  padding.set(7,0,7,0)
  // Pressing anywhere on the component focuses it, which makes onFocus show the Swing field.
  onPress { _ =>
    focus()
  }
  onMeasure =()=> {
    (preferredWidth, 30)
  }
  // mesRect is the client area minus padding, mapped to root coordinates and then to device pixels
  // with rounding. For example, x 10.3 at scale 1.5 gives (15.45+0.5).toInt = 15. setBounds runs
  // on the UI thread.
  onLayout = () => {
    mesRect.home.size(client.size)
    mesRect.sub(padding)
    val (x, y) = convertToRootClient(mesRect.x, mesRect.y)
    UI.runOnUI({
      val bx = (x * tool.swing.scale + 0.5).toInt
      val by = (y * tool.swing.scale + 0.5).toInt
      val s = tool.swing.scaled(mesRect.size)
      swingField.setBounds(bx, by, s.w, s.h)
    })
  }
  val swingField: JTextField = {
    Option(_swing).getOrElse(new JTextField)
  }
  private var isInitialRepaintInvoked = false
  // isInitialRepaintInvoked belongs to each instance and is never reset, so only this field's
  // first composition event schedules the repaint.
  swingField.addInputMethodListener(new java.awt.event.InputMethodListener {
    override def inputMethodTextChanged(event: InputMethodEvent): Unit = if (!isInitialRepaintInvoked) {
      isInitialRepaintInvoked = true
      // 初回の入力時に一度だけ遅延して再描画する
      UI.delay(10) {
        UI.runOnUI({
          tool.swing.repaint()
        })
      }
    }

    override def caretPositionChanged(event: InputMethodEvent): Unit = {}
  })
  // The document is installed before setText(_value), so the initial text passes through
  // LimitDocument's remove and insertString and fills inputData, which getSwingText reads.
  swingField.setDocument(new LimitDocument)
  // With traversal keys disabled, Swing no longer moves focus on Tab, so Tab reaches
  // handler.keyPressed.
  swingField.setFocusTraversalKeysEnabled(false)
  swingField.setOpaque(false)
  swingField.setBorder(null)
  // The field stays hidden until onFocus; while it is hidden, paint draws the value.
  swingField.setVisible(false)
  swingField.setEditable(isEditable)
  swingField.setText(_value)
  // Any textAlign other than Style.LEFT, CENTER or RIGHT throws a MatchError here, at
  // construction.
  swingField.setHorizontalAlignment(textAlign match {
    case Style.LEFT => javax.swing.SwingConstants.LEFT
    case Style.CENTER => javax.swing.SwingConstants.CENTER
    case Style.RIGHT => javax.swing.SwingConstants.RIGHT
  })
  /**
   * Listeners are attached only while the field is visible (startListen in onFocus, stopListen in
   * onBlur), so edits flow back only during editing.
   */
  private object handler extends FocusListener with KeyListener with ActionListener with CaretListener {
    private var onAccept: String=>Unit = null
    var oldValue:String = null
    def startListen(): Unit ={
      swingField.addFocusListener(this)
      swingField.addKeyListener(this)
      swingField.addActionListener(this)
      swingField.addCaretListener(this)
    }
    def stopListen(): Unit ={
      swingField.removeFocusListener(this)
      swingField.removeKeyListener(this)
      swingField.removeActionListener(this)
      swingField.removeCaretListener(this)
    }
    override def focusGained(e: FocusEvent): Unit = {}
    override def focusLost(e: FocusEvent): Unit = {}
    /**
     * Tab, Enter and Escape are handed to searchFocusRoot's onKeyPressed so the app's UI handles
     * focus again; other keys are left to Swing.
     */
    override def keyPressed(e: KeyEvent): Unit ={
      e.getKeyCode match {
        // SwingUIのFocusをこっちのUIに戻す
        case KeyEvent.VK_TAB | KeyEvent.VK_ENTER | KeyEvent.VK_ESCAPE=>
          searchFocusRoot.foreach(_.onKeyPressed(e))
        case _=>
      }
    }
    override def keyReleased(e: KeyEvent): Unit = {}
    override def keyTyped(e: KeyEvent): Unit = {}
    override def actionPerformed(e: ActionEvent): Unit = {
      if (onAccept!=null) {
        onAccept(getSwingText())
      }
    }
    /**
     * Caret events fire on caret moves as well as edits, so the text is compared with oldValue.
     * oldValue starts null, so the first caret event always calls changeText; it is not reset
     * between focus sessions.
     */
    override def caretUpdate(e: CaretEvent): Unit = {
      val newText = getSwingText()
      if (oldValue!=newText){
        changeText(newText)
        oldValue = newText
      }
    }
  }
  // valueを返す
  def text:String = _value
  /**
   * text_= updates the value and error state but fires no change event and does not touch the
   * Swing field; onFocus copies _value into the field.
   */
  def text_=(str:String): Unit = {
    _value = str
    checkError()
  }
  /**
   * Examples: with acceptEmpty false, "" gives None; with acceptLengthOpt Some(5), "abcdef" gives
   * None and "abc" gives Some("abc").
   */
  def valueOpt:Option[String] = {
    if (acceptEmpty || _value.length!=0) {
      // acceptLengthOptを超える場合はNoneを返す
      acceptLengthOpt match {
        case Some(a) if a < _value.length => None
        case _ => Option(_value)
      }
    }else {
      None
    }
  }
  /**
   * "12a" and numbers beyond the Long range give None, as does anything valueOpt rejects.
   */
  def valueAsLongOpt:Option[Long] = {
    valueOpt.flatMap { a =>
      try
        Option(a.toLong)
      catch{
        case _:NumberFormatException => None
      }
    }
  }
  /**
   * The (old, new) pair becomes the event detail that onChange unpacks.
   */
  def changeText(v:String): Unit = {
    val old = _value
    _value = v
    checkError()
    fireEvent(new Event(changeKey, this, (old, v)))
  }
  final def onChange(f:(Event, String, String)=>Unit): ListenerHandler = {
    on(changeKey) { e =>
      val (o, n) = e.detail.asInstanceOf[(String, String)]
      f(e, o, n)
    }
  }
  /**
   * Guarded by isVisible, so a second focus does not reload the text or reset the selection. The
   * font size is multiplied by the Swing scale to match the painted size, and revalidate triggers
   * onLayout to position the field.
   */
  override def onFocus(): Unit = {
    super.onFocus()
    if (!swingField.isVisible) {
      val nsize = font.font.getSize * tool.swing.scale
      swingField.setFont(font.font.deriveFont(nsize.toFloat))
      swingField.setText(_value)
      swingField.setVisible(true)
      swingField.grabFocus()
      swingField.selectAll()
      handler.startListen()
      revalidate()
    }
  }
  /**
   * When a trimmer exists, its output is stored without a change event, e.g. a forNumber "007"
   * silently becomes "7". Without one, the raw text is stored; it was already checked when
   * changeText ran during editing.
   */
  override def onBlur(): Unit = {
    super.onBlur()
    if (swingField.isVisible) {
      val src = getSwingText()
      Option(valueTrimer) match {
        case Some(a) =>
          _value = a(src)
          checkError()
        case None =>
          _value = src
      }
      swingField.setVisible(false)
      handler.stopListen()
      revalidate()
    }
  }
  /**
   * Runs only when attached. Empty text counts as an error only when acceptEmpty is false and
   * there is no placeholder. Example: forSignedNumber with "-" passes the length check but fails
   * extraErrorCheck, so it is marked as an error.
   */
  private def checkError(): Unit = {
    if (isAttached) {
      var error = false
      if (!acceptEmpty) {
        error |= placeholder.isEmpty && _value.isEmpty // 仮入力なしで、未入力状態
      }
      acceptLengthOpt.foreach{ len=>
        error |= _value.length>len
      }
      // 拡張エラーチェック（パターンマッチによる異常を補足する）
      if (extraErrorCheck!=null && !error && _value.nonEmpty) {
        error |= extraErrorCheck.findFirstIn(_value).isEmpty
      }
      setError(error)
    }
  }
  var errStyle: Style = _
  /**
   * The normal background and color are captured here so setError and paint can restore them. The
   * error style is fetched with .get, which throws if ColorTheme has no entry for it.
   */
  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    focus_border = style.asColor(TextInput.focusBorderKey, null)
    background_normal = background
    color_normal = color
    errStyle = ColorTheme.style(TextInput.errTextKey).get
  }
  var _isError = false
  /**
   * The Swing field joins the Swing layer, and the check runs now because isAttached has become
   * true.
   */
  override def onAttached(): Unit = {
    super.onAttached()
    tool.swing.add(swingField)
    checkError()
  }
  override def onDetached(): Unit = {
    super.onDetached()
    tool.swing.remove(swingField)
  }
  /**
   * Colors are recomputed on every paint. A disabled input uses the disable color even when it is
   * in error. The value is drawn only while the Swing field is hidden, and the placeholder
   * whenever the value is empty and the input is enabled.
   */
  override def paint(g: UI.Graph): Unit = {
    if (_isError && isEnabled) {
      background = errStyle.asColor(TextInput.bgKey, null)
      color = errStyle.asColor(TextInput.colorKey, null)
    } else {
      background = background_normal
      color = if (isEnabled) color_normal else style.asColor(disableColorKey)
    }
    super.paint(g)
    // content
    if (!swingField.isVisible && _value!=null) {
      g.color = color
      g.font = font
      valueRender match {
        case v if v!=null => v(g, _value, mesRect)
        case _ =>
          g.draw(_value, mesRect.x, mesRect.y, mesRect.w, mesRect.h, textAlign, Style.CENTER)
      }
    }
    // placeholder
    if (placeholder!=null && isEnabled) {
      if (_value==null || _value.length==0) {
        g.color = style.asColor(placeholderColorKey, null)
        g.font = font
        g.draw(placeholder, mesRect.x, mesRect.y, mesRect.w, mesRect.h, textAlign, Style.CENTER)
      }
    }
    // border
    if (isFocus) {
      g.color = focus_border
      g.sg.drawRect(1,1,client.w-3, client.h-3)
    }
  }
  /**
   * Reads LimitDocument's inputData mirror; the cast relies on the document installed at
   * construction.
   */
  private def getSwingText(): String = {
    swingField.getDocument.asInstanceOf[LimitDocument].inputData.toString
  }
  def enableInputMethods(enable:Boolean):Unit = {
    swingField.enableInputMethods(enable)
  }
  /**
   * Colors are applied on every call, but repainting happens only when the error state actually
   * flips.
   */
  private def setError(isErr:Boolean): Unit = {
    if (isErr) {
      background = errStyle.asColor(bgKey, null)
      color = errStyle.asColor(colorKey, null)
      swingField.setForeground(errStyle.asColor(colorKey, null))
      swingField.setCaretColor(color)
    } else {
      background = background_normal
      color = color_normal
      swingField.setForeground(color_normal)
      swingField.setCaretColor(color)
    }
    if (_isError!=isErr) {
      repaint()
      swingField.repaint()
      _isError = isErr
    }
  }

  /**
   * Example: maxLength 13, current length 10, paste "abcdef": i = 3, so only "abc" is tried. If
   * the resulting text fails regex, the whole insert is dropped; when i is 0 or less, nothing is
   * inserted.
   */
  final class LimitDocument extends PlainDocument {
    var inputData: StringBuffer = new StringBuffer
    override def insertString(offset: Int, str: String, attr: AttributeSet): Unit = {
      val i = maxLength - getLength
      if (i > 0) {
        val tempData = new StringBuffer(inputData)
        val s = str.take(i)
        tempData.insert(offset, s)
        // 正しくないパターンであれば、insertしない
        if (regex.findFirstIn(tempData) != None) {
          inputData.insert(offset, s)
          super.insertString(offset, s, attr)
        }
      }
    }

    /**
     * The deletion is mirrored in inputData so getSwingText stays equal to the document text.
     */
    override def remove(offset: Int, len: Int): Unit = {
      inputData.delete(offset, offset + len)
      super.remove(offset, len)
    }
  }
}
