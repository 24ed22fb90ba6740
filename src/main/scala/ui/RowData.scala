/*
 * Describes one table row whose equality and hash depend only on its id, with cell values looked
 * up by column symbol.
 */
package ui

import app.Icon

trait RowData extends Equals{
  def id: Any
  def apply(columnID: Symbol): Any
  val isSelectable = true
  def expandState = Table.UNEXPANDABLE
  def mark: Icon = null
  
  override def hashCode = id.hashCode
  def canEqual(other: Any) = {
    other.isInstanceOf[RowData]
  }
  override def equals(other: Any) = {
    other match {
      case that: RowData => this.id == that.id
      case _ => false
    }
  }
}
