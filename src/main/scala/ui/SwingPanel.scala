/*
 * Hosts a tree of Compo objects in a Swing panel and converts between device pixels and the tree's
 * unscaled units by the scale factor. Layout, painting, mouse and drop coordinates are all divided
 * or multiplied by scale before reaching rootCompo. A press remembers the Compo that consumed it,
 * so later drags and the release go to that Compo, while plain moves track a rollover Compo and
 * notify moveWatcher. Key events go to the newest FocusRoot and to every DirectKeyWatcher. Drag
 * and drop use one TransferHandler that mixes both handler traits, with SwingDnDHelper holding the
 * sender and the hovered receiver.
 */
package ui

import java.awt._
import java.awt.image.BufferedImage
import scala.collection.mutable.LinkedHashSet
import scala.collection.mutable.HashSet
import java.awt.geom.AffineTransform
import java.awt.datatransfer._
import javax.swing.{JPanel,TransferHandler,JComponent}

class SwingPanel( var rootCompo:Compo ) extends JPanel with java.awt.event.MouseListener with java.awt.event.MouseMotionListener with java.awt.event.KeyListener
{
    private var _scale = 1.0
    def scale = _scale
    def scale_=( s:Double ){ _scale = s } // the stroke stays 1 unit wide: paintComponent scales it with the rest
    var stroke:Stroke = new BasicStroke(_scale.toFloat)

    /**
     * Truncates toward zero; 160x66 at scale 1.5 gives 240x99.
     */
    def scaled( size:Size ) = Size( (size.w*scale).toInt, (size.h*scale).toInt )

    // The root has no parent Compo.
    rootCompo . parent = null

    /**
     * Detaches the tree and drops every reference the panel keeps into it. Afterwards rootCompo is
     * null, so layout, paint and mouse handlers must not run on this panel again.
     */
    def dispose(){
        if( rootCompo != null ){ rootCompo.detached(); rootCompo = null }
        lastPressCompo = null
        rolloverCompo  = null
        focusRootStack.clear()
        moveWatcher.clear()
        directKeyWatchers.clear()
    }

    /**
     * Takes a region in unscaled units. The origin truncates while width and height round, so x=3,
     * w=5 at scale 1.5 gives x=4, w=8.
     */
    def doRepaint( x:Int, y:Int, w:Int, h:Int ){
        val _x = (x*scale).toInt
        val _y = (y*scale).toInt
        val _w = (w*scale+0.5).toInt
        val _h = (h*scale+0.5).toInt
        this.repaint( _x, _y, _w, _h )
    }
    /**
     * Lays out the tree in unscaled units, so an 800x600 panel at scale 2 gives the root 400x300.
     * Measuring comes before layout, and the root is pinned at the origin before client positions
     * are recalculated.
     */
    override def doLayout(){
        val sw = getWidth()/scale
        val sh = getHeight()/scale
        rootCompo.doMeasure()
        rootCompo.doLayoutWith( sw.toInt, sh.toInt )
        rootCompo.offset.set(0,0)
        rootCompo.recalcClientPosition()
    }

    /**
     * An insertion-ordered set used as a stack: its last element is the active FocusRoot that
     * receives key presses and focus calls.
     */
    val focusRootStack = LinkedHashSet.empty[FocusRoot]
    // Without this, Swing would use Tab and Shift+Tab for focus traversal and keyPressed would
    // never see them.
    setFocusTraversalKeysEnabled(false)
    addMouseListener( this )
    addMouseMotionListener( this )
    addKeyListener( this )
    addFocusListener( new java.awt.event.FocusListener(){
        override def focusGained( e:java.awt.event.FocusEvent ) {}
        override def focusLost  (e:java.awt.event.FocusEvent)
        {
        }
    } )
    addMouseWheelListener( new java.awt.event.MouseWheelListener(){
        override def mouseWheelMoved(e:java.awt.event.MouseWheelEvent)
        {
            import java.awt.event.{MouseWheelEvent=>MWE}
            // Only unit scrolling is forwarded, converted by scale. Block scrolling is ignored.
            e.getScrollType() match {
            case MWE.WHEEL_UNIT_SCROLL =>
                val me = new _root_.ui.MouseEvent( e, scale )
                rootCompo.processWheelEvent( me )
            case _ =>
            }
        }
    } )

