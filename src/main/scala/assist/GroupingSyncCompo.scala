/*
 * Broadcasts sync-group events between content screens. A screen implementing the trait reports
 * its group for each category. The companion finds every other active content, across all
 * desktops, in the same group for that category. It then hands each one a change or an enter/exit,
 * or asks it for its current value. The sender is excluded by reference identity.
 */
package assist

import desktop.Content

/**
 * グループ連動する画面。同じカテゴリで同じグループの画面に変更やマウスの出入りが伝わる。
 */
trait GroupingSyncCompo {
  def onGroupSyncChanged(content: SyncGroupContent): Unit
  def onGroupSyncAreaEntered(category: SyncGroupCategory): Unit
  def onGroupSyncAreaExited(category: SyncGroupCategory): Unit
  def onGroupSyncRefresh(): Unit
  def getGroupSyncGroup(category: SyncGroupCategory): Option[SyncGroup]
  def getCurrentValue(category: SyncGroupCategory, group: SyncGroup): Option[SyncGroupContent]
}

object GroupingSyncCompo {
  /** c と同じ画面群(全タブ)にいる、c 以外の連動画面 */
  private def others(c: Content): Seq[Content with GroupingSyncCompo] =
    // Without a tool there is no desktop manager to ask, so there are no other screens.
    if (c.tool == null) Nil
    else c.tool.desktopManager.getActiveContentsInAllDesktops.collect {
      case g: GroupingSyncCompo if !(g eq c) => g.asInstanceOf[Content with GroupingSyncCompo]
    }

  private def members(c: Content, category: SyncGroupCategory, group: SyncGroup) =
    others(c).filter(_.getGroupSyncGroup(category).contains(group))

  def fireChangeEventToGroup(c: Content, content: SyncGroupContent): Unit = c match {
    // A change is forwarded only when the sender's own group for that category equals the group
    // the content names; otherwise nothing happens.
    case g: GroupingSyncCompo if g.getGroupSyncGroup(content.category).contains(content.group) =>
      members(c, content.category, content.group).foreach(_.onGroupSyncChanged(content))
    case _ =>
  }

  def fireEnterLeaveToGroup(c: Content, category: SyncGroupCategory, entered: Boolean): Unit = c match {
    case g: GroupingSyncCompo =>
      // A sender with no group for the category notifies nobody.
      g.getGroupSyncGroup(category).foreach { group =>
        members(c, category, group).foreach { m =>
          if (entered) m.onGroupSyncAreaEntered(category) else m.onGroupSyncAreaExited(category)
        }
      }
    case _ =>
  }

  /** 指定グループに入っている他の画面の現在値(最初に見つかったもの) */
  def getSyncGroupContent(c: Content, category: SyncGroupCategory, group: SyncGroup): Option[SyncGroupContent] =
    // Stops at the first member that returns a value, in the order the desktop manager lists
    // contents.
    members(c, category, group).iterator.flatMap(_.getCurrentValue(category, group)).nextOption()
}
