/*
 * Holds one unmatched detection's class, box, confidence and reason, with equality defined by
 * content.
 */
package com.braratix.omr

data class Unmatched(
    val cls: String,
    val bbox: FloatArray,
    val confidence: Float,
    val reason: String,
    val detId: String = "",
) {
    // Equality ignores confidence and reason; the box is compared by content.
    override fun equals(other: Any?) =
        other is Unmatched && cls == other.cls && bbox.contentEquals(other.bbox) && detId == other.detId
    /**
     * Hashes only cls and detId, both compared in equals, so equal records always share a hash.
     */
    override fun hashCode(): Int {
        var h = cls.hashCode()
        h = 31 * h + detId.hashCode()
        return h
    }
}
