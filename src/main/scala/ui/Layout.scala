/*
 * Gives ready-made measure and layout callbacks for a Compo: each set/create helper replaces the
 * component's onMeasure and onLayout closures, which read its children, padding and client size
 * when they are later called. Measure closures call doMeasure on children and return a preferred
 * (width, height) that includes padding. Layout closures size each child with doLayout or
 * doLayoutWith and then position it with offset. The second half builds a stateless tree of
 * LayoutParts, and mutually recursive functions walk it, switching between vertical and horizontal
 * at each nested list, to measure or place components.
 */
package ui

/**
 * 一些常用的布局实现。
 * 这些只是针对Compo提供对应的onMeasure/onLayout回调实现的createXXX系的Compo生成都只是一种快捷方式，
 * 在这里实现的setXXXLayoutTo对不满足要求的布局进行自己实现即可，框架本身并不要求使用
 */
object Layout{
    type Measure = ()=>(Int,Int)
    type Layout = ()=>Unit

  /**
   * 控制指定Compo的宽高matrics
   */
  def fixMeasure(c:Compo, w:Int, h:Int):Unit = {
    if(w>=0 && h>=0){
      c.onMeasure = ()=>(w,h)
    }else{
      val old = c.onMeasure

      c.onMeasure = (()=>{
        val (ow,oh) = old() 
        ((if(w<0) ow else w), (if(h<0) oh else h))
      }):Measure
    }
  }
  /**
   * 创建一个边界Layout
   */
  def createBorderLayout(gap:Int):Compo = setBorderLayout(new Compo{}, gap)
  /**
   * 与顶部、底部、剩余中间的Layout，中间部分无layoutAttr使用正常layout即可
   */
  def setBorderLayout(c:Compo, gap:Int):Compo = {
    // Only the first child tagged "top", the first tagged "bottom" and the first with a null
    // layoutAttr take part. The width is the widest of the three plus horizontal padding, and the
    // height is the sum of the three plus vertical padding.
    c.onMeasure = (()=>{
      val top = c.children.find(_.layoutAttr == "top")
      val bottom = c.children.find(_.layoutAttr == "bottom")
      val center = c.children.find(_.layoutAttr == null)
      top.foreach(_.doMeasure())
      bottom.foreach(_.doMeasure())
      center.foreach(_.doMeasure())
      // As in the layout, the gap is only added beside top or bottom when that side exists.
      val top_wh = top.map(a=>(a.scroll.w, a.scroll.h + gap)).getOrElse((0,0))
      val bottom_wh = bottom.map(a=>(a.scroll.w, a.scroll.h + gap)).getOrElse((0,0))
      val center_wh = center.map(a=>(a.scroll.w, a.scroll.h)).getOrElse((0,0))
      (Seq(top_wh._1, center_wh._1, bottom_wh._1).max + c.padding.left_right, top_wh._2 + center_wh._2 + bottom_wh._2 + c.padding.top_bottom)
    }):Measure
    // Top and bottom are sized first so the center can take whatever height is left. Example:
    // content height 200 with no padding, top 30, bottom 20 and gap 5 gives the center
    // 200-35-25=140. The parts are then placed at y=0, 35 and 180.
    c.onLayout = (()=>{
      val w = math.max(c.client.w - c.padding.left_right, 0)
      val h = math.max(c.client.h - c.padding.top_bottom, 0)
      val top = c.children.find(_.layoutAttr == "top")
      val bottom = c.children.find(_.layoutAttr == "bottom")
      val center = c.children.find(_.layoutAttr == null)
      top.foreach(_.doMeasure())
      bottom.foreach(_.doMeasure())
      top.foreach(_.doLayoutWith(w,-1))
      bottom.foreach(_.doLayoutWith(w,-1))
      // The remaining height is floored at 0 when top, bottom and gaps exceed the content height.
      center.foreach(a=>{
        val hh = top.map(_.client.h + gap).getOrElse(0)
        val bb = bottom.map(_.client.h + gap).getOrElse(0)
        a.doLayoutWith(w, math.max(h - (hh+bb), 0))
      })

      val x = c.padding.left
      var y = c.padding.top
      top.foreach(a=>{
        a.offset(x,y)
        y += a.client.h + gap
      })
      center.foreach(a=>{
        a.offset(x,y)
        y += a.client.h + gap
      })
      // With no center, the bottom sits directly one gap below the top.
      bottom.foreach(a=>{
        a.offset(x,y)
        y += a.client.h
      })
    }):Layout
    c
  }
  /**
   * 创建一个横排Compo
   */
    def createHorizontal(gap:Int):Compo = setHorizontalLayoutTo(new Compo{}, gap)
  /**
   * 创建一个竖排Compo
   */
    def createVertical(gap:Int):Compo = setVerticalLayoutTo(new Compo{}, gap)

