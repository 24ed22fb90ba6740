/*
 * Converts between java.awt.Color and hex strings, derives new colors by scaling, blending or
 * replacing alpha, and converts between RGB in 0–255 and HSV given as whole degrees and
 * percentages. The methods share no state and can be called in any order.
 */
package util

import java.awt.Color

object ColorUtil {
	/**
	 * The first character is dropped by tail and the string length picks the format, so "#F80"
	 * gives 255,136,0 with opaque alpha, and any other length gives opaque black.
	 */
	def parse(s:String) = {
		val n = java.lang.Long.parseLong(s.tail, 16)

		val (r, g, b, a) = s.length match {
		// A single hex digit becomes a byte by multiplying it by 16 and adding it again, so F
		// becomes 255.
		case 4 => // #RGB
				(
					(n >> 8 & 0xF) * 16 + (n >> 8 & 0xF),
					(n >> 4 & 0xF) * 16 + (n >> 4 & 0xF),
					(n      & 0xF) * 16 + (n      & 0xF),
					0xFF
				)
		case 5 => // #RGBA
				(
					(n >> 12 & 0xF) * 16 + (n >> 12 & 0xF),
					(n >>  8 & 0xF) * 16 + (n >>  8 & 0xF),
					(n >>  4 & 0xF) * 16 + (n >>  4 & 0xF),
					(n       & 0xF) * 16 + (n       & 0xF)
				)
		case 7 => // #RRGGBB
				(
					(n >> 16 & 0xFF),
					(n >> 8 & 0xFF),
					(n      & 0xFF),
					0xFF
				)
		case 9 => // #RRGGBBAA
				(
					(n >> 24 & 0xFF),
					(n >> 16 & 0xFF),
					(n >>  8 & 0xFF),
					(n       & 0xFF)
				)
		case _ => (0,0,0,0xFF)
		}

		// The tuple mixes Long components with Int literals, so its elements are typed Any and
		// each is narrowed back to Int here before the Color is built.
		def asInt(c:Any):Int = c match{
			case l:java.lang.Long => l.toInt
			case i:java.lang.Integer => i
			case l:Long => l.toInt
		}

		new Color(asInt(r), asInt(g), asInt(b), asInt(a))
	}

	def toString(color:Color) = {
		var r = Integer.toHexString(color.getRed).toUpperCase
		var g = Integer.toHexString(color.getGreen).toUpperCase
		var b = Integer.toHexString(color.getBlue).toUpperCase
		// Single-digit hex values are padded to two digits, so the result is always seven
		// characters with no alpha.
		r = if (r.length < 2) "0" + r else r
		g = if (g.length < 2) "0" + g else g
		b = if (b.length < 2) "0" + b else b
		val rgb = "#" + r + g + b
		rgb
	}

	def toRGBAString(color:Color) = {
		var r = Integer.toHexString(color.getRed).toUpperCase
		var g = Integer.toHexString(color.getGreen).toUpperCase
		var b = Integer.toHexString(color.getBlue).toUpperCase
		var a = Integer.toHexString(color.getAlpha).toUpperCase
		r = if (r.length < 2) "0" + r else r
		g = if (g.length < 2) "0" + g else g
		b = if (b.length < 2) "0" + b else b
		a = if (a.length < 2) "0" + a else a
		val rgba = "#" + r + g + b + a
		rgba
	}

	/**
	 * Only the color channels are scaled by r and clamped to 0–255, and alpha is kept; a factor of
	 * 0.5 turns 200 into 100.
	 */
	def brightness(c:Color, r:Float) =
		new Color(
			(c.getRed*r).toInt.max(0).min(255),
			(c.getGreen*r).toInt.max(0).min(255),
			(c.getBlue*r).toInt.max(0).min(255),
			c.getAlpha
		)

	/**
	 * Linear mix where ratio 0 gives c1's channels and 1 gives c2's; alpha is mixed too, so 0.25
	 * between alphas 0 and 200 gives 50.
	 */
	def blend(c1:Color, c2:Color, ratio:Float) ={
		val nratio = 1f - ratio
		new Color(
			(c1.getRed*nratio   + c2.getRed*ratio).toInt.max(0).min(255),
			(c1.getGreen*nratio + c2.getGreen*ratio).toInt.max(0).min(255),
			(c1.getBlue*nratio  + c2.getBlue*ratio).toInt.max(0).min(255),
			(c1.getAlpha*nratio  + c2.getAlpha*ratio).toInt.max(0).min(255)
		)
	}

	def blendAlpha(c:Color, alpha:Int) =
		new Color(c.getRed, c.getGreen, c.getBlue, alpha.min(255).max(0))


	/**
	 * Hue comes back in degrees and saturation and value as floored percentages; (255,0,0) gives
	 * (0,100,100), and any grey gives hue and saturation 0.
	 */
	def rgb2hsv(r:Int, g:Int, b:Int) = {
		val max = r.max(g).max(b)
		val min = r.min(g).min(b);
		var h1 = 0.0
		var s1 = 0.0
		val v1 = max;

		if (max != min) {
			if (max == r) {
				// Integer division truncates the hue before the negative wrap below; when two
				// channels tie for max, the later branch overwrites h1.
				h1 = 60*(g - b)/(max - min) + 0
			}

			if (max == g) {
				h1 = 60*(b - r)/(max - min) + 120
			}

			if (max == b) {
				h1 = 60*(r - g)/(max - min) + 240
			}

			s1 = (max - min).toDouble / max;
		}

		if (h1 < 0) h1 += 360

		(math.floor(h1).toInt, math.floor(s1*100).toInt, math.floor(v1.toDouble/255*100).toInt)
	}

	def hsv2rgb(h:Int, s:Int, v:Int) = {
		var r1      = 0.0
		var g1      = 0.0
		var b1      = 0.0
		val doubleH = if (h == 360) 0.0 else h.toDouble // 360 degrees is the same hue as 0
		val double255S = s.toDouble * 255 / 100
		val double255V = v.toDouble * 255 / 100

		val max = double255V
		// min is the lowest channel, found by scaling value down by saturation, so s=100 gives 0
		// and s=0 gives max.
		val min = max - double255S / 255 * max

		if (s == 0){
			val paramR = math.floor(double255V).toInt
			val paramG = math.floor(double255V).toInt
			val paramB = math.floor(double255V).toInt

			(paramR, paramG, paramB)
		} else {
			// The 60-degree sector decides which channel is max, which is min and which is
			// interpolated; (120,100,100) falls in sector 2 and gives (0,255,0).
			math.floor(doubleH / 60) match {
			case 0.0 => {
				r1 = max
				g1 = doubleH / 60 * (max - min)+ min
				b1 = min
			}

			case 1.0 => {
				r1 = (120 - doubleH) / 60 * (max - min) + min
				g1 = max
				b1 = min
			}

			case 2.0 => {
				r1 = min
				g1 = max
				b1 = (doubleH - 120) / 60 * (max - min) + min
			}

			case 3.0 => {
				r1 = min
				g1 = (240 - doubleH) / 60 * (max - min)  + min
				b1 = max
			}

			case 4.0 => {
				r1 = (doubleH - 240) / 60 * (max - min) + min
				g1 = min
				b1 = max
			}

			case 5.0 => {
				r1 = max
				g1 = min
				b1 = (360 - doubleH) / 60 * (max - min) + min
			}

			case _ =>
			}

			val paramR = math.floor(r1).toInt
			val paramG = math.floor(g1).toInt
			val paramB = math.floor(b1).toInt

			(paramR, paramG, paramB)
		}
	}
}
