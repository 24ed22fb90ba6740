/*
 * Gives popup content a way back to the Popup wrapping it, set when that Popup is built.
 */
package ui

trait PopupContent {
  var popupHandler:Popup = _
}
