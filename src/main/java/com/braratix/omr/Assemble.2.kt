/*
 * Maps each rest detection class to its duration name and ticks; rest_32th becomes "32nd".
 */
package com.braratix.omr

val REST_DUR = mapOf(
    "rest_whole"   to ("whole" to 1920),
    "rest_half"    to ("half" to 960),
    "rest_quarter" to ("quarter" to 480),
    "rest_eighth"  to ("eighth" to 240),
    "rest_16th"    to ("16th" to 120),
    "rest_32th"    to ("32nd" to 60),
)
