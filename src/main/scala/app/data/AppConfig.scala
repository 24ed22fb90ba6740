/*
 * Keeps the application's fixed settings in one immutable, string-keyed map on a singleton object:
 * identity and server values, resource paths for icons, sounds, fonts and licence texts, menu,
 * filter and mail-flag lists, external link targets, default sound settings and numeric display
 * values. The values mix strings, booleans, numbers, nested maps, sequences, Scala symbols and
 * values of raptor types, so the map's value type widens to Any. Each reader therefore has to know
 * the shape stored under its key and cast or match it. Entries also refer to one another by key,
 * so renaming one side breaks the link without a compile error.
 */
package app.data

import raptor._

/**
 * As a Scala object it is built once, on first access, and every caller shares the same map. Key
 * links to keep in step: each builtInSoundId, and each choice in the three *SoundType lists, names
 * a soundData key, except "local", which soundData lacks. The ids in exurl_services_1 and
 * cfdexurl_services are also top-level keys here. So are the externalInfoLinkList symbols once
 * "exurl_" is put in front of them. The ids exurl_about and exurl_license in exurl_services_2 have
 * no top-level key of their own.
 */
object AppConfig {
  /**
   * Map(...) with this many pairs builds a hash map, so iterating it does not follow the order
   * written here, and a repeated key keeps only its last value. config(key) throws
   * NoSuchElementException for an absent key, whereas config.get(key) yields None. The five sound
   * entries share one shape: mute as a Boolean, volume as a Double (0.5), a builtInSoundId, an
   * empty pathForLocal and a null localData, so readers must check localData for null before using
   * it. cashFlowTypeFilter and importance use code strings, not numbers, as their keys, while
   * lotRatio and rateKeta hold Int values.
   */
  val config = Map(
    "version"                       -> "2.15.1_202611201301", // バージョン番号 （+ビルド情報）
    "appTitle"                      -> "ビギナーFX C2",
    "companyId"                     -> "10",
    "channel"                       -> "34",
    "serverAPIVer"                  -> "0174",
    "whiteLabel"                    -> "113",
    "copyright"                     -> "COPYRIGHT(C) Example Corporation ALL RIGHTS RESERVED.",
    "downloadUrl"                   -> "https://www.broker.example/category/login/index.html",
    "companyName"                   -> "Example株式会社",
    "companyTel"                    -> "0120-000-000",
    "companyTelForPin"              -> "0120-000-000",
    "companyMail"                   -> "info@broker.example",
    "fxServiceName"                 -> "ビギナーFX",
    "passkeyAccountLabel"           -> "ビギナーFX",
    "loginSettingKey"               -> "<LOGIN_SETTING_KEY>",
    "appSettingKey"                 -> "<APP_SETTING_KEY>",
    "layoutSettingKey"              -> "<LAYOUT_SETTING_KEY>",
    "secureSettingKey"              -> "<SECURE_SETTING_KEY>",
    "templateSettingKey"            -> "<TEMPLATE_SETTING_KEY>",
    "appIcon"                       -> "/img/app_icon_32px.png",
    "dlgInformationIcon"            -> "/img/dlg_icon_information.png",
    "dlgErrorIcon"                  -> "/img/dlg_icon_error.png",
    "dlgQuestionIcon"               -> "/img/dlg_icon_question.png",
    "dlgWarningIcon"                -> "/img/dlg_icon_warning.png",
    "loginTheme"                    -> "2nd",
    "exurl_services_1"              -> Seq(Map("id" -> "exurl_service", "text" -> "キャンペーン情報"), Map("id" -> "exurl_losscuttool", "text" -> "売買損益・ロスカットシミュレーション"), Map("id" -> "exurl_swapsimulation", "text" -> "スワップシミュレーション"), Map("id" -> "exurl_homepage", "text" -> "ホームページ"), Map("id" -> "exurl_help", "text" -> "ヘルプ")),
    "cfdexurl_services"             -> Seq(Map("id" -> "exurl_fxKozaKaisetsu", "text" -> "FX口座開設申し込み")),
    "exurl_services_2"              -> Seq(Map("id" -> "exurl_about", "text" -> ""), Map("id" -> "exurl_license", "text" -> "ライセンス")),
    "cashFlowTypeFilter"            -> Seq(Seq("ALL" -> "全て", "4" -> "出金のみ", "21" -> "入金のみ"), Seq("25" -> "リアルタイム出金", "1" -> "オンライン入金")),
    "showCashFlowCancel"            -> true,
    "enableSecurePwUnlock"          -> true,
    "showLoginMfa"                  -> true,
    "useLargeCp"                    -> false,
    "YA_OPEN"                       -> Map("mute" -> false, "volume" -> 0.5, "builtInSoundId" -> "contract", "pathForLocal" -> "", "localData" -> null),
    "YA_CLOSE_PROFIT"               -> Map("mute" -> false, "volume" -> 0.5, "builtInSoundId" -> "contract", "pathForLocal" -> "", "localData" -> null),
    "YA_CLOSE_LOSS"                 -> Map("mute" -> false, "volume" -> 0.5, "builtInSoundId" -> "contract", "pathForLocal" -> "", "localData" -> null),
    "AL"                            -> Map("mute" -> false, "volume" -> 0.5, "builtInSoundId" -> "contract", "pathForLocal" -> "", "localData" -> null),
    "REPEAT_AL"                     -> Map("mute" -> false, "volume" -> 0.5, "builtInSoundId" -> "contract", "pathForLocal" -> "", "localData" -> null),
    "soundData"                     -> Map(
      "contract" -> "/snd/contract.wav", "se01" -> "/snd/se01.wav", "se02" -> "/snd/se02.wav", "se03" -> "/snd/se03.wav", "goodjob_04" -> "/snd/goodjob_04.wav",
      "notice" -> "/snd/correct2.wav", "close" -> "/snd/decision9.wav", "error" -> "/snd/switch1.wav"),
    "fontData"                      -> Map(
      "ibm_plex_sans_medium" -> "/font/IBMPlexSans-Medium.ttf", "noto_sans_jp_medium" -> "/font/NotoSansJP-Medium.ttf",
      "biz_udp_gothic_regular" -> "/font/BIZUDPGothic-Regular.ttf", "biz_ud_gothic_bold" -> "/font/BIZUDGothic-Bold.ttf",
      "biz_ud_mincho_regular" -> "/font/BIZUDMincho-Regular.ttf"),
    "licenseData"                   -> Seq(
      Map("id" -> RAlNumFontType.IBM_PLEX_SANS.text, "file" -> "/license/IBMPlexSans_OFL.txt"),
      Map("id" -> RJPFontType.NOTO_SANS_JP.text, "file" -> "/license/NotoSansJP_OFL.txt"),
      Map("id" -> RJPFontType.BIZ_UDPGOTHIC.text, "file" -> "/license/BIZUDPGothic_OFL.txt"),
      Map("id" -> RNewsDetailFontType.BIZ_UDGOTHIC_BOLD.text, "file" -> "/license/BIZUDGothic_Bold_OFL.txt"),
      Map("id" -> RNewsDetailFontType.BIZ_UDMINCHO.text, "file" -> "/license/BIZUDMincho_OFL.txt"),
      Map("id" -> "NLOHMANN_JSON", "file" -> "/license/nlohmann_json.txt")
    ),
    "execSoundType"                 -> Seq(Map("contract" -> "標準"), Map("se01" -> "サウンド1"), Map("se02" -> "サウンド2"), Map("se03" -> "サウンド3"), Map("goodjob_04" -> "サウンド4"), Map("local" -> "自分で指定する")),
    "alertSoundType"                -> Seq(Map("contract" -> "標準"), Map("se01" -> "サウンド1"), Map("se02" -> "サウンド2"), Map("se03" -> "サウンド3"), Map("goodjob_04" -> "サウンド4"), Map("local" -> "自分で指定する")),
    "repeatAlertSoundType"          -> Seq(Map("contract" -> "標準"), Map("se01" -> "サウンド1"), Map("se02" -> "サウンド2"), Map("se03" -> "サウンド3"), Map("goodjob_04" -> "サウンド4"), Map("local" -> "自分で指定する")),
    "informationVendorId"           -> Seq(RNewsVendor.DAW_JONES, RNewsVendor.FXWAVE, RNewsVendor.KLUG, RNewsVendor.REUTERS),
    "economicCalendarType"          -> REconomicCalType.REUTERS,
    "changeableEconomicCalendarType" -> true,
    "importance"                    -> Map("0" -> "熱", "1" -> "激熱", "2" -> "超激熱"),
    "deliveryMailList"              -> Seq('orderFlg, 'executeDeliveryFlg, 'cancelOrderFlg, 'depositFlg, 'alarmDeliveryFlg, 'lossCutDeliveryFlg, 'autoSettlementSettingFlg, 'autoSettlementFlg,
      'swapTransferFlg, 'loginFlg),
    "externalInfoLinkList"          -> Seq(Seq('marketnavi -> "山田太郎のマーケットナビ"), Seq('fxi24HighInterestCurrency -> "FXi24 高金利通貨ニュース")),
    "externalChartMenu"             -> Seq(),
    "exurl_marketnavi"              -> "https://info.broker.example/brokerapl/marketnavi/brokerinfo-sec01.jsp",
    "exurl_service"                 -> "https://www.broker.example/campaign/index.html",
    "exurl_homepage"                -> "https://www.broker.example/",
    "exurl_help"                    -> "https://www.broker.example/inquiry/",
    "exurl_manual"                  -> "https://www.broker.example/manual/java_n/",
    "exurl_qanda"                   -> "https://faq.broker.example/",
    "exurl_fxi24HighInterestCurrency" -> "https://emerging.fxnews.example/broker/",
    "exurl_fxKozaKaisetsu"          -> "https://www.broker.example/startup/",
    "exurl_losscuttool"             -> "https://info.broker.example/brokerapl/category/keisanmini/",
    "exurl_securePwUnlock"          -> "https://info.broker.example/brokerapl/webcustom/MatrixCustomerPass.jsp",
    "exurl_aboutPasskey"            -> "https://www.broker.example/landing/lp_passkey/",
    "exurl_swapsimulation"          -> "https://info.broker.example/brokerapl/calcswapmini/",
    "exurl_fxAmountTransfer"        -> "https://info.broker.example/brokerapl/webcustom/BeginnerCustomerFurikae.jsp",
    "dic"                           -> Map(
      'menunewslabel -> "ニュース",
      'newslisttitle -> "ニュース一覧",
      'userbanklabel -> "登録金融機関"
    ),
    "enableForgotPw"                -> true,  // パスワードを忘却された方 のリンクを表示する場合はtrue
    "lotRatio"                      -> 10,
    "rateKeta"                      -> 7,
    "_terminater"                  -> ""
  )
}
