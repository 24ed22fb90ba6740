/*
 * Builds a radio group for choosing a CommentDisplayType, with eight radios and two
 * CommentAttrConfig panels. The text and rate-label radios each get an indented panel below them,
 * and the six icon radios sit in a grid of two rows and three columns. Each radio's id is the
 * symbol of the type's code, which lets setValue and getValue work with plain code strings.
 */
package contents

import ui.Layout.CenterOffsetValue
import ui.{Compo, RadioGroup, RadioItem, RadioToggler, PopupRoot}
import assist.MultiRow
import contents.CommentDisplayType as T

class RadioDisplay(using val popupRoot: PopupRoot) extends RadioGroup, MultiRow, CenterOffsetValue:
    def createRadio(commentDisplayType: CommentDisplayType): Compo = RadioItem(Symbol(commentDisplayType.code), commentDisplayType.text)
    val textRadio        = createRadio(T.Text)
    val rateLabelRadio   = createRadio(T.RateLabel)
    val smileIconRadio   = createRadio(T.SmileIcon)
    val cryIconRadio     = createRadio(T.CryIcon)
    val heartIconRadio   = createRadio(T.HeartIcon)
    val starIconRadio    = createRadio(T.StarIcon)
    val sunIconRadio     = createRadio(T.SunIcon)
    val clockRadio       = createRadio(T.ClockIcon)

    append(textRadio)
    append(rateLabelRadio)
    append(smileIconRadio)
    append(cryIconRadio)
    append(heartIconRadio)
    append(starIconRadio)
    append(sunIconRadio)
    append(clockRadio)

    /**
     * Two separate panels: the first is laid out under the text radio, the second under the
     * rate-label radio.
     */
    val commentAttrConfig   = CommentAttrConfig(popupRoot)
    val rateLabelAttrConfig = CommentAttrConfig(popupRoot)
    append(commentAttrConfig)
    append(rateLabelAttrConfig)

    padding(0, 0, 0, 0)
    val vGap = 8
    val hGap = 24
    val indent = 16
    onMeasure = () =>
        children.foreach(_.doMeasure())
        var h = padding.top_bottom
        // one entry per laid-out row; the icons take two rows
        for( x <- Seq(textRadio, commentAttrConfig, rateLabelRadio, rateLabelAttrConfig, smileIconRadio, starIconRadio) )
            h += x.scroll.h + vGap
        (340, h)

    onLayout = () =>
        var x = padding.left
        var y = padding.top
        // Children are laid out before any offsets are set, because the placement below reads
        // their scroll sizes.
        children.foreach(_.doLayout())
        textRadio.offset(x, y)
        y += textRadio.scroll.h + vGap
        x = padding.left + indent
        commentAttrConfig.offset(x, y)
        y += commentAttrConfig.scroll.h + vGap
        
        x = padding.left
        rateLabelRadio.offset(x, y)
        y += rateLabelRadio.scroll.h + vGap
        x = padding.left + indent
        rateLabelAttrConfig.offset(x, y)
        y += rateLabelAttrConfig.scroll.h + vGap

        // icon radios are placed in a grid of two rows by three columns
        val iconW = Seq(smileIconRadio, cryIconRadio, heartIconRadio, starIconRadio, sunIconRadio, clockRadio).map(_.scroll.w).max + hGap
        smileIconRadio.offset(padding.left, y)
        cryIconRadio.offset(padding.left + iconW, y)
        heartIconRadio.offset(padding.left + iconW * 2, y)
        y += heartIconRadio.scroll.h + vGap
        starIconRadio.offset(padding.left, y)
        sunIconRadio.offset(padding.left + iconW, y)
        clockRadio.offset(padding.left + iconW * 2, y)

    def getCenterOffsetY = 8

    def selectedItem = children.collect{case a: RadioToggler => a}.find(_.isCheck)

    def setValue(value: String): Unit =
        val _id = Symbol(value)
        for a <- children.collect{case a: RadioToggler => a} do
            // Only a radio whose id matches is checked. A value matching no radio unchecks them
            // all.
            a.isCheck = (a.id == _id)

    /**
     * Throws if no radio is checked, since the Option's get is called on None.
     */
    def getValue: String = selectedItem.get.id.name

    def setRepeatMode(b: Boolean): Unit =
        // Icon radios are left out, so they stay enabled in repeat mode.
        for (x <- Seq(textRadio, rateLabelRadio, commentAttrConfig, rateLabelAttrConfig))
            x.isEnabled = !b
