/*
 * Defines five fixed link groups with codes "1" to "5" and an image name each. It also defines the
 * sealed category and content types that sync messages carry; CP is the only category here.
 */
package assist

import raptor.{CP => RCP}

/**
 * 連動グループ(色分けされたリンク)。同じグループの画面どうしで通貨ペアなどを合わせる。
 */
class SyncGroup private (val code: String, val imageName: String) {
  override def toString = s"SyncGroup($code)"
}

object SyncGroup {
  /**
   * The constructor is private, so these are the only instances.
   */
  val values: Seq[SyncGroup] = (1 to 5).map(i => new SyncGroup(i.toString, s"cmn_sync_group_$i"))
  def defaultValue: SyncGroup = values.head
  /**
   * Matches on toString, so 3 and "3" both find group 3; null or an unknown code gives None.
   */
  def getByCode(code: Any): Option[SyncGroup] = Option(code).flatMap(c => values.find(_.code == c.toString))
}

/** 何を連動させるか */
sealed abstract class SyncGroupCategory(val code: String)

object SyncGroupCategory {
  case object CP extends SyncGroupCategory("cp")
}

/** 連動させる値 */
sealed abstract class SyncGroupContent {
  def group: SyncGroup
  def category: SyncGroupCategory
}

object SyncGroupContent {
  case class CP(cp: RCP, group: SyncGroup) extends SyncGroupContent {
    def category = SyncGroupCategory.CP
  }
}
