/*
 * Swing helpers: a listener that turns frame state changes into maximize and demaximize callbacks,
 * screen-bound and look-and-feel setup, small panel builders, a grid-bag panel placing components
 * by cell, and a button painted as a blue underlined link.
 */
package util

import javax.swing._
import java.awt._
import java.awt.event._
object Swing{
  trait WindowStateAdapter extends WindowStateListener {
    def windowMaximized(e: WindowEvent) {}
    def windowDemaximized(e: WindowEvent) {}
    def windowStateChanged(e: WindowEvent) {
      val oldState = e.getOldState
      val newState = e.getNewState
      // Only transitions across the MAXIMIZED_BOTH bits fire a callback; other state changes call
      // neither.
      if ((oldState & Frame.MAXIMIZED_BOTH) == 0 && (newState & Frame.MAXIMIZED_BOTH) != 0) {
        windowMaximized(e)
      } else if ((oldState & Frame.MAXIMIZED_BOTH) != 0 && (newState & Frame.MAXIMIZED_BOTH) == 0) {
        windowDemaximized(e)
      }
    }
  }
  /**
   * Usable screen area: display bounds shrunk by the insets, so a 1920x1080 screen with a 40-pixel
   * bottom inset gives height 1040.
   */
  def getScreenMaximumBounds(c:Component):Rectangle = {
    val conf = c.getGraphicsConfiguration
    val in = c.getToolkit.getScreenInsets(conf)
    val src = conf.getBounds
    new Rectangle(src.x + in.left, src.y + in.top, src.width - (in.left + in.right), src.height - (in.top + in.bottom))
  }
  def initLookAndFeel() {
    try{
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")
    }catch{
      // A failure only prints a message, and the current look and feel stays.
      case e:Exception => System.out.println("Error L&F Setting")
    }
  }
  def action( f:()=>Unit ):ActionListener=new ActionListener(){
    def actionPerformed(e:ActionEvent){f()}
  }
  def createFlow(components:JComponent*):JPanel = {
    val c = new JPanel(new FlowLayout())
    for(v <- components) c.add(v)
    c
  }
  def makeLabelText(s:String):JPanel={
    val box = new JPanel()
    box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS))
    // Each newline-separated line becomes its own label, stacked vertically.
    val ss = s.split("\n").map(new JLabel(_))
    for (v <- ss) box.add(v)
    box
  }
  class GridBagPanel() extends JPanel {
    val grid = new GridBagLayout()
    setLayout(grid)

    /**
     * Components keep their preferred size (fill NONE) and sit at the west of their w by h cell
     * span.
     */
    def add(b:JComponent, x:Int, y:Int, w:Int, h:Int, insets:Insets) {
      val gbc = new GridBagConstraints()
      gbc.fill = GridBagConstraints.NONE
      gbc.gridx = x
      gbc.gridy = y
      gbc.gridwidth = w
      gbc.gridheight = h
      gbc.anchor = GridBagConstraints.WEST
      gbc.insets = insets
      grid.setConstraints(b, gbc)
      add(b)
    }

    def add(b:JComponent, x:Int, y:Int, w:Int, h:Int) {
      val gbc = new GridBagConstraints()
      gbc.fill = GridBagConstraints.NONE
      gbc.gridx = x
      gbc.gridy = y
      gbc.gridwidth = w
      gbc.gridheight = h
      gbc.anchor = GridBagConstraints.WEST
      grid.setConstraints(b, gbc)
      add(b)
    }
  }

  class JLinkButton(text:String) extends JButton {
    setText(text)
    setOpaque(false)
    setBorder(BorderFactory.createEmptyBorder(1,1,1,1))
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))

    @Override
    override def paintComponent(g:Graphics) {
      g.setFont(getFont)
      val fm = g.getFontMetrics
      val text = getText
      // Height minus descent equals ascent plus leading, placing the baseline so the text fits
      // from the top.
      val ty = fm.getHeight - fm.getDescent
      g.setColor(Color.BLUE)
      g.drawString(text, 0, ty)
      var ly = fm.getHeight
      g.drawLine(0, ly, getWidth, ly)
    }
  }

}
