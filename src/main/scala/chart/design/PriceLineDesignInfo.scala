package chart.design

import java.awt.{BasicStroke, Color}

import app.FontInfo

/** 水平の価格線とその価格ラベルのデザイン */
class PriceLineDesignInfo(val lineStroke: BasicStroke, val lineColor: Color, val fillColor: Color, val font: FontInfo, val fontColor: Color)