    var customTooltiper:Option[CustomTooltiper] = None
    /**
     * With a CustomTooltiper set, the tooltip's size and painting are delegated to it. Otherwise
     * the standard Swing tooltip is used.
     */
    override def createToolTip() : javax.swing.JToolTip = {
        customTooltiper match {
            case Some(a) => new CustomToolTip( a )
            case None    => super.createToolTip()
        }
    }

    /**
     * Paints on a copy of the Graphics so the scale transform and the stroke never reach the
     * caller. The clip is read after the transform, so the Rect given to doPaint is in unscaled
     * units.
     */
    override def paintComponent( g:Graphics ){
        super.paintComponent(g)
        val g2 = g.create().asInstanceOf[Graphics2D]
        val af = new AffineTransform()
        af.setToScale( scale, scale )
        g2.transform( af )
        val oldStroke = g2.getStroke()
        g2.setStroke(stroke)
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        rootCompo.doPaint( new UI.Graph(g2,this), Rect(g2.getClipBounds()) )
        g2.dispose()
    }
    val directKeyWatchers = HashSet.empty[DirectKeyWatcher]
    /**
     * The active FocusRoot sees the key first, then every direct watcher, even when no FocusRoot
     * exists.
     */
    override def keyPressed( e:java.awt.event.KeyEvent )
    {
        focusRootStack.lastOption match {
          case Some(a)=> a.onKeyPressed( e )
          case None=>
        }
        directKeyWatchers.foreach { _.onKeyPressed( e ) }
    }
    /**
     * Releases skip the FocusRoot and reach only the direct watchers.
     */
    override def keyReleased(e:java.awt.event.KeyEvent)
    {
        directKeyWatchers.foreach { _.onKeyReleased( e ) }
    }
    override def keyTyped(e:java.awt.event.KeyEvent)
    {
    }
    def onFocusGained(){
        focusRootStack.lastOption match {
          case Some(a)=> a.onFocusGained()
          case None=>
        }
    }
    def onFocusLost(){
        focusRootStack.lastOption match {
          case Some(a)=> a.onFocusLost()
          case None=>
        }
    }
    def currentFocusRootOpt = focusRootStack.lastOption
    /**
     * The Compo that consumed the last press. It alone gets drag and release events until the next
     * press replaces it.
     */
    private var lastPressCompo:Compo = _
    private var rolloverCompo:Compo = _
    /**
     * Watchers are told whenever the rollover Compo changes and when the pointer leaves the panel.
     */
    val moveWatcher = HashSet.empty[Area51]
    /**
     * onChange(old, new) runs only when a different instance is under the pointer, compared by
     * reference. Moving onto empty space clears rolloverCompo without calling onChange, so no exit
     * is sent there.
     */
    private def updateRolloverCompo( e:java.awt.event.MouseEvent, onChange:(Compo,Compo)=>Unit ){
        val oldCompo = rolloverCompo
        scaledGetCompoAt( e.getX, e.getY ) match {
          case Some(newCompo) if( oldCompo ne newCompo ) =>
            rolloverCompo = newCompo
            onChange( oldCompo, newCompo )
          case None if( oldCompo != null ) =>
                        rolloverCompo = null
          case _=>
        }
    }
    override def mouseClicked (e:java.awt.event.MouseEvent)
    {
    }
    override def mouseEntered (e:java.awt.event.MouseEvent)
    {
    }
    override def mousePressed (e:java.awt.event.MouseEvent)
    {
        // The press travels down from the root. If a Compo consumes it, me.target is kept;
        // otherwise null is stored, and later drags and the release are ignored.
        val me = new _root_.ui.MouseEvent( e, scale )
        rootCompo.processMouseEvent( me )
        lastPressCompo = if( me.isConsume ){ me.target } else { null }
    }
    override def mouseReleased(e:java.awt.event.MouseEvent)
    {
        // lastPressCompo is not cleared here; it keeps its value until the next press.
        if( lastPressCompo != null ){
            lastPressCompo.onMouseRelease( new MouseEvent(e,scale) )
        }
    }
    /**
     * (300,150) at scale 1.5 becomes (200,100) before the hit test.
     */
    def scaledGetCompoAt( x:Int, y:Int ) : Option[Compo] = {
        val (px, py) = (x/scale, y/scale)
        rootCompo.getCompoAt( px.toInt, py.toInt )
    }
    /**
     * Leaving the panel exits the rollover Compo and tells every watcher, passing null as the new
     * Compo.
     */
    override def mouseExited(e:java.awt.event.MouseEvent)
    {
        if( rolloverCompo != null ){
            rolloverCompo.onMouseExited( new MouseEvent(e,scale) )
        }
        rolloverCompo = null
        val event = new MouseEvent(e,scale)
        moveWatcher.foreach{ _.onAreaChanged( event, rolloverCompo ) }
    }
    /**
     * Enter, exit and watcher calls happen only when the rollover Compo changes. The current
     * rollover Compo then gets onMouseMoved on every move.
     */
    override def mouseMoved  (e:java.awt.event.MouseEvent)
    {
        val event = new MouseEvent(e,scale)
        updateRolloverCompo( e, (oldCompo,newCompo)=>{
            if( oldCompo != null ) oldCompo.onMouseExited( event )
            if( newCompo != null ) newCompo.onMouseEntered( event )
            // rolloverCompo already holds newCompo here, because updateRolloverCompo assigns it
            // before the callback runs.
            moveWatcher.foreach{ _.onAreaChanged( event, rolloverCompo ) }
        } )
        if( rolloverCompo != null ){
            rolloverCompo.onMouseMoved( event )
        }
    }
    /**
     * Enter and exit are sent only to the pressed Compo as the pointer crosses its bounds. It
     * receives every drag event, even outside itself.
     */
    override def mouseDragged(e:java.awt.event.MouseEvent)
    {
        if( lastPressCompo != null ){
            updateRolloverCompo( e, (oldCompo,newCompo)=>{
                if( oldCompo eq lastPressCompo ) oldCompo.onMouseExited( new MouseEvent(e,scale) )
                if( newCompo eq lastPressCompo ) newCompo.onMouseEntered( new MouseEvent(e,scale) )
            } )
            lastPressCompo.onMouseDragged( new MouseEvent(e,scale) )
        }
    }

