/*
 * Runs each named browser window on its own thread, with its own SWT Display, and keeps one
 * handler per kind in a map so that a kind is not opened twice. A handler only sets flags, which
 * the window's event loop checks on each pass. When the loop ends, the thread disposes its widgets
 * and asks the UI thread to drop the map entry.
 */
package util

import scala.collection.mutable.HashMap
import org.eclipse.swt.SWT
import org.eclipse.swt.browser.Browser
import org.eclipse.swt.browser.TitleEvent
import org.eclipse.swt.browser.TitleListener
import org.eclipse.swt.events.ShellEvent
import org.eclipse.swt.events.ShellListener
import org.eclipse.swt.layout.FillLayout
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Shell
import ui.UI

/**
 * 複数のSWTブラウザを管理。
 * 
 * ※各ブラウザは専用のスレッドで、それぞれ独自のDisplayを持って動作する。
*/
class SwtBrowserManager {

	/**
	 * Maps a kind to the handler for its window; an entry is added as the thread starts and
	 * removed once that window's loop has exited.
	 */
	private var hmap = HashMap.empty[String,SwtBrowserHandler]

	def get(kind:String):Option[SwtBrowserHandler] = hmap.get(kind)

	def disposeAll() {
		hmap.values.foreach{ _.close() }
		hmap = null
	}

	def openBrowser(kind:String, x:Int, y:Int, w:Int, h:Int, url:String) {
		// Written by close() on the caller's thread and read by the browser thread's loop, so it
		// is volatile.
		@volatile var doBreak = false
		var doFront = false
		def runBrowser() {
			val display = new Display ();
			val shell = new Shell (display);
			shell.setLayout(new FillLayout());
			shell.setLocation (x, y);
			val b = new Browser (shell, SWT.NULL);
			b.setSize(w, h)
			b.addTitleListener(new TitleListener() {
				def changed(e:TitleEvent) {
					shell.setText(e.title)
				}
			})
			shell.addShellListener(new ShellListener(){
				private var hasActivate = false
				def shellActivated(e:ShellEvent) {
					// The URL is loaded only on the first activation, so focusing the window again
					// does not reload the page.
					if (!hasActivate) {
						b.setUrl(url)
					}
					hasActivate = true
				}
				override def shellDeactivated(e:ShellEvent){}
				override def shellClosed(e:ShellEvent){}
				override def shellIconified(e:ShellEvent){}
				override def shellDeiconified(e:ShellEvent){}
			})
			shell.pack();
			shell.open ();
			try {
				// Loops until the shell is disposed; close() wakes the loop, while front() is seen
				// only when sleep returns on the next event.
				Iterator.continually(shell.isDisposed()).takeWhile(_ == false).foreach { _ =>
					if(doFront){
						shell.forceActive()
						doFront = false
					}
					if (doBreak){
						shell.dispose()
					}
					if (!display.readAndDispatch ()) display.sleep ();
				}
			} finally {
				b.dispose()
				shell.dispose()
				display.dispose()
				// Removal runs on the UI thread; Option skips it when disposeAll has already
				// cleared the map.
				UI runOnUI {
					Option(hmap) foreach {
						_ remove kind
					}
				}
				println("SWT:disposed")
			}
		}
		// Opening a kind that is already registered does nothing.
		if(!hmap.isDefinedAt(kind)){
			// run browser
			val th = new Thread(new Runnable {
				override def run() {
					runBrowser()
				}
			})
			th.start()
			// enregist close method
			hmap += (kind -> new SwtBrowserHandler() {
				override def close(){
					doBreak = true
					// findDisplay(th) gives the Display made by that thread, or null before
					// runBrowser creates it; wake makes sleep return so the loop sees doBreak.
					Option(Display.findDisplay(th)) foreach { d => if (!d.isDisposed) d.wake() }
				}
				override def front(){
					doFront = true
				}
			})
		}
	}
}

trait SwtBrowserHandler {
	def close()
	def front()
}
