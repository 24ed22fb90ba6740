/*
 * Named UI events are delivered to listener functions registered per event name on an
 * EventDispatcher, which Eventer mixes into a component. MouseEvent wraps an AWT mouse event and
 * divides its coordinates by a scale factor. ObserverList forwards one event to many observers in
 * insertion order. EventQueue is a lock-guarded first-in, first-out buffer of events.
 */
package ui

import java.awt.event.{MouseEvent => AWTMouseEvent}

import javax.swing.SwingUtilities

import scala.collection.mutable

object Event {
  def clickEvent(target:Compo, e:MouseEvent) = new Event('click, target, e)

  def pressEvent(target:Compo, e:MouseEvent) = new Event('press, target, e)
}

class Event(val name:Symbol, val target:Compo, var detail:Any = null, val source:Any = null) {
  var currentTarget:Compo = _

  /**
   * Consuming only sets a flag that callers read through hasConsume.
   */
  def consume():Unit = {
    _hasConsume = true
  }

  def hasConsume = _hasConsume

  private var _hasConsume = false
}

trait ListenerHandler {
  type Listener = Event => Unit
  var listener: Listener
  def remove():Unit
}

class EventDispatcher extends Observer{
  type Listener = Event => Unit
  /**
   * Stays null until the first call to on, so listenerCount, dispatch and clear each check for
   * null first.
   */
  private[this] var listenerMap :mutable.HashMap[Symbol, mutable.ListBuffer[ListenerHandler]]= _

  def listenerCount: Int = {
    Option(listenerMap).map(_.values.map(_.size).sum).getOrElse(0)
  }

  def on(eventName:Symbol)(f: Listener):ListenerHandler ={
    val h = new ListenerHandler {
      var listener: Listener = f
      // Removes only the first match of this handler in its event's list, so calling it twice does
      // nothing the second time.
      override def remove(): Unit = {
        listenerMap.get(eventName) match {
          case Some(a) =>
            val p = a.indexOf(this)
            if(p>=0)
              a.remove(p)
          case None =>
        }
      }
    }
    if (listenerMap == null)
      listenerMap = new mutable.HashMap()

    listenerMap.get(eventName) match {
      case Some(a) =>
        a.append(h)
      case None =>
        val list = mutable.ListBuffer[ListenerHandler]()
        list.append(h)
        listenerMap.put(eventName, list)
    }

    h
  }

  def dispatch(event: Event): Unit ={
      if(listenerMap != null){
      listenerMap.get(event.name) match {
        case Some(a) =>
          // Iterating a copy lets a listener remove itself or add others mid-dispatch; handlers
          // added now run only on later dispatches.
          a.toList.foreach(_.listener(event))
        case None =>
      }
    }
  }

  def clear(): Unit ={
    if(listenerMap != null) listenerMap.clear()
  }
}

class MouseEvent(val src:AWTMouseEvent, private val scale:Double){

  //鼠标事件坐标
  def pos = ((src.getX() / scale).toInt, (src.getY() / scale).toInt)

  /**
   * With raw x 300, scale 2 and client.x 100, the local x is 150 - 100 = 50.
   */
  def posOnLocal(c:Compo) = ((src.getX() / scale).toInt - c.client.x, (src.getY() / scale).toInt - c.client.y)

  /**
   * The component's screen origin is added unscaled: with getXOnScreen 500, getX 300 and scale 2,
   * x is 200 + 150 = 350.
   */
  def posOnScreen = {
    val dx = src.getXOnScreen - src.getX
    val dy = src.getYOnScreen - src.getY

    (dx + (src.getX() / scale).toInt, dy + (src.getY() / scale).toInt)
  }

  def isLeftBtn = SwingUtilities.isLeftMouseButton(src)

  def isRightBtn = SwingUtilities.isRightMouseButton(src)

  def clickCount:Int = src.getClickCount


  //事件传播
  def consume(target:Compo) ={
    _isConsume = true
    this.target = target
  }

  var _isConsume = false

  def isConsume() = _isConsume

  var target:Compo = _
}

trait Eventer {
  val eventDispatcher = new EventDispatcher

  def fireEvent: Event => Unit = eventDispatcher.dispatch

  def on: Symbol => eventDispatcher.Listener => ListenerHandler = eventDispatcher.on
}

trait ObserverHandle{
  def remove():Unit
}

trait Observer{
  def dispatch(event: Event): Unit
}

class ObserverList extends Observer{

  val  list = mutable.ListBuffer.empty[Observer]

  def addObserver(o:Observer) = {
    list.append(o)

    new ObserverHandle{
      override def remove(): Unit = {
        removeObserver(o)
      }
    }
  }

  def removeObserver(o:Observer) = {
    val i = list indexOf(o)

    if(i >= 0) list.remove(i)
  }

  /**
   * Copies the list first so observers may be added or removed during delivery.
   */
  def dispatch(event: Event): Unit = {
    list.toList.foreach{
      _ dispatch event
    }
  }

  def removeAll() = {
    list.clear()
  }

}

sealed class EventQueue{
  private[this] val tasks = new mutable.ListBuffer[Event]

  def isEmpty():Boolean = tasks.synchronized(tasks.headOption == None)

  def push(f:Event){
    tasks.synchronized{
      tasks.append(f)
    }
  }

  /**
   * Takes the oldest event under the lock, or None when the queue is empty.
   */
  def pop():Option[Event] = {
    tasks.synchronized{
      if(!tasks.isEmpty){
        Option(tasks.remove(0))
      }else None
    }
  }

  def clear():Unit = tasks.synchronized(tasks.clear())
}
