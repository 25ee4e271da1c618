/*
 * Ties a stem detection to its staff and collects the heads and flags attached to it.
 */
package com.braratix.omr

class Stem(val det: Detection, val staff: Staff) {
    var used = true
    val heads = mutableListOf<Head>()
    var direction = "up"
    val flags = mutableListOf<Detection>()
    var levels = 0
}
