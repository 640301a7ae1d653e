package io.vallavik.sdk.adnetwork.ads

/**
 * What the host asks of one ad; the bid request is built from it.
 */
class AdRequest
