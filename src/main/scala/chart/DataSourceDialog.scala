package chart

import ui._

/**
 * Opens the data-source panel (pair, bar type, past date, form, data type) under base; OK hands
 * the chosen source to f.
 */
object DataSourceDialog {
  def show(root: PopupRoot, base: Compo, model: ChartModel, formType: RCChartForm)(f: DataSource => Unit): Unit = {
    val settings = new DataSourceSettings(model, formType)
    settings.footer.onClick { e =>
      if (e.target != null && e.target.id == 'ok) {
        root.hidePopup()
        f(settings.buildResult())
      }
    }
    root.showAsPulldown(base, new Popup(settings, _ => {}))
  }
}