  /**
   * 把指定Compo设定为横排
   */
    def setHorizontalLayoutTo(c:Compo, gap:Int):Compo = {
    c.onMeasure = (()=>{
      // Hidden children are neither measured nor counted.
      for(ch <- c.children if ch.isVisible){
        ch.doMeasure()
      }
      val cs = c.children.withFilter(_.isVisible).toArray
      if(cs.size > 0){
        // Folding with _ + _ + gap adds one gap between each pair. For widths 10, 20 and 30 with
        // gap 4 this gives 68.
        val w = cs.map(_.scroll.w).reduce(_ + _ + gap)
        val h = cs.map(_.scroll.h).max
        (w + c.padding.left_right, h + c.padding.top_bottom)        
      }else{
        (c.padding.left_right, c.padding.top_bottom)        
      }
    }):Measure
    c.onLayout = (()=>{
      var x = c.padding.left
      val y = c.padding.top
      val w = c.client.w - c.padding.left_right
      val h = c.client.h - c.padding.top_bottom
      for(ch <- c.children if ch.isVisible){
        ch.doLayout()
      }
      for(ch <- c.children if ch.isVisible){
        // Each child is centred vertically in the content height. With h=40 and a child 20 high,
        // it is placed 10 below the top padding.
        val _y = y + (h - ch.client.h)/2
        ch.offset(x, _y)
        x += ch.client.w
        x += gap
      }
    }):Layout
    c
  }

  /**
   * 把指定Compo设定为竖排
   */
    def setVerticalLayoutTo(c:Compo, gap:Int):Compo = {
    c.onMeasure = (()=>{
      var w = 0
      var h = 0
      var n = 0
      for(ch <- c.children if ch.isVisible){
        ch.doMeasure()
        n += 1
        w = math.max(w, ch.scroll.w)
        h += ch.scroll.h
      }
      // Gaps go only between visible children, so there are n-1 of them. Heights 10, 20 and 30
      // with gap 4 give 68.
      if(n > 1){
        h += (n-1) * gap
      }
      ((w + c.padding.left_right),(h + c.padding.top_bottom))
    }):Measure
    c.onLayout = (()=>{
      val x = c.padding.left
      var y = c.padding.top
      val w = c.client.w - c.padding.left_right
      val h = c.client.h - c.padding.top_bottom
      // Every visible child gets the full content width, and its own width then decides the
      // horizontal centring below.
      for(ch <- c.children if ch.isVisible){
        ch.doLayoutWith(w, -1)
      }
      for(ch <- c.children if ch.isVisible){
        val _x = x + (w - ch.client.w)/2
        ch.offset(_x, y)
        y += ch.client.h
        y += gap
      }
    }):Layout
    c
  }

  /**
   * 根据Children内容计算其Compo的子元素最大的w,h
   */
  def calcMaxWidthHeightByContents(c:Compo):(Int,Int) = {
    // Measures every child, visible or not, and returns the largest width and largest height found
    // independently, so they may come from different children.
    var w, h = 0
    for(ch <- c.children){
      ch.doMeasure
      w = math.max(w,ch.scroll.w)
      h = math.max(h,ch.scroll.h)
    }
    (w,h)
  }

  /**
   * 根据Parent宽高，计算其Compo的子元素最大的w,h
   */
  def calcMaxWidthHeightByParent(c:Compo, gap:Int, columnNum:Int, rowNum:Int):(Int,Int) = {
    // Splits the content area into equal cells after removing the gaps between them. A content
    // width of 100 with 3 columns and gap 5 gives (100-10)/3=30. columnNum and rowNum must be
    // non-zero, or the integer division throws.
    val w = c.client.w - c.padding.left_right
    val h = c.client.h - c.padding.top_bottom
    val each_w = (w - (columnNum - 1) * gap) / columnNum
    val each_h = (h - (rowNum - 1) * gap) / rowNum
    (each_w, each_h)
  }

