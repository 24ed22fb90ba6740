/*
 * Keeps templates per screen kind in the template file and drives a dialog over them. load and
 * store read and rewrite that file, and only the entry for this window's kind changes. Applying a
 * template merges its param JSON into the screen's param, then calls applyParam. Saving stores the
 * current settings JSON under the typed name, and deleting removes the selected entry. After each
 * change, reload rebuilds the radio list from the file, so list positions match load(w).
 */
package desktop

import ui._
import util.Json

/**
 * Templates: named copies of a screen's param, kept per kind in the template file. The dialog
 * applies one (PA_TEMPLATE), saves the current settings under a name, or deletes one.
 */
object TemplateDialog {
  type Template = Map[String, Any]

  def load(w: WindowCon): Seq[Template] = w.desktop.manager.templateFile.load().get(w.con.kind) match {
    // Elements that are not maps are dropped, and the type arguments go unchecked at run time.
    case Some(s: Seq[Any]) => s.collect { case m: Map[String, Any] @unchecked => m }
    case _ => Nil
  }

  def store(w: WindowCon, list: Seq[Template]): Unit = {
    val f = w.desktop.manager.templateFile
    f.save(f.load() + (w.con.kind -> list))
  }

  /** Puts the template's param into the screen and tells it (PA_TEMPLATE). */
  def applyTo(c: Content, t: Template): Unit = {
    // A template without "param" throws here. If the JSON does not parse, nothing is merged but
    // applyParam still runs. Keys the template lacks keep their current values.
    Json.safeUnmarshal[collection.Map[String, Any]](String.valueOf(t("param"))).foreach(c.param ++= _)
    c.applyParam(Content.PA_TEMPLATE)
  }

  def show(w: WindowCon): Unit = {
    val c = w.content
    val box = new SimpleDialogBox(true)
    box.title = "テンプレートの適用・保存・管理"
    val list = Layout.setVerticalLayoutTo(new Compo with RadioGroup, 4)
    def reload(): Unit = {
      // The children are copied with toList before removal, so the loop does not walk the list it
      // is emptying.
      list.children.toList.foreach(list.remove(_))
      load(w).zipWithIndex.foreach { case (t, i) => list.append(new RadioItem(Symbol("t" + i), s"${t.getOrElse("name", "")}  ${t.getOrElse("comment", "")}")) }
      box.revalidate()
    }
    reload()
    // The index of the first checked RadioItem matches a position in a fresh load(w) only while
    // the file is unchanged since the last reload.
    def selected: Option[Int] = Some(list.children.indexWhere { case r: RadioItem => r.isCheck case _ => false }).filter(_ >= 0)
    val name = TextInput.forTitle('name, "", 40)
    box.contents = Layout.createVertical(8)
    box.contents.append(list)
    box.contents.append(new Layout.Row("nameRow", "テンプレート名", name))
    box.onMeasure = () => (480, 300)
    box.btnBase.addItemC1('apply, "適用")
    box.btnBase.addItemC2('save, "現在の設定を保存")
    box.btnBase.addItemC2('delete, "削除")
    box.btnBase.addItemC2('close, "閉じる")
    box.btnBase.onClick { e =>
      Option(e.target.id) match {
        case Some('apply) => selected.foreach { i =>
          applyTo(c, load(w)(i))
          box.close(e.target)
        }
        case Some('save) => if (name.text.trim.nonEmpty) {
          val json = c.getSaveParamAsJSON()
          val p = Json.safeUnmarshal[Map[String, Any]](json).getOrElse(Map.empty)
          // Any entry with the same name is dropped and the new one is appended at the end. The
          // blank check trims the name, but the stored name and the comparison do not.
          store(w, load(w).filterNot(_.get("name").contains(name.text)) :+ Map("name" -> name.text, "comment" -> c.templateComment(p), "param" -> json))
          reload()
        }
        // patch(i, Nil, 1) removes the single entry at i.
        case Some('delete) => selected.foreach { i => store(w, load(w).patch(i, Nil, 1)); reload() }
        case Some('close) => box.close(e.target)
        case _ =>
      }
    }
    w.tool.showBox(box) { (_, _) => }
  }
}
