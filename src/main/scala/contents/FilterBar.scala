/*
 * Keeps a set of filter parameters in an insertion-ordered map seeded from `initData`, and draws
 * itself as a rounded bar showing a summary text and a dropdown arrow. A press opens a popup
 * settings screen built by `FilterSetting` from the current keys and values. When the popup
 * closes, its values are merged back into the map. `onUpdateFilter` then receives a snapshot and
 * the cached summary is rebuilt by `createComment`. `setParam` restores saved values over the
 * defaults through the same notify-and-refresh path.
 */
package contents

import ui._
import raptor.ROrderType
import app.Images
import ui.UI.Graph
import assist.SettingScreen

/**
 * フィルターバー
 */
class FilterBar(val initData: (String, Any)*) extends Popupper with FullStyle {
  import Style._

  /**
   * The key order of this `LinkedHashMap` becomes the row order of the settings screen, because
   * `build` receives `_param.keys` in this order.
   */
  private val _param = scala.collection.mutable.LinkedHashMap[String, Any]() ++ initData
  /**
   * Runs only on restored saved values, before listeners see them, so a caller can adjust or
   * repair them in place.
   */
  var paramFixer: (scala.collection.mutable.Map[String, Any]) => Unit = x => ()

  /**
   * Resets to `initData` first, so keys missing from the saved map fall back to defaults. A null
   * argument means defaults only; otherwise the argument must be a `Map[String, Any]` or the cast
   * fails. This method does not repaint.
   */
  def setParam(saveParam: Any) = {
    _param.clear
    _param ++= initData
    if (saveParam != null) {
      _param ++= saveParam.asInstanceOf[Map[String, Any]]
      paramFixer(_param)
    }
    onUpdateFilter(_param.toMap)
    updateComment
  }

  def getParam = _param.toMap

  // コメント
  private var _comment = ""
  def comment = _comment

  var onUpdateFilter = (param: Map[String, _]) => ()

  padding(5, 5, 5, 5)

  val launchImg = Images('cmn_dropdown_arrow)
  val imgLen = launchImg.getIconWidth
  val imgHeight = launchImg.getIconHeight

  styleId = 'filter_bar
  // Each press builds a fresh screen, so edits left in a cancelled screen are not carried over.
  // The close handler merges the screen's values into `_param` instead of replacing it, so keys
  // without a row are kept.
  onPress { e =>
    val c = FilterSetting.build(_param.keys.toSeq: _*)(tool)
    c.setParam(_param.toMap)

    var popup: Popup = null
    popup = new Popup(c, (p) => {
      val sc = p.content.asInstanceOf[SettingScreen]
      _param ++= sc.getParam
      onUpdateFilter(_param.toMap)
      updateComment
      repaint
    })
    c.onClick { e =>
      Option(e.target.id) match {
        // Clearing only resets the screen's rows to `initData`. `_param` changes only when the
        // popup closes.
        case Some('clearBtn) => {
          c.setParam(initData.toMap)
          c.repaint
        }
        case Some('ok) => popup.close
        case _ =>
      }

    }
    pulldown(popup)
  }

  onMeasure = () => (50, 30)

  override def paint(g: Graph) = {
    if (isRollover) {
      g.color = strong
      g.g2.fillRoundRect(0, 0, client.w, client.h, 5, 5)
    }
    g.color = border
    g.g2.drawRoundRect(0, 0, client.w - 1, client.h - 1, 5, 5)

    // コメント描画
    val x = padding.left
    val y = padding.top
    // Example: with `client.w` 200, left and right padding of 5 each, and `imgLen` 12, the icon
    // starts at x 186 and the text gets width 200-10-8-12=170.
    val ix = client.w - padding.left_right - 4
    val w = client.w - padding.left_right - 8 - imgLen
    val h = client.h - padding.top_bottom
    g.font = font
    g.color = color
    g.drawS(comment, x, y, w, h, LEFT, CENTER)

    // Icon state index: press wins over everything, then enabled rollover, then disabled, else
    // normal.
    val n = if (isPress) 1
    else if (isRollover && isEnabled) 3
    else if (!isEnabled) 2 else 0

    // アイコン描画
    launchImg(n).paintIcon(tool.swing, g.sg, ix, y + (h - (imgHeight)) / 2)

  }

  /**
   * `"excheck"` is either a sequence of names or a map from name to checked flag, and only true
   * entries of a map count. Names for which `valueOf` returns null are dropped, and a missing key
   * gives an empty set.
   */
  def getExecCheckSet: Set[ROrderType] = {
    _param.get("excheck") match {
      case Some(a) => a match {
        case params: Seq[String] => params
        case params: Map[String, Boolean] => params.filter(_._2).keys.toSeq
      }
      case None => Seq.empty[String]
    }
  }.flatMap(s => Option(ROrderType.valueOf(s))).toSet

  // コメントの作成
  def createComment = {
    import FilterSetting._
    val buf = collection.mutable.ListBuffer.empty[Option[String]]
    initData.foreach { source =>
      _param.get(source._1).foreach { v: Any =>
        buf +=
          (source._1 match {
            case "cp" =>
              // Looks up the pair by Int id. An unknown id gives None, so it is left out.
              tool.raptor.cpMap.get(v.asInstanceOf[Int]).collect({ case x => x.text })
            case "bs" =>
              v match {
                case "buy" => Some("買")
                case "sell" => Some("売")
                case _ => None
              }
            case "okubun" =>
              v match {
                case "bs" => Some("売買")
                case "kessai" => Some("決済")
                case _ => None
              }
            case "exec" =>
              v match {
                case "all" => None
                case _ => {
                  val codes = getExecCheckSet
                  if (codes.isEmpty) None
                  else Some(codes.toList.sortBy(_.code).mkString("/"))
                }
              }
            case "status" =>
              v match {
                case "enable" => Some("有効")
                case "disable" => Some("無効")
                case _ => None
              }
            case "poslock" =>
              v match {
                case "locked" => Some("ロック")
                case "unlocked" => Some("非ロック")
                case _ => None
              }
            case "pid" =>
              v match {
                case v: String if v != "" => Some(s"""番号"$v"""")
                case _ => None
              }
            case "contractType" => {
              v match {
                case "all" => None
                case _: String => {
                  // The `from` and `to` keys here must match the row keys added for
                  // `"contractType"` in `build`.
                  val dates = getDateFromTo(tool, _param.toMap, "contractDateTimeF", "contractDateTimeT")
                  val from = dates._1.toYMDHMS
                  val to = dates._2.toYMDHMS
                  Some(s"約定日時期間：$from～$to")
                }
                case _ => None
              }
            }
            case _ => None
          })
      }
    }
    // Drops the None entries and unwraps the rest.
    val n = buf.collect({ case s if s != None => s.get }).toList
    if (n.isEmpty) "全て"
    else n.mkString("", ", ", "のみ")
  }

  /**
   * `paint` reads the cached `_comment`, so this must run after every change to `_param`.
   */
  def updateComment = {
    _comment = createComment
  }
}