  /**
   * The size is fixed by the arguments alone. Children are placed in row-major order, and each one
   * is laid out to exactly itemWidth by itemHeight.
   */
  def createGrid2(itemWidth:Int, itemHeight:Int, columnNum:Int, rowNum:Int, hGap:Int = 0, vGap:Int = 0):Compo = 
    new Compo{
      onMeasure = (()=>{
        val w = itemWidth * columnNum + hGap * (columnNum-1)
        val h = itemHeight * rowNum + vGap * (rowNum-1)
        (w,h)
      }):Measure
      onLayout = (()=>{
          var x = this.padding.left
          var y = this.padding.top
          //怎么能把item 自身的Margin加上
          var cur_columnNum = 0
          for(ch <- children){
            ch.doMeasure
            ch.doLayoutWith(itemWidth, itemHeight)
            ch.offset(x,y)
            cur_columnNum += 1
            x += itemWidth
            x += hGap
            // After columnNum items, x returns to the left padding and y moves down one item
            // height plus vGap.
            if(cur_columnNum >= columnNum){
              cur_columnNum = 0
              x = this.padding.left
              y += itemHeight
              y += vGap
            }
          }
      }):Layout
    }

  /**
   * 创建一个网格布局，requires 给出 网格的宽高，网络的列数，网络的行数，边缘与格子的间隙
   */
  def createGrid(width:Int, height:Int, columnNum:Int, rowNum:Int, gap:Int = 0):Compo = setGridLayoutTo(new Compo{
    client.w = width
    client.h = height
  }, gap, columnNum, rowNum)

  /**
   * 设置网格布局给到现有Compo，requires 给出 网格的宽高，网络的列数，网络的行数，边缘与格子的间隙，虽然这里可以用Parent的宽高与gap num实现，但站在兼容的角度这里继续要求这几个数字
   */
  def setGridLayoutTo(c:Compo, gap:Int, columnNum:Int, rowNum:Int):Compo = {
    // The measured size is whatever client size the component already has, so it must be set
    // beforehand, as createGrid does.
    c.onMeasure = ()=>(c.client.w,c.client.h)
    c.onLayout = (()=>{
      var x = c.padding.left
      var y = c.padding.top

      val max_wh = calcMaxWidthHeightByParent(c, gap, columnNum, rowNum)
      val max_wh_byContent = calcMaxWidthHeightByContents(c)
      //取Max 是确保大内容不会被压缩，负面效果可能导致超出边界
      val apply_w = math.max(max_wh._1, max_wh_byContent._1)
      val apply_h = math.max(max_wh._2, max_wh_byContent._2)

      var cur_width = 0
      for(ch <- c.children){
        //按最大宽度给值，如果Children有必要（比如滚动视图）可以忽略这个值
        ch.doMeasure
        ch.doLayoutWith(apply_w,apply_h)
        ch.offset(x,y)
        cur_width += 1
        x += apply_w
        x += gap
        if(cur_width >= columnNum){
          x = c.padding.left
          y += apply_h
          y += gap
          cur_width = 0
        }
      }
    }):Layout
    c
  }
    /**
     * 带间隙的自动等分子元素计算，主要用于那种要均分控件但又要控制间隙的情况。
     * @param	all	总共宽
     * @param	cnt	切分个数
     * @param	gap	间隙
     * @return 	自动切分出来的每个位置信息(x,w)，如果正好除不尽时会在前面的切分中多给出1px宽
     */
    def divider(all:Int, cnt:Int, gap:Int):Iterator[(Int,Int)] = {
      var x = 0
      var zan = cnt
      // The gaps are taken out first and the remainder is split. Example: all=101, cnt=3, gap=5
      // gives w=91, n=30 and mod=1, yielding (0,31), (36,30) and (71,30).
      val w = all - (cnt - 1) * gap
      val n = w / cnt
      var mod = w % cnt
      new Iterator[(Int,Int)]{
        // Yields exactly cnt pairs, and nothing when cnt is 0 or negative.
        def hasNext = (zan > 0)
        def next = {
          val _x = x
          val _n = if(mod > 0){
            mod -= 1
            n + 1
          }else{
            n
          }
          zan -= 1
          x += _n 
          x += gap
          (_x ,_n)
        }
      }
    }

  //-------------------------------------------------------
  //新型的Layout功能，基于纯函数的无状态Layout定义描述

  class LayoutParts
  /**
   * A nested list switches direction: inside a vertical pass it is laid out horizontally, and the
   * reverse.
   */
  class LayoutPartsList(val gap:Int, val list:Seq[LayoutParts]) extends LayoutParts
  class Space(val gap:Int) extends LayoutParts
  /**
   * dx and dy shift the component from its computed position. A w or h of -1 means the measure
   * functions use the component's own scroll size.
   */
  class LayoutInfo(val compo:Compo, val dx:Int, val dy:Int, val w:Int, val h:Int) extends LayoutParts

