/*
 * Shared constants for notation assembly: tick arithmetic at 480 per quarter, duration and dot
 * tables, the ordered detection class list and its subsets, clef and accidental lookups, and a
 * two-decimal rounding helper. A dotted quarter is 480 × 1.5 = 720 ticks, a double-dotted half 960
 * × 1.75 = 1680. round2 rounds half to even, so 0.125 becomes 12.5, then 12, then 0.12.
 */
package com.braratix.omr

/** 一个四分音符=480ticks。16分=120、半=960。 */
const val PPQ = 480

/** 时值基础类型 -> ticks。 */
val DUR = mapOf(
    "whole" to 1920, "half" to 960, "quarter" to 480,
    "eighth" to 240, "16th" to 120, "32nd" to 60, "grace" to 0,
)

/** 附点倍率：0=无点 1=附点(*1.5) 2=双附点(*1.75)。 */
val DOT_FACTOR = mapOf(0 to 1.0, 1 to 1.5, 2 to 1.75)

/** 检测类别顺序。 */
val CLASSES_V2 = listOf(
    "notehead_open", "notehead_filled", "stem", "beam_flag", "dot",
    "grace_note",
    "rest_whole", "rest_half", "rest_quarter", "rest_eighth", "rest_16th", "rest_32th",
    "clef_treble", "clef_bass", "clef_alto",
    "key_sig", "time_sig",
    "accidental_sharp", "accidental_flat", "accidental_natural", "accidental_double_sharp", "accidental_double_flat",
    "slur", "barline",
)

/** 音符头类别（含装饰音）。 */
val NOTEHEAD_CLASSES = setOf("notehead_open", "notehead_filled", "grace_note")

/** 符干/旗。 */
val STEM_CLASSES = setOf("stem", "beam_flag")

/** 谱号类别 -> 谱号名（treble/bass/alto）。 */
val CLEF_SIGN = mapOf("clef_treble" to "treble", "clef_bass" to "bass", "clef_alto" to "alto")

/** 谱号名 -> 谱号字母。 */
val CLEF_TO_LETTER = mapOf("treble" to "G", "bass" to "F", "alto" to "C")

/**
 * Holds the same six keys as REST_DUR; grace_note is a notehead class but has zero ticks in DUR.
 */
val REST_CLASSES = setOf("rest_whole", "rest_half", "rest_quarter", "rest_eighth", "rest_16th", "rest_32th")
val ACCIDENTAL_CLASSES = setOf("accidental_sharp", "accidental_flat", "accidental_natural", "accidental_double_sharp", "accidental_double_flat")

/** 升降号 -> 半音偏移 / 名称。 */
val ACC_ALTER = mapOf("accidental_sharp" to 1, "accidental_flat" to -1, "accidental_natural" to 0, "accidental_double_sharp" to 2, "accidental_double_flat" to -2)
/**
 * Keyed by the same five accidental classes as ACC_ALTER, whose values are semitone shifts, so
 * double-flat is -2.
 */
val ACC_NAME = mapOf("accidental_sharp" to "sharp", "accidental_flat" to "flat", "accidental_natural" to "natural", "accidental_double_sharp" to "double-sharp", "accidental_double_flat" to "double-flat")

/** 保留两位小数（rint：round-half-even）。 */
fun round2(v: Float): Float =
    (Math.rint((v * 100.0f).toDouble()).toFloat()) / 100.0f
