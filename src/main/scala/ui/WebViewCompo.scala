/*
 * Embeds a JavaFX WebView in a Compo by placing a JFXPanel on the tool's Swing layer, positioned
 * from the component's padded client area. loadUrl builds the WebView on the JavaFX thread. When a
 * page finishes loading, it redirects anchor clicks, rescales images, makes the page background
 * transparent and can read form values. Results return as Compo events ('onLinkClick, 'onLoaded,
 * 'onAlert, 'onFindResult) fired through UI.runOnUI, and the on… methods turn them into String or
 * Map callbacks.
 */
package ui

import java.awt.Color
import javafx.application.Platform
import javafx.beans.value.{ObservableValue, ChangeListener}
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.event.EventHandler
import javafx.scene.{Group, Scene}
import javafx.scene.web.{WebEvent, PopupFeatures, WebEngine, WebView}

import com.sun.webkit.WebPage
import com.sun.webkit.dom.{HTMLAnchorElementImpl, HTMLImageElementImpl}
import javafx.util.Callback
import org.w3c.dom._
import org.w3c.dom.events.{Event => JEvent, EventListener, EventTarget}
import org.w3c.dom.html.HTMLAnchorElement

import scala.concurrent.ExecutionContext.Implicits.global

class WebViewCompo extends Compo {

  /**
   * After Swing lays out the panel, the WebView's preferred size is matched to the panel on the
   * JavaFX thread, then the repaint is sent back to the UI thread; the null check covers layouts
   * that happen before loadUrl has created the view.
   */
  private val jfxpanel = new JFXPanel {
    override def doLayout = {
      super.doLayout()

      Platform.runLater(new Runnable {
        override def run(): Unit = {
          if (webView != null) {
            webView.setPrefSize(getWidth, getHeight)
            webView.autosize()
            UI.runOnUI{repaint()}
          }
        }
      })
    }
  }
  // Only the origin is converted to root-client coordinates and multiplied by tool.swing.scale;
  // width and height stay unscaled. For example, if rx comes back as 50 and the scale is 2, the
  // panel's x becomes 100.
  onLayout = () => {
    val (x, y, w, h) = (padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom)
    val (rx, ry) = convertToRootClient(x, y)
    UI.runOnUI{jfxpanel.setBounds((rx * tool.swing.scale).toInt, (ry * tool.swing.scale).toInt, w, h)}
    jfxpanel.setVisible(isVisible)
  }

  /**
   * The panel sits on the Swing layer only while the component is attached, and it is removed
   * again in onDetached.
   */
  override def onAttached(): Unit = {
    super.onAttached()
    tool.swing.add(jfxpanel)
  }

  override def onDetached(): Unit = {
    super.onDetached()
    tool.swing.remove(jfxpanel)
  }

  /**
   * Keeps the Swing panel's visibility in step with the component, since the panel is not drawn by
   * the Compo tree.
   */
  override def isVisible_=(f: Boolean): Unit = {
    super.isVisible_=(f)
    jfxpanel.setVisible(f)
  }

