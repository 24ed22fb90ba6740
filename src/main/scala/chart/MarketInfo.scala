/*
 * Builds trading sessions for three markets, each with an id, open and close times and a colour;
 * summer time moves both ends one hour earlier.
 */
package chart

import java.awt._

import raptor.RTime

object MarketInfo {
  def buildNyc(isSummerTime:Boolean, color:Color) = {
    val n = if(isSummerTime) 1 else 0 
    // Close hours run past 24 rather than wrapping, for example 22 to 31, or 21 to 30 in summer
    // time.
    new MarketInfo("nyc", new RTime(22 - n,0,0), new RTime(31 - n, 0 ,0), color)
  }

  def buildLdn(isSummerTime:Boolean, color:Color) = {
    val n = if(isSummerTime) 1 else 0 
    new MarketInfo("ldn", new RTime(17 - n,0,0), new RTime(27 - n, 0 ,0), color)
  }

  
  def buildJpn(isSummerTime:Boolean, color:Color) = {
    val n = if(isSummerTime) 1 else 0 
    new MarketInfo("jpn", new RTime(9 - n,0,0), new RTime(17 - n, 0 ,0), color)
  }
}

class MarketInfo(val id:String, val open:RTime, val close:RTime, val color:Color)