    def startDrag( c:DragSender, e:java.awt.event.MouseEvent ){
        // This cast holds because the constructor installs a handler that mixes in
        // DragSendHandler.
        val handler = this.getTransferHandler().asInstanceOf[DragSendHandler]
        handler.dragSender = c
        handler.dragImage = createDragImage()
        handler.asInstanceOf[TransferHandler].exportAsDrag( this, e, TransferHandler.COPY )

        // Drop receivers read the sender from here, and the polling timer starts so a receiver the
        // pointer has left gets its exit call.
        SwingDnDHelper.lastSender = c
        SwingDnDHelper.startCheck()
    }
    /**
     * A half-transparent black box with a one-pixel green border, 160x66 units scaled to pixels.
     */
    private def createDragImage() : BufferedImage = {
        val size = scaled(Size(160,66) )
        val img = new BufferedImage( size.w, size.h, BufferedImage.TYPE_INT_ARGB )
        val g2 = img.createGraphics()
        g2.setColor( new Color(0,0,0,128) )
        g2.fillRect( 0, 0, img.getWidth(), img.getHeight() )
        g2.setColor( Color.green )
        g2.drawRect( 0, 0, img.getWidth()-1, img.getHeight()-1 )
        g2.dispose()
        img
    }

    /**
     * Drag-source half of the handler; startDrag must set dragSender before the export begins.
     */
    trait DragSendHandler extends TransferHandler
    {
        var dragSender:DragSender = _
        var dragImage :BufferedImage = null

