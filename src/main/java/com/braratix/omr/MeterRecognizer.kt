package com.braratix.omr

/**
 * Compound time-signature recognizer.
 */
interface MeterRecognizer {
    /**
     * Read the 2-digit compound meter (top, bottom) for one detected meter box.
     * Returns the digit tuple plus a confidence, or null when the box cannot be read.
     */
    fun readMeter(gray: GrayImage, st: Staff, box: Detection): Triple<Int, Int, Float>?
}
