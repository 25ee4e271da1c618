/*
 * Pairs a detected slur with a chord at each end, both null until assigned.
 */
package com.braratix.omr

class SlurLink(val det: Detection, val staff: Staff) {
    var left: Chord? = null
    var right: Chord? = null
}
