/*
 * Draws price alerts on a chart, each as a horizontal line at its rate with an icon on that line,
 * and supports hit-testing and dragging them. An alert's horizontal place is a fraction of the
 * movable width (priceAreaLeft minus icon width), with defaultPos used when pos is empty. Every
 * method derives the pixel x from that fraction, so drawing, hit-testing and moving stay in
 * agreement. Enabled alerts use alertColor and the rest use alertHitColor.
 */
package chart

import chart.ChartDecoratorView._
import ui.UI.Graph
import ui.{Size, Rect, Style}

import raptor.Alert

object AlertDeco {

	private val alertIconSize = Size(16, 16)
	private val xPointsUpper = Array[Int](0, 3, 3, 4, 4, 5, 7, 7, 8, 8, 10, 11, 11, 12, 12, 15)
	private val yPointsUpper = Array[Int](12, 9, 5, 4, 3, 2, 2, 0, 0, 2, 2, 3, 4, 5, 9, 12)
	private val xPointsLower = Array[Int](6, 9, 8, 7)
	private val yPointsLower = Array[Int](14, 14, 15, 15)

	def paintLines(g:Graph, view:ChartDecoratorView, alerts:TraversableOnce[Alert]):Unit = {
		g.g2.setStroke(view.lineStroke)

		alerts foreach {alert =>
			val color = if (alert.isEnabled) view.design.alertColor else view.design.alertHitColor
			g.color = color

			val y = view.priceToClientPosY(alert.rate)
			// Example: fraction 0.5 with priceAreaLeft 216 gives 0.5 × (216 − 16) = 100 pixels.
			val x = (alert.pos.getOrElse(alert.defaultPos) * (view.priceAreaLeft - alertIconSize.w)).toInt
			// The line is split around the icon, stopping 2 pixels into it and resuming 3 pixels
			// before its right edge.
			g.g2.drawLine(0, y, x + 2, y)
			g.g2.drawLine(x + alertIconSize.w - 3, y, view.width, y)
		}
	}

	def paintIcons(g:Graph, view:ChartDecoratorView, alerts:TraversableOnce[Alert]):Unit = {
		alerts foreach {a =>
			val color = (if (a.isEnabled) view.design.alertColor else view.design.alertHitColor)
			g.color = color

			val x = (a.pos.getOrElse(a.defaultPos) * (view.priceAreaLeft - alertIconSize.w)).toInt
			val y = view.priceToClientPosY(a.rate) - alertIconSize.h / 2

			// Polygon points are icon-local, so the origin moves to the icon corner and is
			// restored afterwards, leaving later drawing on g untranslated.
			g.g2.translate(x, y)
			g.sg.fillPolygon(xPointsUpper, yPointsUpper, xPointsUpper.length)
			g.sg.drawPolygon(xPointsUpper, yPointsUpper, xPointsUpper.length)
			g.sg.drawPolygon(xPointsLower, yPointsLower, xPointsLower.length)
			g.g2.translate(-x, -y)
		}
	}

	def paintAsFloating(g:Graph, view:ChartDecoratorView, a:Alert):Unit = {
		g.transparent {g =>
			val color = if (a.isEnabled) view.design.alertColor else view.design.alertHitColor
			g.color = color

			// アイコン描画
			val x = (a.pos.getOrElse(a.defaultPos) * (view.priceAreaLeft - alertIconSize.w)).toInt
			val y = view.priceToClientPosY(a.rate) - alertIconSize.h / 2

			g.g2.translate(x, y)
			g.sg.fillPolygon(xPointsUpper, yPointsUpper, xPointsUpper.length)
			g.sg.drawPolygon(xPointsUpper, yPointsUpper, xPointsUpper.length)
			g.sg.drawPolygon(xPointsLower, yPointsLower, xPointsLower.length)
			g.g2.translate(-x, -y)

			// ラベル描画
			val text = a.rate.toString
			g.font = view.design.crossLineFont
			g.draw(text, 0, 0, x, y, Style.RIGHT, Style.BOTTOM)

			// 線
			val hy = view.priceToClientPosY(a.rate)
			g.g2.drawLine(0, hy, x + 2, hy)
			g.g2.drawLine(x + alertIconSize.w - 3, hy, view.width, hy)
		}
	}

	/**
	 * The icon rectangle is centred vertically on the rate line; when icons overlap, the first
	 * alert in iteration order wins.
	 */
	def findHitAlert(view:ChartDecoratorView, alerts:TraversableOnce[Alert], p:ClientPos):Option[Alert] = {
		val (px, py) = p
		val (w, h) = alertIconSize.asTuple2
		alerts.find{a =>
			val x = (a.pos.getOrElse(a.defaultPos) * (view.priceAreaLeft - alertIconSize.w)).toInt
			val y = view.priceToClientPosY(a.rate)
			val iconRect = Rect(x, y - h / 2, w, h)
			iconRect.contains(px, py)
		}
	}

	def createMovedAlert(src:Alert, view:ChartDecoratorView, dx:Int, dy:Int):Alert = {
		val newPos = dx match {
			// A zero dx keeps pos unchanged, so an alert still on its default stays unset.
			case 0 =>
				src.pos
			case _ =>
				val alertMovableRange = view.priceAreaLeft - alertIconSize.w
				val nowX = src.pos.getOrElse(src.defaultPos) * (view.priceAreaLeft - alertIconSize.w)
				// x decreases by dx and is clamped to [0, range]. Example: range 200, pos 0.5, dx
				// 30 gives 70, stored as 0.35.
				val newX = ((nowX - dx) max 0.0) min alertMovableRange
				Some(newX / alertMovableRange)
		}
		val newRate = dy match {
			case 0 =>
				src.rate
			case _ =>
				val nowY = view.priceToClientPosY(src.rate) // アラートレートの現在表示座標
				// The rate goes to pixels, shifts by −dy, and converts back through the chart's
				// price scale.
				view.clientToPrice(nowY - dy)               // 動かした後の座標からアラートレート求める
		}
		// Only rate and pos change; every other field is passed through from src.
		new Alert(src.id, src.cpCode, src.bidAsk, newRate, src.isEnabled, newPos, src.defaultPos,
			src.dispAfterHit, src.hitTime, src.toastType, src.soundKind, src.playInfo)
	}
}
