/*
 * When any RadioToggler fires onToggle, every other RadioToggler yielded by iterator is unchecked
 * and the group repaints.
 */
package ui

trait RadioGroup extends Compo {
  on('onToggle) { e =>
    e.target match {
      case toggler: RadioToggler =>
        iterator.collect{
          case c: RadioToggler if c != toggler=>c
        } foreach (_.isCheck=false)
        repaint()
      case _=>
    }
  }
}
