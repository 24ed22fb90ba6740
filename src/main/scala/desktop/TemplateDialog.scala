package desktop

import java.awt.BorderLayout
import javax.swing._

import util.Json

/**
 * Templates: named copies of a screen's param, kept per kind in the template file. The dialog
 * applies one (PA_TEMPLATE), saves the current settings under a name, or deletes one.
 */
object TemplateDialog {
  type Template = Map[String, Any]

  def load(w: WindowCon): Seq[Template] = w.desktop.manager.templateFile.load().get(w.con.kind) match {
    case Some(s: Seq[Any]) => s.collect { case m: Map[String, Any] @unchecked => m }
    case _ => Nil
  }

  def store(w: WindowCon, list: Seq[Template]): Unit = {
    val f = w.desktop.manager.templateFile
    f.save(f.load() + (w.con.kind -> list))
  }

  /** Puts the template's param into the screen and tells it (PA_TEMPLATE). */
  def applyTo(c: Content, t: Template): Unit = {
    Json.safeUnmarshal[collection.Map[String, Any]](String.valueOf(t("param"))).foreach(c.param ++= _)
    c.applyParam(Content.PA_TEMPLATE)
  }

  def show(w: WindowCon): Unit = {
    val c = w.content
    val dlg = new JDialog(w.outerwin, "テンプレートの適用・保存・管理", java.awt.Dialog.ModalityType.DOCUMENT_MODAL)
    val model = new DefaultListModel[String]
    def reload(): Unit = {
      model.clear()
      load(w).foreach(t => model.addElement(s"${t.getOrElse("name", "")}  ${t.getOrElse("comment", "")}"))
    }
    reload()
    val list = new JList(model)
    def selected: Option[Template] = Option(list.getSelectedIndex).filter(_ >= 0).map(load(w)(_))
    def button(text: String)(f: => Unit) = { val b = new JButton(text); b.addActionListener(_ => f); b }
    val buttons = new JPanel
    buttons.add(button("適用") {
      selected.foreach { t =>
        applyTo(c, t)
        dlg.dispose()
      }
    })
    buttons.add(button("現在の設定を保存") {
      val name = JOptionPane.showInputDialog(dlg, "テンプレート名")
      if (name != null && name.trim.nonEmpty) {
        val json = c.getSaveParamAsJSON()
        val p = Json.safeUnmarshal[Map[String, Any]](json).getOrElse(Map.empty)
        store(w, load(w).filterNot(_.get("name").contains(name)) :+ Map("name" -> name, "comment" -> c.templateComment(p), "param" -> json))
        reload()
      }
    })
    buttons.add(button("削除") {
      val i = list.getSelectedIndex
      if (i >= 0) { store(w, load(w).patch(i, Nil, 1)); reload() }
    })
    buttons.add(button("閉じる") { dlg.dispose() })
    dlg.add(new JScrollPane(list), BorderLayout.CENTER)
    dlg.add(buttons, BorderLayout.SOUTH)
    dlg.setSize(480, 300)
    dlg.setLocationRelativeTo(w.outerwin)
    dlg.setVisible(true)
  }
}