  /**
   * Each method registers for the matching symbol event and unwraps e.detail; onFindResult casts
   * detail to the map built after the page loads.
   */
  def onLinkClick(f:String => Unit) = on('onLinkClick) { e => f(e.detail.toString)}
  def onLoaded(f:String => Unit) = on('onLoaded) { e => f(e.detail.toString)}
  def onAlert(f:String => Unit) = on('onAlert) { e => f(e.detail.toString)}
  def onFindResult(f:Map[String, String] => Unit) = on('onFindResult) { e => f(e.detail.asInstanceOf[Map[String, String]])}

  private var webView:WebView = _
  def setZoom(scale:Double): Unit = {
    Platform.runLater(new Runnable() {
      def run() = {
        webView.setZoom(scale)
      }
    })
  }
  /**
   * Each call builds a new WebView and Scene and installs them on the panel, rather than reusing
   * the previous view.
   */
  def loadUrl(url:String): Unit = {
    Platform.runLater {
      new Runnable {
        override def run(): Unit = {
          webView = new WebView()
          webView.setPrefSize(200, 100)
          webView.autosize()
          webView.contextMenuEnabledProperty().setValue(false)
          // A popup, for example from window.open, gets a WebView that is never shown; its engine
          // is returned to WebKit, and any location it receives is reported as 'onLinkClick
          // instead of being displayed.
          webView.getEngine.setCreatePopupHandler(new Callback[PopupFeatures, WebEngine]{
            override def call(popupFeatures: PopupFeatures): WebEngine = {
              val popupWebView:WebView = new WebView()
              val popupEngine = popupWebView.getEngine()
              popupEngine.locationProperty().addListener(new ChangeListener[String]{
                override def changed(observable: ObservableValue[_ <: String], oldValue: String, newValue: String): Unit = {
                  UI.runOnUI {
                    fireEvent(new Event('onLinkClick, WebViewCompo.this, newValue))
                  }
                }
              })
              popupEngine
            }
          })
          //window.alert() 处理
          val alertHandler = new EventHandler[WebEvent[String]] {
            override def handle(event: WebEvent[String]): Unit = {
              UI.runOnUI {
                fireEvent(new Event('onAlert, WebViewCompo.this, event.getData))
              }
            }
          }
          // Text passed to window.alert is forwarded as an 'onAlert event.
          webView.getEngine.setOnAlert(alertHandler)

          // The DOM work below runs only on SUCCEEDED, but the transparent-background step at the
          // end runs on every load-state change.
          webView.getEngine.getLoadWorker.stateProperty().addListener(new ChangeListener[Worker.State] {
            override def changed(observable: ObservableValue[_ <: Worker.State], oldState: Worker.State, newState: Worker.State) = {
              if (newState == Worker.State.SUCCEEDED) {
                val doc = webView.getEngine.getDocument
                val it = new Iterator[EventTarget] {
                  def getNodes(nodeList:NodeList) = 0.until(nodeList.getLength).map(nodeList.item).toList
                  val nodeList = getNodes(doc.getElementsByTagName("a"))
                  // An anchor is kept only if its href is non-null, does not start with
                  // "javascript:" and it has no onclick. For example, href="javascript:void(0)" is
                  // skipped and keeps its own behaviour. Nodes that are not HTMLAnchorElementImpl
                  // pass the filter.
                  val filteredList = nodeList.filter { e =>
                    e match {
                      case x:HTMLAnchorElementImpl =>
                        val url = x.getHref
                        if (url == null) false
                        else {
                          if (!url.startsWith("javascript:") && x.getOnclick == null) true
                          else false
                        }
                      case _ => true
                    }
                  }
                  var i = 0
                  override def hasNext: Boolean = {
                    if (i < filteredList.length) true else false
                  }

                  override def next(): EventTarget = {
                    val a = filteredList(i).asInstanceOf[EventTarget]
                    i = i + 1
                    a
                  }
                }

                val listener: EventListener = new EventListener {
                  def handleEvent(evt: JEvent): Unit = {
                    val tpe: String = evt.getType
                    tpe match {
                      case "click" =>
                        val el = evt.getCurrentTarget.asInstanceOf[Element]
                        val href = el.asInstanceOf[HTMLAnchorElement].getHref
                        // Cancels the WebView's own navigation so that the href is handed to the
                        // listeners instead.
                        evt.preventDefault()
                        UI.runOnUI {
                          fireEvent(new Event('onLinkClick, WebViewCompo.this, href))
                        }
                      case _ =>
                    }
                  }
                }
                //a标签处理
                it.foreach {_.addEventListener("click", listener, false) }

                //图片处理
                val itImg = new Iterator[HTMLImageElementImpl] {
                  val nodeList = doc.getElementsByTagName("img")
                  var i = 0
                  override def hasNext: Boolean = {
                    if (i < nodeList.getLength) true else false
                  }

                  override def next(): HTMLImageElementImpl = {
                    val a = nodeList.item(i).asInstanceOf[HTMLImageElementImpl]
                    i = i + 1
                    a
                  }
                }
                // Scales each image from its current size, truncating to an integer; width 120 at
                // scale 1.5 becomes "180".
                itImg.foreach{e=>
                  val w = e.getWidth.toInt
                  val h = e.getHeight.toInt
                  e.setWidth(((w * tool.swing.scale).toInt).toString)
                  e.setHeight(((h * tool.swing.scale).toInt).toString)
                }

                UI.runOnUI {
                  fireEvent(new Event('onLoaded, WebViewCompo.this, webView.getEngine.getLocation))
                }

                // If the page location fully matches the regex in findElementIds' first element,
                // each listed id's value is read with executeScript, and the id-to-value map is
                // fired as 'onFindResult.
                for(m <- findElementIds if webView.getEngine.getLocation.matches(m._1)){
                  val engine = webView.getEngine
                  val ret = m._2.map{ s =>
                    val ss = engine.executeScript(s"""document.getElementById('${s}').value""")
                    s -> ss
                  }.toMap
                  UI.runOnUI{
                    fireEvent(new Event('onFindResult, WebViewCompo.this, ret))
                  }
                }

                UI.runOnUI{repaint()}
              }
              //背景透明
              val field = webView.getEngine.getClass.getDeclaredField("page")
              field.setAccessible(true)
              field.get(webView.getEngine) match {
                case webPage:WebPage => webPage.setBackgroundColor((new Color(0,0,0,0)).getRGB)
                case _ =>
              }
            }
          })
          // The page load starts only after every handler and listener is attached, so the
          // SUCCEEDED transition is not missed.
          webView.getEngine.load(url)
          val root:Group = new Group()
          root.getChildren.add(webView)
          val scene = new Scene(root)
          import javafx.scene.paint.Color
          scene.setFill(Color.TRANSPARENT)
          jfxpanel.setScene(scene)
        }
      }
    }
  }

  /**
   * Pairs a URL regex with element ids to read after load; it is checked at each successful load,
   * so it must be set before that load completes.
   */
  var findElementIds: Option[(String, List[String])] = None

}
