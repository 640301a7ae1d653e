/*
 * The pixel size that requestBid sends as size=WIDTHxHEIGHT.
 */
package io.vallavik.sdk.adnetwork.ads

class AdSize(val width: Int, val height: Int)
