/*
 * Supplies fixed string settings for one environment as a single immutable map: an environment
 * label, an API key, server endpoints, related web addresses and the local application folder
 * name.
 */
package app.data

object EnvConfig{
	/**
	 * Reading a missing key with apply throws NoSuchElementException, so use get when a key may be
	 * absent.
	 */
	val config=Map[String, String](
		//アプリ名。env設定を同居させるため使用しません。
		"env_text"->"PRD",

		//APIキー
		//本パラメータは、APサーバより取得するシークレット情報(QQ)の暗号化に使用いたします。
		//お手数ですが、APIキーは弊社の販売担当にお問い合わせください。
		"apiKey"->"YOUR_API_KEY",

		//Pullサーバ
		"pullServerURL"->"https://app.example",

		//SignalRハブサーバ(WebSocket)
		"pushServerURL"->"https://app.example",

		//SignalR(WebSocket)
		"wsServerURL"->"wss://app.example",

		//IdPサーバ(IdP)
		"idpServerURL"->"https://idp.example",

		//version.txtの保存先.UI側が参照する
		"versionURL"->"https://app.example/verup",

		//パスワード再発行のサイト
		"forgotIdPasswordUrl"->"https://info.example/password-reset",

		//ローカルのAppDir直下のフォルダ名 ※ロケーションは、winの場合（C:\Users\[UserAccount]\[appHome]）に、linuxの場合（/home/[UserAccount]/[appHome]）になります。
		"appHome"->"CLIENTAPP",

		//終了文字。最後のカンマを付けないためダミー文字で終了させる。
		"_terminater"->""
	)
}