        /**
         * The sender itself is handed over as the Transferable.
         */
        override def createTransferable( c:JComponent ) : Transferable = {
            dragSender
        }
        /**
         * The image is drawn offset (-10,0) from the pointer. Both copy and move are offered.
         */
        override def getSourceActions( c:JComponent ) : Int = {
            if( dragImage != null ){
                setDragImage( dragImage )
                setDragImageOffset( new java.awt.Point(-10,0) )
            }
            return TransferHandler.COPY_OR_MOVE
        }
        /**
         * Runs when the drag ends: the sender learns the action, its press flag is reset, the
         * reference is dropped and polling stops.
         */
        override def exportDone( src:JComponent, data:Transferable, action:Int ){
            dragSender.exportDone( data, action )
            dragSender.isPress = false
            dragSender = null

            SwingDnDHelper.stopCheck()
        }
    }

    trait DropReceiverHandler extends TransferHandler
    {
        /**
         * Swing calls this repeatedly during a drag, so it also drives the start, moved and exited
         * callbacks. Switching receivers exits the old one before starting the new one. The result
         * is whatever importLocationMoved reports, and non-drop transfers such as paste are
         * refused.
         */
        override def canImport(support:TransferHandler.TransferSupport) : Boolean = {
            if( support.isDrop() ){
                support.setShowDropLocation( true )

                val p = support.getDropLocation().getDropPoint()
                val (spx,spy) = ( (p.x/scale).toInt, (p.y/scale).toInt )
                val importLocationMoved = rootCompo.getDropReceiverAt( spx, spy, support ) match {
                case Some(nc) =>
                    // A drop at (200,100) over a receiver whose client origin is (50,40) gives
                    // (150,60).
                    val (snx,sny) = (spx - nc.client.x, spy - nc.client.y)
                    val lp = new java.awt.Point(snx,sny)
                    if( nc ne SwingDnDHelper.lastImportCompo ){
                        if( SwingDnDHelper.lastImportCompo != null ){ SwingDnDHelper.lastImportCompo.importLocationExited() }
                        nc.importLocationStart( SwingDnDHelper.lastSender, lp )
                    }
                    SwingDnDHelper.lastImportCompo = nc
                    nc.importLocationMoved( SwingDnDHelper.lastSender, lp )
                case _ =>
                    if( SwingDnDHelper.lastImportCompo != null ){ SwingDnDHelper.lastImportCompo.importLocationExited() }
                    SwingDnDHelper.lastImportCompo = null
                    false
                }
                if( importLocationMoved ){
                    true
                }
                else {
                    false
                }
            }
            else {
                false
            }
        }

        /**
         * canImport runs again first, so importLocationMoved fires once more before the drop. The
         * first of the receiver's dropFlavors that the transfer supports is used. Flavor or IO
         * failures while reading the data refuse the drop.
         */
        override def importData(support:TransferHandler.TransferSupport) : Boolean = {
            if( canImport(support)==false ){
                return false
            }
            else {
                val p = support.getDropLocation().getDropPoint()
                rootCompo.getDropReceiverAt( (p.x/scale).toInt, (p.y/scale).toInt, support ) match {
                case Some(a) =>
                        try {
                            a.dropFlavors.find { support.isDataFlavorSupported(_) } match {
                            case Some(b) =>
                                val obj = support.getTransferable().getTransferData(b)
                                a.importData( b, obj, new java.awt.Point((p.x/scale).toInt-a.client.x,(p.y/scale).toInt-a.client.y) )
                                // Hover state is exited and cleared only after a successful
                                // import.
                                if( SwingDnDHelper.lastImportCompo != null ){ SwingDnDHelper.lastImportCompo.importLocationExited() }
                                SwingDnDHelper.lastImportCompo = null
                                true
                            case None =>
                                false
                            }
                        }
                        catch {
                        case _:java.awt.datatransfer.UnsupportedFlavorException =>
                                false
                        case _:java.io.IOException =>
                                false
                        }
                case None => false
                }
            }
        }
    }

    // A single handler serves both roles.
    setTransferHandler( new TransferHandler with DropReceiverHandler with DragSendHandler )
}
