package assist

/**
 * 連動グループを選ぶポップアップの中身。選ぶと 'onGroup(detail はグループの code 文字列)。
 */
object GroupingSelector {
  def createGroupPopup(): ChoicePopup[String] =
    new ChoicePopup[String](SyncGroup.values.map(g => g.code -> s"グループ${g.code}"), 'onGroup)
}