  /**
   * 使用内置的间隙
   */
  def pGap(gap:Int) = new Space(gap)
  /**
   * 使用Compo当做一个块儿来表现
   */
  def pCompo(c:Compo, dx:Int = 0, dy:Int = 0, w:Int=(-1), h:Int=(-1)) = new LayoutInfo(c, dx, dy, w, h)
  def pList(gap:Int, list:LayoutParts*) = new LayoutPartsList(gap, list.toSeq)

  /**
   * 对传入Compo的位置信息进行竖排版处理
   */
  def layoutVertical(offsetX:Int=0, offsetY:Int=0, parts:LayoutPartsList):(Int,Int) = {
    var x = offsetX
    var y = offsetY
    // The pending gap starts at 0 so the first part has no leading gap. After any handled part it
    // becomes parts.gap, so gaps fall only between parts. Example: gap 4 and heights 10 and 20
    // from y=0 place them at 0 and 14 and return y=34.
    var gap = 0
    for(part <- parts.list){
      part match {
        case space:Space => 
          y += gap
          y += space.gap
          gap = parts.gap
        // Null or hidden components are skipped entirely and leave the pending gap unchanged.
        case e:LayoutInfo if e.compo != null && e.compo.isVisible => 
          y += gap
          e.compo.doLayoutWith(e.w, e.h)
          e.compo.offset.x = offsetX + e.dx
          e.compo.offset.y = y + e.dy
          y += e.compo.client.h
          x = math.max(x, e.compo.offset.x + e.compo.client.w)
          gap = parts.gap
        case list:LayoutPartsList => 
          y += gap
          // The nested horizontal row starts at offsetX and the current y, and its bottom becomes
          // the new y.
          val (_x,_y) = layoutHorizon(offsetX, y, list)
          y += (_y - y)
          x = math.max(x,_x)
          gap = parts.gap
        case _ =>
      }
    }
    (x,y)
  }

  /**
   * 对传入Compo的位置信息进行横排版处理
   */
  def layoutHorizon(offsetX:Int=0, offsetY:Int=0, parts:LayoutPartsList):(Int,Int) = {
    var x = offsetX
    var y = offsetY
    var gap = 0
    for(part <- parts.list){
      part match {
        case space:Space => 
          x += gap
          x += space.gap
          gap = parts.gap
        case e:LayoutInfo if e.compo != null && e.compo.isVisible => 
          x += gap
          e.compo.doLayoutWith(e.w, e.h)
          e.compo.offset.y = offsetY + e.dy
          e.compo.offset.x = x + e.dx
          x += e.compo.client.w
          y = math.max(y, e.compo.offset.y + e.compo.client.h)
          gap = parts.gap
        case list:LayoutPartsList =>
          x += gap
          // The nested column starts at the current x and at offsetY, so every column in the row
          // is top-aligned.
          val (_x,_y) = layoutVertical(x, offsetY, list)
          x += (_x - x)
          y = math.max(y, _y)
          gap = parts.gap
        case _ =>
      }
    }
    (x,y)
  }

  /**
   * 基于传入Compo列表的竖排计算，返回计算好后的预期宽高值
   */
  def measureVertical(offsetX:Int=0, offsetY:Int=0, parts:LayoutPartsList):(Int,Int) = {
    var x = offsetX
    var y = offsetY
    var gap = 0
    for(part <- parts.list){
      part match {
        case space:Space => 
          y += gap
          y += space.gap
          gap = parts.gap
        case e:LayoutInfo if e.compo != null && e.compo.isVisible => 
          y += gap
          // Mirrors layoutVertical without moving anything. An explicit non-negative w or h
          // replaces the measured scroll size.
          e.compo.doMeasure
          val _x = offsetX + e.dx
          val _w = if(e.w>=0) e.w else e.compo.scroll.w
          val _h = if(e.h>=0) e.h else e.compo.scroll.h
          y += _h
          x = math.max(x, _x + _w)
          gap = parts.gap
        case list:LayoutPartsList => 
          y += gap
          val (_x,_y) = measureHorizon(offsetX, y, list)
          y += (_y - y)
          x = math.max(x,_x)
          gap = parts.gap
        case _ =>
      }
    }
    (x,y)
  }


