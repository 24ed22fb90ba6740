/*
 * Provides a numeric input that paints its own value and lays a hidden Swing JTextField over it
 * only while focused. Focus shows the field and starts the handler listeners; blur copies the
 * document text back into _value and stops them. Typed text passes through LimitDocument, which
 * enforces maxLength and the regex chosen from acceptMinus and acceptFloat. Caret updates then run
 * checkError and fire a 'change event. Spin buttons, arrow keys and the wheel all go through spin,
 * which clamps to spinMin, spinMax and zero; the error state set by checkError drives paint and
 * the subclasses' getValueOrError.
 */
package ui

import java.awt.Color
import app.ColorTheme

/**
 * 各数値入力に共通のベースコンポーネント
 * @param _id コンポーネントのID
 */
class BaseNumberInput(_id:Symbol, keta:Int, val flen:Int)
													extends Compo with Focusable with Paintable with StyleCompo with FontStyle with Wheeler {
	styleId = 'decimalinput
	id = _id
	padding.set(3,3,3,3)
	/**
	 * Current text of the input; it is what paint shows while the Swing field is hidden, and it is
	 * reloaded from the document on blur.
	 */
	protected[ui] var _value = ""
	var placeholder =""

	def isError = _isError
	/** エラーでも空欄を許容するか？ */
	var acceptEmpty  = false
	/** Zeroでもエラーにしないか？ */
	var acceptZero	 = false
	/** マイナスの値をエラーにしないか？ */
	var acceptMinus	 = false
	/** 小数の入力をゆるすか？（flen=0でも自動的にfalseになる） */
	var acceptFloat	 = true

	/**
	 * Upper spin bound built from keta nines, e.g. keta=3 gives n=999, passed to RDecimal together
	 * with flen; spinMin is the negated counterpart. Setting either to null removes that bound in
	 * both spin and checkError.
	 */
	var spinMax = { var n = 0; Range(0, keta).foreach{ _ => n = n * 10 + 9}; new raptor.RDecimal(n, flen) }
	var spinMin = { var n = 0; Range(0, keta).foreach{ _ => n = n * 10 + 9}; new raptor.RDecimal(-n, flen) }
	var maxLength = 10
	/**
	 * Stores v, re-runs the error check and fires 'change with the (old, new) pair that onChange
	 * unpacks.
	 */
	def changeText(v:String) = {
		val old= _value
		_value = v
		checkError(_value)
		fireEvent( new Event('change, this, (old, v)) )
	}
	/**
	 * Parses the current text, treats a null parse as zero, adds delta and writes the clamped
	 * result to both _value and the Swing field. It neither re-checks errors nor fires 'change
	 * itself; any exception, such as unparsable text, leaves the value untouched.
	 */
	def spin(delta:raptor.RDecimal) = {
		try {
			var a = raptor.RDecimal( _value )
			if( a == null ) a = raptor.RDecimal.Zero
			var b = a + delta
			if( spinMin != null ) b = b max spinMin
			if( spinMax != null ) b = b min spinMax
			// Without acceptMinus the result is also floored at zero, e.g. 0 spun by -1 stays 0.
			if( !acceptMinus ) b = b max raptor.RDecimal.Zero
			_value = b.toString
			swingField.setText(_value)
			swingField.selectAll()
			repaint()
		} catch {
			case _:Throwable =>
		}
	}
	/**
	 * Spins by the negated remainder of the parsed value's value modulo 10^len, e.g. len=2 makes
	 * a=100; nothing happens when the text parses to null.
	 */
	def cutRight(len:Int) = {
		val v = Option( raptor.RDecimal( _value )).map{_.float(flen)}.orNull
		if( v != null ) {
			var a = 1
			(1 to len).foreach{_=> a = a * 10}
			val b = v.value % a
			spin(new raptor.RDecimal(-b, flen))
		}
	}

	onPress {_=>
		focus()
	}
	/**
	 * Swing document that filters input; inputData mirrors the document text so a candidate string
	 * can be tested before it is committed.
	 */
	final class LimitDocument extends javax.swing.text.PlainDocument {
		var inputData = new StringBuffer()
		override def	insertString(offset:Int, str:String, attr:javax.swing.text.AttributeSet) = {
			// Room left under maxLength; an insert is cut to fit, e.g. maxLength 10 with 8 chars
			// present lets only the first 2 chars of a paste through, and a full field takes
			// nothing.
			val i = maxLength - getLength
			if( i > 0 ) {
				val tempData = new StringBuffer(inputData)
				val str2 = str.take(i)
				tempData.insert(offset, str2)
				// The whole prospective text must match regex, otherwise the insert is dropped
				// silently.
				if( regex.findFirstIn(tempData) != None ) {
					inputData.insert(offset, str2)
					super.insertString(offset, str2, attr)
				}
			}
		}
		/**
		 * Deletions bypass the regex check and only keep inputData in step with the document.
		 */
		override def remove(offset:Int, len:Int) = {
			inputData.delete(offset, offset + len)
			super.remove(offset, len)
		}
	}
	final def onChange(f:(Event,String,String) => Unit) = on('change) {e =>
		val (o, n) = e.detail.asInstanceOf[(String, String)]
		f(e, o, n)
	}
	/**
	 * Reads the filtered text from the document mirror; the cast relies on the LimitDocument set
	 * on the field at construction.
	 */
	private def getSwingText = swingField.getDocument.asInstanceOf[LimitDocument].inputData.toString

	private val mesRect = Rect()
	/**
	 * Each spin button steps by one unit, built as RDecimal(1, flen) or RDecimal(-1, flen).
	 */
	val upBtn = new SpinnerBtn.Up; upBtn.spin = ()=>{ spin(new raptor.RDecimal(1L,flen)) }; append(upBtn)
	val downBtn = new SpinnerBtn.Down; downBtn.spin = ()=>{ spin(new raptor.RDecimal(-1L,flen)) }; append(downBtn)

	onMeasure = {()=> // spin btnのサイズも加味する
		upBtn.doMeasure()
		downBtn.doMeasure()
		// Width reserves 10 px per digit plus two extra slots, e.g. keta=5 gives 70 before
		// padding.
		var w = 10 * (keta + 2); w += padding.left_right		// 数字の英と符号と小数点の分
		w += 1 + upBtn.scroll.w	// スピンボタンの幅＋隙間
		( w,  upBtn.scroll.h + downBtn.scroll.h + 1 + padding.top_bottom)	// スピンボタンの高さ２つ＋隙間
	}
	onLayout = {()=> // spin btnのサイズも加味する
		val x = padding.left
		val y = padding.top
		val w = client.w - padding.left_right
		val h = client.h - padding.top_bottom

		// spin btn
		upBtn.doLayoutWith(-1, -1)
		downBtn.doLayoutWith(-1, -1)
		// Buttons sit at the right edge, stacked with a 1 px gap and centered vertically as a
		// pair; mesRect takes the remaining width and holds both the painted text and the Swing
		// field.
		val bx = x + w - upBtn.client.w
		val by = y + (h - (upBtn.client.h + downBtn.client.h + 1)) / 2
		upBtn.offset(bx, by)
		downBtn.offset(bx, by + upBtn.client.h + 1)
		mesRect.set(x, y, w - upBtn.client.w - 1 , h)
		// swing field
		val (sx, sy) = convertToRootClient(mesRect.x, mesRect.y)
		// Bounds are set on the UI thread, converting root-client coordinates to Swing pixels by
		// multiplying with tool.swing.scale and rounding to nearest.
		UI.runOnUI {
			val px = (sx * tool.swing.scale + 0.5).toInt
			val py = (sy * tool.swing.scale + 0.5).toInt
			val s = tool.swing.scaled(mesRect.size)
			swingField.setBounds(px, py, s.w, s.h)
		}
	}

	/**
	 * Wheel up (negative amount) raises the value. The error check and 'change event run here only
	 * while the Swing field is hidden and the value actually changed.
	 */
	override def onWheel(me:MouseEvent, amount:Int) = {
		val old = _value
		spin(new raptor.RDecimal(amount * -1, flen))
		if( !swingField.isVisible && old != _value ) {
			checkError(_value)
			fireEvent( new Event('change, this, (old, _value)) )
		}
	}

	val swingField = new javax.swing.JTextField()
	swingField.setDocument(new LimitDocument)
	swingField.setFocusTraversalKeysEnabled(false)
	swingField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT)
	swingField.setOpaque(false)
	swingField.setBorder(null)
	swingField.setVisible(false)
	swingField.enableInputMethods(false)
	swingField.setText(_value)
	var focus_border:Color = _
	var background_normal:Color = _
	var color_normal:Color = _
	var errStyle:Style = _

	protected[ui] var _isError:Boolean = false

	/**
	 * Captures the normal colors after style resolution so setError and paint can switch back from
	 * the err_text theme style.
	 */
	override def onChangeStyle() = {
		super.onChangeStyle()
		focus_border		= style.asColor('focus_border, null)
		background_normal	= background
		color_normal		= color
		errStyle			= ColorTheme.style('err_text).get
	}
	// 入力値を検査してエラー状態を設定する
	protected def checkError(str:String) {
		// Skipped until attached, and onAttached runs it again; flags combine with |= so any
		// failed rule marks the value in error.
		if( isAttached ) {
			var error = false
			// Empty stored text is an error only when acceptEmpty is false and no placeholder is
			// set.
			if( !acceptEmpty ) error |= (placeholder.isEmpty && _value.isEmpty)
			try {
				val a = raptor.RDecimal(str)
				if( a != null )	{
					// More fraction digits than flen is an error, as are values outside the spin
					// bounds, zero without acceptZero and negatives without acceptMinus.
					error |= (a.flen > flen)
					if( spinMax != null ) error |= (spinMax < a)
					if( spinMin != null ) error |= (a < spinMin)
					if( !acceptZero ) error |= (a.signum == 0)
					if( !acceptMinus ) error |= (a.signum < 0)
				}
			} catch {
				// A parse failure marks the input in error.
				case e:Throwable => error |= true; e.getMessage
			}
			setError(error)
		}
	}
	/**
	 * Colors are reapplied on every call, but repaints happen only when the error state flips.
	 */
	private def setError(isErr:Boolean) {
		if( isErr ) {
			background			= errStyle.asColor('bg, null)
			color 				= errStyle.asColor('color, null)
			swingField.setForeground(errStyle.asColor('color, null))
			swingField.setCaretColor(color)
		} else {
			background			= background_normal
			color				= color_normal
			swingField.setForeground(color_normal)
			swingField.setCaretColor(color)
		}
		if( _isError != isErr ) {
			repaint()
			swingField.repaint()
			_isError = isErr
		}
	}

	/**
	 * Swing listeners attached only while the field is visible; oldValue remembers the last
	 * reported text so caret moves without edits fire nothing.
	 */
	private object handler extends java.awt.event.FocusListener with java.awt.event.KeyListener with java.awt.event.ActionListener with javax.swing.event.CaretListener with java.awt.event.MouseWheelListener {
		var onAccept:(String)=>Unit = null
		var oldValue:String = null
		def startListen() {
			swingField.addFocusListener(this)
			swingField.addKeyListener(this)
			swingField.addActionListener(this)
			swingField.addCaretListener(this)
			swingField.addMouseWheelListener(this)

		}
		def stopListen() {
			swingField.removeFocusListener(this)
			swingField.removeKeyListener(this)
			swingField.removeActionListener(this)
			swingField.removeCaretListener(this)
			swingField.removeMouseWheelListener(this)
		}
		override def focusGained(e:java.awt.event.FocusEvent) = {}
		override def focusLost(e:java.awt.event.FocusEvent) = {}
		override def keyPressed(e:java.awt.event.KeyEvent) = {
			e.getKeyCode match {
			// Tab reaches here because focus traversal keys are disabled on the field; Tab, Enter
			// and Escape are handed to the focus root so navigation still works while Swing holds
			// focus.
			case java.awt.event.KeyEvent.VK_TAB		 |
				 java.awt.event.KeyEvent.VK_ENTER	 |
				 java.awt.event.KeyEvent.VK_ESCAPE	 => searchFocusRoot.foreach{_.onKeyPressed(e)}
			case java.awt.event.KeyEvent.VK_UP		 	=> spin(new raptor.RDecimal(1L, flen))
			case java.awt.event.KeyEvent.VK_DOWN	 	=> spin(new raptor.RDecimal(-1L, flen))
			case _ =>
			}
		}
		override def keyReleased(e:java.awt.event.KeyEvent) = {}
		override def keyTyped(e:java.awt.event.KeyEvent) = {}
		/**
		 * Enter fires the action; onAccept, when set, gets the current filtered text.
		 */
		override def actionPerformed(e:java.awt.event.ActionEvent) = {
			if( onAccept != null ) onAccept(getSwingText)
		}
		/**
		 * Runs the error check and a 'change event only when the text differs from the last
		 * reported one.
		 */
		override def caretUpdate(e:javax.swing.event.CaretEvent) = {
			val newText = getSwingText
			if( oldValue != newText ) {
				checkError(newText)
				changeText(newText)
				oldValue = newText
			}
		}
		/**
		 * Only unit scrolling spins, by the scroll units with the sign flipped, e.g. 3 units down
		 * gives -3.
		 */
		override def mouseWheelMoved(e:java.awt.event.MouseWheelEvent) = if( e.getScrollType == java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL ) {
			val me = new MouseEvent(e, tool.swing.scale)
			val amount = me.src.asInstanceOf[java.awt.event.MouseWheelEvent].getUnitsToScroll
			(amount.signum) match {
			case -1 | 1 => spin(new raptor.RDecimal(amount * -1, flen))
			case _ =>
			}
		}
	}

	/**
	 * Rebuilt on every call, so toggling acceptMinus or acceptFloat affects the next insert. Each
	 * pattern allows empty and partial text such as a trailing dot.
	 */
	def regex = (acceptMinus, acceptFloat) match {
		case (true, true)	=> """^-?[\d]*\.?[\d]*$""".r
		case (false, true)	=> """^[\d]*\.?[\d]*$""".r
		case (true, false)	=> """^-?[\d]*$""".r
		case (false, false)	=> """^[\d]*$""".r
	}
	/**
	 * Shows the Swing field over mesRect with the font scaled by tool.swing.scale, loads _value,
	 * selects it and starts listening.
	 */
	override def onFocus() = {
		super.onFocus()
		if( !swingField.isVisible ) {
			// swing field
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
	override def onBlur() = {
		super.onBlur()
		if( swingField.isVisible ) {
			// The document text becomes the stored value before the field hides, so paint then
			// shows what was typed.
			_value = getSwingText
			swingField.setVisible(false)
			handler.stopListen()
			revalidate()
		}
	}
	/**
	 * The field joins the Swing host only while attached; the initial error check runs here
	 * because checkError does nothing before attachment.
	 */
	override def onAttached() = {
		super.onAttached()
		tool.swing.add(swingField)
		checkError(_value)
	}
	override def onDetached() = {
		super.onDetached()
		tool.swing.remove(swingField)
	}
	/**
	 * Colors are re-derived on each paint from the error and enabled state.
	 */
	override def paint(g:UI.Graph) = {
		if( _isError ) {
			background = errStyle.asColor('bg, null)
			color = errStyle.asColor('color, null)
		} else {
			background = background_normal
			color = if(isEnabled) color_normal else style.asColor('diable_color)
		}
		super.paint(g)
		// The text is drawn right-aligned only while the field is hidden; otherwise the Swing
		// field shows it.
		if( !swingField.isVisible ) {
			if( _value != null ) {
				g.color = color
				g.font = font
				g.draw(_value, mesRect.x, mesRect.y, mesRect.w, mesRect.h, Style.RIGHT, Style.CENTER)
			}
		}
		// The placeholder is drawn left-aligned whenever the text is null or empty.
		if( placeholder != null ) {
			if( _value==null || _value.length == 0 ) {
				g.color = style.asColor('placeholder_color, null)
				g.font = font
				g.draw(placeholder, mesRect.x, mesRect.y, mesRect.w, mesRect.h, Style.LEFT, Style.CENTER)
			}
		}
		// The focus border is inset one pixel inside the client area.
		if( isFocus ) {
			g.color = focus_border
			g.sg.drawRect(1, 1, client.w - 3, client.h - 3)
		}
	}
}
