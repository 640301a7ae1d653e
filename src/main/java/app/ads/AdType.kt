/*
 * The ad kinds; requestBid puts the name in the type parameter.
 */
package app.ads

enum class AdType { BANNER, VIDEO }
