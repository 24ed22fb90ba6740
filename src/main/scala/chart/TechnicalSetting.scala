/*
 * Builds the settings panel for one technical indicator: a top row with the indicator name and a
 * delete button, one editor row per parameter, and a footer with reset and OK buttons.
 * ParamEditor.create picks the row type for each TechParam. A radio-only parameter gets a
 * RadioParamEditor. Any other parameter gets a MainParamEditor, whose optional controls each show
 * or hide according to the param's flags. Every edit writes straight into the row's TechParam and
 * fires 'onChangeTechnicalSetting, which callers subscribe to through onChangeTechnical.
 * initlalizeEditor later pushes fresh parameter values back into the existing rows, matching them
 * by id.
 */
package chart

import java.awt.Color

import ui._
import ui.UI.Graph
import chart.technical._
import raptor.RDecimal
import assist._

class TechnicalSetting(techInfo:TechnicalInfo) extends StyleCompo with PopupRoot{
  styleId = 'filter

  // ---------------------------------------------------------------------------
  private val chartName = Label.laziness(() => techInfo.kind.text, 'label)
  append( chartName)
  val deleteBtn = new SButton('deleteBtn, () => "削除", 'sbutton_active)
  append( deleteBtn)

  val footer = new DialogButtonBar 
  append( footer, "bottom")

  footer.addItemSC3('way2, "既定値に戻す")
  footer.addItemC2( 'ok,   "OK")

  // パラメータを表示 ---------------------------------------------------------------------------
  if( 0 != techInfo.paramSeq.length){
    techInfo.paramSeq.foreach{ a =>
      techInfo.params.find( _.id == a).foreach{ b=>
        append( ParamEditor.create( b, Symbol(b.id)) )
      }
    }
  } else {
    techInfo.params.foreach { p =>
      append( ParamEditor.create(p, Symbol(p.id)) )
    }
  }

  // ---------------------------------------------------------------------------
  padding( 18, 18, 18, 18)
  /**
   * The same spacing is used between the top row, each parameter row and the footer, in both
   * measuring and layout.
   */
  private val gap = 12

  // The width is that of the widest parameter row; the top row and the footer do not widen the
  // panel. The heights are chained with a gap between rows, e.g. rows of 30, 30 and 30 give
  // 30+30+12+30+12 = 114. max and reduce need at least one ParamEditor row.
  onMeasure = () => {
    children.foreach{ _.doMeasure()}     // 子要素の計測

    var buttonh = chartName.scroll.h max deleteBtn.scroll.h
    
    val rowList = children.collect{ case e:ParamEditor => e}.toList

    // 大きさを返す
    val w = rowList.map{_.scroll.w}.max
    val h = rowList.map{_.scroll.h}.reduce(_ + _ + gap)

    ( w + padding.left_right,
      buttonh + gap + h + gap + footer.scroll.h + padding.top_bottom)
  }

  // 子要素の配置
  onLayout = () => {
    var x = padding.left
    var y = padding.top
    // Inner width, used to right-align the delete button and to size the footer.
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    // 上段（チャート名＋削除ボタン）
    chartName.doLayout()
    chartName.offset( x, y)
    deleteBtn.doLayout()
    deleteBtn.offset( x + w - deleteBtn.client.w, y)
    // The top row is as tall as the taller of the name label and the delete button.
    y += (chartName.client.h max deleteBtn.client.h) + gap

    // パラメータ
    children.collect{ case c:ParamEditor => c}.foreach{ c =>
      c.doLayout()
      c.offset( x, y)
      y += c.scroll.h + gap
    }

    // By now y already includes the gap after the last parameter row, so the footer sits one gap
    // below it at full inner width.
    footer.doLayoutWith( w, -1)
    footer.offset( x,y)
  }

  // ---------------------------------------------------------------------------
  /** パラメータが変更された */
  def onChangeTechnical = on('onChangeTechnicalSetting) _

  // ---------------------------------------------------------------------------
  /** パラメーターを初期化する */
  def initlalizeEditor( newTechInfo:TechnicalInfo) = {
    newTechInfo.params.foreach{ p =>
       children.collect{ case a:ParamEditor if a.id == Symbol(p.id) => a}.foreach{ b =>
         b.resetParam(p)
       }
    }
  }

  // ---------------------------------------------------------------------------
  /** パラメータエディター生成 */
  object ParamEditor {
    /**
     * The special paddings only apply to radio rows: 'coloringMode' gets wider padding, and for
     * the three pivot kinds the 'priceTerm' label is padded.
     */
    def create(techParam:TechParam, _id:Symbol) = {
      if( true == techParam.isRadioOnly){
        val editor = new RadioParamEditor(techParam, _id)

        if( "coloringMode" == techParam.id){
          editor.padding( 30+8, 0, 10, 0)
        }

        // ピボットの時のみ
        techInfo.kind match {
        case TechnicalKind.PIVOT_DAILY | TechnicalKind.PIVOT_WEEKLY | TechnicalKind.PIVOT_MONTHLY =>
          // 表示する足ラベル
          if( "priceTerm" == techParam.id){
            editor.label.padding( 0, 0, 12, 0)
          }
        case _ =>
        }

        editor
      } else {
        new MainParamEditor(techParam, _id)
      }
    }
  }
  /**
   * techParam is a var so resetParam can swap in a new object. Subclass closures and paint methods
   * read techParam when they run, so they see the swapped value.
   */
  abstract class ParamEditor(_p:TechParam, _id:Symbol) extends Compo{
    id = _id

    var techParam:TechParam = _p

    protected def fireChange() = fireEvent( new Event( 'onChangeTechnicalSetting, this))

    def resetParam( newTechParam:TechParam):Unit = {
      techParam = newTechParam
    }
  }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  class ParamInput(val _value:RDecimal, val _init:RDecimal, _inputLen:Int) extends AbstractInput {
    styleId = 'popupwindow

    // 数値入力
    private val _numberOfPlace = _inputLen
    val numberInput = new DecimalInput( 'input, _numberOfPlace, _init.flen)
    // Option turns a null value into None, i.e. an empty field.
    numberInput.setValue( Option(_value))
    append( numberInput , "head")
    numberInput.focus()

    // 初期化ボタン
    val resetBtn = new SButton('resetBtn, () => "初期化", 'sbutton)
    resetBtn.onClick{ e =>
      numberInput.setValue( Option(_init))
      // Consuming the click keeps it from being handled further up.
      e.consume
    }
    append( resetBtn, "tool")
    appendOKBtn()

    // ポップアップ表示位置のオフセット
    override def popupOffset = (80+2+12, 28)

    // 値の取得
    def getValue:Option[RDecimal] = numberInput.getValueOrError( Option(_init))

    override def onAttached {
      super.onAttached
      tool.appSetting.getLotSetting
    }
    /**
     * Escape puts back the default (_init), not the value the popup opened with.
     */
    override def onEscape {
      numberInput.setValue( Option(_init))
    }
  }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // ラジオボタン以外のパラメータエディタ
  // ---------------------------------------------------------------------------
  class MainParamEditor(_p:TechParam, _id:Symbol) extends ParamEditor(_p,_id) with FullStyle with PopupRoot{
    /**
     * Row for a non-radio parameter. Each optional control is appended in constructor order, and
     * that order is the left-to-right order in the plain layout branch.
     */
    private val gap = 12
    // -------------------------------------------------------------------------
    // 通貨ペア選択
    private val cpSelector = techParam.cpCode match {
      case Some(a) => {
        val cpSel = new CPSelector()
        cpSel.onPress{ me =>
          techParam.cpCode.foreach{ cpCode =>
            val currentCP = tool.raptor.cpMap( cpCode)
            CurrencyPairSelect.show(this, cpSel, currentCP){ cp =>
              cpSel.cp = cp
              techParam.cpCode = Some(cp.code)
              fireChange()
              TechnicalSetting.this.repaint()
            }
          }
        }
        append(cpSel)
        Some(cpSel)
      }
      case _ => None
    }

    // -------------------------------------------------------------------------
    // 足種選択
    val isLineWithAshi = (techParam.hasLineColor && !techParam.ashiTypeCode.isEmpty)
    private val ashiTypeSelector = techParam.ashiTypeCode match {
      case Some(a) => {
        val ashiSel = new AshiTypeSelector(true)
        ashiSel.onPress{ me =>
          val ashiPopup = AshiTypeSelector.createAshiPopup(true)
          // The popup reports the chosen bar-type code as an Int in the event detail.
          ashiPopup.on( 'onAshi){ e:Event =>
            val code = e.detail.asInstanceOf[Int]
            ashiSel.ashiTypeCode = code
            techParam.ashiTypeCode = Some(code)
            fireChange()
            ashiSel.hidePopup
            TechnicalSetting.this.repaint()
          }
          ashiSel.pulldown( new Popup( ashiPopup, {p=>}))
        }
        if( !isLineWithAshi){
          append(ashiSel)
        }
        Some(ashiSel)
      }
      case _ => None
    }

    // -------------------------------------------------------------------------
    // 表示/非表示チェックボックス
    private val checkBox = new CheckBox( 'visible, Attr('text -> ""))
    checkBox.isVisible = techParam.hasEnabled
    checkBox.isCheck = techParam.enabled
    checkBox.onClick{ e =>
      if( checkBox.isVisible){
        techParam.enabled = checkBox.isCheck
        fireChange()
        TechnicalSetting.this.repaint()
      }
    }
    append( checkBox)

    // -------------------------------------------------------------------------
    // パラメタータイトル（値無しのときは幅が広い）
    val titleW = if( techParam.hasParam) 80 else 120
    val inputW = if( techParam.hasParam) 45 else 5

    // -------------------------------------------------------------------------
    // パラメタータイトル
    val paramTitle = new LabelClickable( ()=> techParam.text, 'name, 'technical_setting_title, Style.LEFT)
    paramTitle.onMeasure = () => (titleW, 18)
    // The title is hidden whenever a currency-pair selector is shown.
    paramTitle.isVisible = techParam.cpCode.isEmpty
    append(paramTitle)
    paramTitle.onClickD{ (e,me) => checkBox.toggle(me)}

    // -------------------------------------------------------------------------
    // パラメーター値
    private val inputValue: FullStyle = new FullStyle {
      padding( 5, 0, 5, 0)
      styleId = 'technical_setting_param
      onMeasure = () => (inputW, 18)

      override def isVisible = techParam.hasParam

      override def paint(g:Graph) = {
        super.paint(g)

        val (x,y) = (padding.left, padding.top)
        val (x1,y1) = (x+0, y+0)
        val w = client.w - padding.left_right
        val h = client.h - padding.top_bottom

        val text = Option( techParam.param).map{_.toString}.getOrElse("")

        g.color = color
        g.font = font
        g.draw( text, x1, y1, w, h, Style.RIGHT, Style.CENTER)
      }
    }
    append( inputValue)
    inputValue.onPress{ me =>

      val in = new ParamInput( techParam.param, techParam.initParam, techParam.inputLen)
      // A null minmaxParam means no limits. A negative min allows minus values and zero, e.g. min
      // -5. A min of zero allows zero only. A positive min leaves both flags untouched.
      val (min, max) = Option( techParam.minmaxParam).getOrElse( (null, null))
      if( null != min){
        in.numberInput.spinMin = min
        if( 0 > min.signum){
          in.numberInput.acceptMinus = true
        }
        if( 0 >= min.signum){
          in.numberInput.acceptZero = true
        }
      }
      if( null != max){
        in.numberInput.spinMax = max
      }

      val pop = new Popup( in, { pop =>
        // 値の取得
        techParam.param = in.getValue.getOrElse(null)

        fireChange()
        // Clears the hover state left over from the press that opened the popup.
        inputValue.isRollover = false
        TechnicalSetting.this.repaint()
      })
      val loc = PopupLocater.withOffsetterOnBase( inputValue, in, 20, 0)
      showAsContext( tool, pop, loc)
    }

    // -------------------------------------------------------------------------
    // 色選択ボタン
    private val colorBtn = new SButton('color, () => "", 'menu_des_btn)
    colorBtn.onMeasure = () => (45, 18)
    colorBtn.isVisible = techParam.hasLineColor
    colorBtn.onClick{ me =>
      // The chooser starts from the button's current colour. The chosen colour becomes both the
      // param's lineColor and the button background.
      ColorChooser.show( MainParamEditor.this, colorBtn, colorBtn.background){ newColor =>
        val cl:Color = newColor
        techParam.lineColor = cl
        colorBtn.background = cl
        fireChange()
        TechnicalSetting.this.repaint()
      }
    }
    append( colorBtn)

    // -------------------------------------------------------------------------
    // 線種
    private val lineTypeLabel: FullStyle = new FullStyle {
      padding( 5, 0, 5, 0)
      styleId = 'technical_setting_line
      onMeasure = () => (90, 18)

      override def isVisible = techParam.hasLineType

      override def paint(g:Graph) = {
        super.paint(g)

        val (x,y) = (padding.left, padding.top)
        val (x1,y1) = (x+0, y+0)
        val w = client.w - padding.left_right
        val h = client.h - padding.top_bottom

        val text = Option( techParam.lineType).map{ x => Strokes.getStrokeName(x)}.getOrElse("")

        g.color = color
        g.font = font
        g.draw( text, x1, y1, w - icon.getIconWidth, h, Style.LEFT, Style.CENTER)

        if( true == isEnabled){
          g.draw( icon, x1 + w - icon.getIconWidth, y1, icon.getIconWidth, h, Style.RIGHT, Style.CENTER)
        }
      }
    }
    append( lineTypeLabel)
    lineTypeLabel.onPress{ me =>
      val m = new Menu()
      m.addItem( 'solid,  "通常線")
      m.addItem( 'dot,    "点線")
      m.addItem( 'chain,  "一点鎖線")
      m.addItem( 'solidb, "太線")
      m.addItem( 'dotb,   "太点線")
      m.addItem( 'chainb, "太一点鎖線")

      val pop = new Popup(m)
      // Only the six stroke ids are acted on, and any other id is ignored. Here repaint is the
      // row's own, not the whole panel's as elsewhere.
      m.onClick{ e =>
        Option(e.target.id).foreach{ _ match {
          case a @ ('solid | 'dot | 'chain | 'solidb | 'dotb | 'chainb) =>
            techParam.lineType = Strokes.getStorkeValue(a)
            fireChange()
            pop.close
            repaint
          case _ =>
        }}
      }

      showAsPulldown( lineTypeLabel, pop)
    }

	  // -------------------------------------------------------------------------
    // シフト
    if( techParam.hasOffset) {
      val shiftLabel = new LabelClickable( ()=> "シフト", 'shiftLabel, 'technical_setting_title)
      append( shiftLabel)

      val shiftValue: FullStyle = new FullStyle {
        padding( 5, 0, 5, 0)
        styleId = 'technical_setting_param
        onMeasure = () => (50, 18)

        override def paint(g: Graph) = {
          super.paint(g)

          val (x, y) = (padding.left, padding.top)
          val (x1, y1) = (x + 0, y + 0)
          val w = client.w - padding.left_right
          val h = client.h - padding.top_bottom

          val text = techParam.offset.toString

          g.color = color
          g.font = font
          g.draw(text, x1, y1, w, h, Style.RIGHT, Style.CENTER)
        }
      }
      append( shiftValue)
      shiftValue.onPress { me =>

        val in = new ParamInput(RDecimal(techParam.offset), RDecimal(techParam.initOffset), techParam.inputLenOffset)
        // A null minmaxOffset gives a 0..0 spin range. Zero and negative values are always
        // allowed, fractions never.
        val (min, max) = Option(techParam.minmaxOffset).getOrElse((0, 0))
        in.numberInput.spinMin = RDecimal(min)
        in.numberInput.spinMax = RDecimal(max)
        in.numberInput.acceptZero = true
        in.numberInput.acceptMinus = true
        in.numberInput.acceptFloat = false

        val pop = new Popup(in, { pop =>
          // 値の取得
          techParam.offset = in.getValue.map {
            _.toInt
          }.getOrElse(0)

          fireChange()
          TechnicalSetting.this.repaint()
        })
        val loc = PopupLocater.withOffsetterOnBase(shiftValue, in, 20, 0)
        showAsContext(tool, pop, loc)
      }
      shiftLabel.onPress {me =>
        // Pressing the "シフト" label acts like pressing the value cell.
        tool.doClick(shiftValue)
      }
    }

    // -------------------------------------------------------------------------
    // 足種ラベル（色選択ボタンがある場合のみ足種選択と並べて表示）
    val ashiLabel = Label( "足種", 'technical_setting_title)
    // isLineWithAshi already implies the bar-type selector exists, so map appends the label and
    // selector together.
    if( isLineWithAshi){
      ashiTypeSelector.map{ x =>
        append(ashiLabel)
        append(x)
      }
    }

    // ---------------------------------------------------------------------------
    onMeasure = () => {
      children.foreach{ _.doMeasure()}     // 子要素の計測

      // This first sum counts hidden children too. Only the two selector branches re-sum visible
      // widths, e.g. visible widths 20, 80 and 45 give 20+80+12+45+12 = 169.
      var w = children.map{_.scroll.w}.reduce{_ + _ + gap}
      val h = {
        if( cpSelector.isDefined){
          val cpSel = cpSelector.get
          w = children.filter{_.isVisible}.map{_.scroll.w}.reduce{_ + _ + gap}
          cpSel.doMeasure
          cpSel.scroll.h + padding.top_bottom
        } else if( ashiTypeSelector.isDefined){
          val ashiSel = ashiTypeSelector.get
          w = children.filter{_.isVisible}.map{_.scroll.w}.reduce{_ + _ + gap}
          ashiSel.doMeasure
          ashiSel.scroll.h + padding.top_bottom
        } else {
          // Without a selector, rows are 18 tall plus padding.
          18 + padding.top_bottom
        }
      }

      val width = w + padding.left_right
      ( width, h)
    }

    // 子要素の配置
    onLayout = () => {
      var x = padding.left
      val y = padding.top
      val h = client.h - padding.top_bottom

      // The branch order matters: isLineWithAshi must be tested before the plain bar-type check,
      // since it implies ashiTypeSelector.isDefined.
      if( cpSelector.isDefined){
        children.filter{_.isVisible}.foreach{ c =>
          c.doLayout
          // Each visible child is centred vertically, and the max keeps a child taller than the
          // row from getting a negative offset.
          c.offset( x, ((h - c.scroll.h)/2) max 0)
          x += c.client.w + gap
        }
      } else if( isLineWithAshi){
        children.foreach{ c =>
          c.doMeasure
          c.doLayout

          if( Some(c) == ashiTypeSelector){
            c.offset( x, y)
          } else {
            // The non-selector children are pushed down 5 pixels to line up with the taller
            // bar-type selector.
            c.offset( x, y+5)
          }

          x += c.client.w + gap
        }
      } else if( ashiTypeSelector.isDefined){

        // チェックボックス
        checkBox.doMeasure
        // The checkbox is only measured here, never laid out or offset; its width just reserves
        // space before the title.
        x += checkBox.scroll.w + gap

        // パラメーター
        paramTitle.doMeasure
        // The title is laid out with width 40, which overrides its own 80 or 120 measure. Children
        // other than the checkbox, title and selector are not positioned in this branch.
        paramTitle.doLayoutWith( 40, -1)
        paramTitle.offset( x, (h - paramTitle.client.h)/2)
        x += paramTitle.client.w + gap

        // 足種
        val ashiSel = ashiTypeSelector.get
        ashiSel.doMeasure
        ashiSel.doLayout
        ashiSel.offset( x, (h - ashiSel.client.h)/2)
      } else {
        // Here hidden children also advance x, so they still take up width.
        children.foreach{ c =>
          c.doLayout
          c.offset( x, y)
          x += c.client.w + gap
        }
      }
    }

    /**
     * Only widgets that keep their own state are updated here; painted cells read techParam
     * themselves. Unknown pair codes are skipped via cpMap.get, leaving the selector as it was.
     */
    override def resetParam( newTechParam:TechParam):Unit = {
      super.resetParam( newTechParam)

      // 有効/無効
      checkBox.isVisible = techParam.hasEnabled
      checkBox.isCheck = techParam.enabled
      // 色選択
      colorBtn.isVisible = techParam.hasLineColor
      colorBtn.background = techParam.lineColor
      // 通貨ペア選択
      cpSelector.flatMap{ cpSel =>
        techParam.cpCode.flatMap{ cpCode =>
          tool.raptor.cpMap.get( cpCode).map{ cp => cpSel.cp = cp}
        }
      }
      // 足種選択
      ashiTypeSelector.flatMap{ ashiSel =>
        techParam.ashiTypeCode.map{ code => ashiSel.ashiTypeCode = code}
      }
    }

    /**
     * The initial pair and bar type come from the constructor's _p, not from the current
     * techParam.
     */
    override def onAttached {
      super.onAttached()

      // 色選択
      if( techParam.hasLineColor){
        colorBtn.background = techParam.lineColor
      }

      // 通貨ペア選択の初期値
      _p.cpCode.foreach{ cpCode =>
        cpSelector.foreach{_.cp = tool.raptor.cpMap(cpCode)}
      }
      // 足種選択
      _p.ashiTypeCode.foreach{ ashiTypeCode =>
        ashiTypeSelector.foreach{_.ashiTypeCode = ashiTypeCode}
      }
    }
  }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // ラジオボタンだけで構成された行用
  // ---------------------------------------------------------------------------
  class RadioParamEditor(_p:TechParam, _id:Symbol) extends ParamEditor(_p, _id){

    private val gap = 12
    // ---------------------------------------------------
    // パラメータ名
    val label = Label( techParam.text, 'technical_setting_title)
    append(label)
    // ラジオグループ
    val radio = RowValue.radio(techParam.items)
    radio.setValue( Option(techParam.valueText))
    radio.onClick{ e =>
      Option(e.target.id).foreach{ a =>
        techParam.valueText = a.name
        fireChange()
        TechnicalSetting.this.repaint()
      }
    }
    append( radio)
    // ---------------------------------------------------

    onMeasure = () => {
      // The width is the label and radio widths joined by a gap, and the height is fixed at 18
      // plus padding.
      children.foreach( _.doMeasure)
      val w = children.map{_.scroll.w}.reduce{_ + _ + gap}
      ( w + padding.left_right, 18 + padding.top_bottom)
    }
    onLayout = () => {
      var x = padding.left
      val y = padding.top
      children.foreach{ c =>
        c.doLayout
        c.offset(x,y)
        x += c.client.w + gap
      }
    }

    override def resetParam( newTechParam:TechParam):Unit = {
      super.resetParam( newTechParam)
      // Only the radio selection is refreshed from the new param.
      radio.setValue( Option(techParam.valueText))
    }
  }
}
