/*
 * When any CheckToggler fires onToggle, every other CheckToggler child is unchecked and the group
 * repaints.
 */
package ui

trait CheckGroup extends Compo {
  on('onToggle) { e =>
    e.target match {
      case toggler: CheckToggler =>
        children.collect{
          case c: CheckToggler if c != toggler=>c
        } foreach (_.isCheck=false)
        repaint()
      case _=>
    }
  }
}
