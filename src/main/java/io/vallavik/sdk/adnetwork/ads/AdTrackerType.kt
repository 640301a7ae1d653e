/*
 * Tracker kinds; AdManagerTest expects the name in tracker log lines.
 */
package io.vallavik.sdk.adnetwork.ads

enum class AdTrackerType { VIEWABLE }
