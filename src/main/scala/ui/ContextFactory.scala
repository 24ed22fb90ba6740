/*
 * Lets callers supply a component built for one row's data.
 */
package ui

trait ContextFactory {
  def createContext(row: RowData): Compo
}
