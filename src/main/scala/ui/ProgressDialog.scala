/*
 * Builds a fixed-size dialog with a text label above a Swing progress bar, then lets callers
 * update both and dispose of the dialog. showWindow must run before progress or hideWindow,
 * because it creates the components they use. doOnUI and runOnUI hand work to the Swing event
 * thread, the first waiting for it to finish and the second not.
 */
package ui

import java.awt.{BorderLayout, Component}
import javax.imageio.ImageIO
import javax.swing._
import javax.swing.border.EmptyBorder

import app.DPIManager
import util.Config

class ProgressDialog {

  var progressbar : JProgressBar = _
  var dlg : JDialog = _
  var progressLabel : JLabel = _
  def showWindow(title:String,parent:JFrame): Unit = {

    progressLabel = new JLabel("")
    progressLabel.setAlignmentX(Component.LEFT_ALIGNMENT)
    progressbar = new JProgressBar()
    progressbar.setAlignmentX(Component.LEFT_ALIGNMENT)

    val box = Box.createVerticalBox()
    box.add(Box.createVerticalGlue())
    box.add(progressLabel)
    box.add(Box.createVerticalStrut(10))
    box.add(progressbar)
    box.add(Box.createVerticalGlue())
    box.setBorder(new EmptyBorder(40,0,40,0))

    val panel = new JPanel(new BorderLayout(5,5))
    panel.add(box, BorderLayout.CENTER)
    panel.setBorder(new EmptyBorder(10,10,10,10))

    // The icon is loaded only when the config key yields a value; otherwise the dialog keeps the
    // default icon.
    val url = Option(Config("appIcon")).map { case s: String => getClass.getResource(s) }
    val img = url.map(u=>ImageIO.read(u)).getOrElse(null)

    dlg = new JDialog(parent)
    dlg.setTitle(title)
    // Closing the window does nothing, so only hideWindow removes the dialog.
    dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    dlg.getContentPane.add(panel,BorderLayout.CENTER)
    if (img != null){
      dlg.setIconImage(img)
    }
    dlg.setResizable(false)
    dlg.setSize((400 * DPIManager.defaultScale).toInt,(200 * DPIManager.defaultScale).toInt)
    dlg.setLocationRelativeTo(null)
    dlg.setVisible(true)

  }

  def progress(pc:Int,maxValue:Int,s:String): Unit ={
    progressbar.setMaximum(maxValue)
    progressbar.setValue(pc)
    progressLabel.setText(s + "")

  }

  def hideWindow(): Unit ={
    dlg.dispose()
    dlg = null
  }

  def doOnUI(f: =>Unit): Unit = {
    // invokeAndWait blocks the calling thread until f has run on the event thread.
    SwingUtilities.invokeAndWait(new Runnable {
      override def run(): Unit = f
    })
  }

  def runOnUI(f: =>Unit): Unit = {
    SwingUtilities.invokeLater(new Runnable {
      override def run(): Unit = f

    })
  }

}
