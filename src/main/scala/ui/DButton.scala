package ui

/** A button of a dialog's button bar; styleId is one of the dlg_btn01..04 styles. */
class DButton(_id: Symbol, attr: Attr, _styleId: Symbol) extends Button(_id, attr, _styleId)