  /**
   * 基于传入列表的横排计算，返回计算好后的预期宽高值
   */
  def measureHorizon(offsetX:Int=0, offsetY:Int=0, parts:LayoutPartsList):(Int,Int) = {
    var x = offsetX
    var y = offsetY
    var gap = 0
    for(part <- parts.list){
      part match {
        case space:Space => 
          x += gap
          x += space.gap
          gap = parts.gap
        case e:LayoutInfo if e.compo != null && e.compo.isVisible => 
          x += gap
          e.compo.doMeasure
          val _y = offsetY + e.dy
          // Uses the same substitution as measureVertical, so measured extents match what the
          // layout pass will pass to doLayoutWith.
          val _w = if(e.w>=0) e.w else e.compo.scroll.w
          val _h = if(e.h>=0) e.h else e.compo.scroll.h
          x += _w
          y = math.max(y, _y + _h)
          gap = parts.gap
        case list:LayoutPartsList =>
          x += gap
          val (_x,_y) = measureVertical(x, offsetY, list)
          x += (_x - x)
          y = math.max(y,_y)
          gap = parts.gap
        case _ =>
      }
    }
    (x,y)
  }

  /**
   * Row可以自动使用自身children内是实现了CenterOffsetValue的内容value来自动对齐Y
   */
  trait CenterOffsetValue extends Compo {
    def getCenterOffsetY:Int
  }

  /**
   * 一行标题+控件的简单容器结构
   */
    class Row(_id:String, val title:String, val value:Compo, val titleHalign:Int = Style.RIGHT) extends Compo{
    var idStr = _id
    id = Symbol(_id)
        var gap = 12
    val label = Label(title, 'label, titleHalign)
    append(label)
    append(value)
    /**
     * When set, this replaces the label's measured width on every measure, which lets a RowList
     * align the titles.
     */
    private var _titleWidth:Option[Int] = None
    onMeasure = (()=>{
      for(ch <- children){
        ch.doMeasure
      }
      //标题定长处理
      _titleWidth match{ case Some(a) => label.scroll.w = a case None=>}
      // Places the two widths side by side with one gap between them.
      val w = children.map(_.scroll.w).reduce(_ + _ + gap)
      val h = children.map(_.scroll.h).max
      (w + padding.left_right, h + padding.top_bottom)
    }):Measure
    onLayout = (()=>{
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      var tw = label.scroll.w
      //尝试多种途径保障右侧空间
      val vw = w - tw - gap
      if(vw < 10){
        tw = w - vw - gap
      }
      value.doLayoutWith(math.min(vw,value.scroll.w),h)
      value.offset(x+tw+gap,y)
      label.doLayoutWith(tw, -1)
      //子控件居中计算y偏移，未来可能有其他的定位需求，再具体定义
      val centerOffsetY = value match{
        case e:CenterOffsetValue => e.getCenterOffsetY
        case other => value.client.h / 2
      }
      // Centers the label on the value's center line. With the default, a value 30 high and a
      // label 16 high give ly = y+15-8 = y+7.
      val vy = centerOffsetY
      val ly = y + vy - label.client.h/2
      label.offset(x,ly)
    }):Layout

    /**
     * 渲染辅助：主动控制行内title宽度
     */
    def titleWidth = _titleWidth match{ case Some(a) => a case None => label.scroll.w }
    /**
     * Option(w) always produces Some, so after this call titleWidth returns w.
     */
    def setTitleWidth(w:Int) = _titleWidth = Option(w)
  }

  /**
   * 一个纵向组合Row结构的容器的Layout基本实现，需要主动触发doMeasure()/doLayout()，会自动对其现有的Row成员进行Label宽度对齐设定
   */
  trait RowList extends Compo{
    var gap = 12
    var titleWidth = 100
    onMeasure = (()=>{
      for(ch <- children){
        ch.doMeasure
      }
      val rowList = children.collect{case r:Row => r}.toList
      //标题定长处理
      if(!rowList.isEmpty){
        val maxTW = math.max(rowList.map(_.titleWidth).max, titleWidth)
        rowList.foreach{r =>
          r.setTitleWidth(maxTW)
          r.doMeasure
        }
      }
      val w = children.map(_.scroll.w).max
      val h = children.map(_.scroll.h).reduce(_ + _ + gap)
      (w + padding.left_right, h + padding.top_bottom)
    }):Measure
    onLayout = (()=>{
      val x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      //top first
      for(c <- children.collect{case r:Row => r}){
        c.doLayoutWith(w,-1)
        c.offset(x,y)
        y += c.scroll.h + gap
      }
      //bottom last
      for(c <- children.filter(_.layoutAttr == "bottom")){
        c.doLayoutWith(w,-1)
        c.offset(x,y)
        y += c.scroll.h + gap
      }
    }):Layout
    /**
     * A non-empty title gets a full-width colon appended, while an empty title is left as it is.
     */
    def addRow(rowId:String, title:String, value:Compo):Compo = title.length match {
      case 0 => append(new Row(rowId, title, value))
      case _ => append(new Row(rowId, title + "：", value))
    }    
  }

}
