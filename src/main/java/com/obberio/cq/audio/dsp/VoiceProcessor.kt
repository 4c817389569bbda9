package com.obberio.cq.audio.dsp

// Level conversions
private const val DB_PER_DECADE = 20.0
/**
 * At this floor, 20 * log10(1e-6) gives -120 dB, below the -96 dB silence floor.
 */
private const val MIN_LINEAR_FOR_DB = 1e-06
private const val SILENCE_FLOOR_DB = -96.0
private const val MS_TO_SECONDS = 0.001

// 16-bit PCM scaling
private const val PCM16_MAX_POSITIVE = 32767.0
/**
 * Dividing by 32768 maps -32768 to exactly -1.0, while 32767 maps to about 0.99997.
 */
private const val PCM16_SCALE = 32768.0

// Optical compressor defaults
private const val OPTO_DEFAULT_ATTACK_MS = 10.0
private const val OPTO_DEFAULT_FAST_RELEASE_MS = 60.0
private const val OPTO_DEFAULT_MAKEUP_DB = 8.0
private const val OPTO_DEFAULT_RATIO = 3.0
private const val OPTO_DEFAULT_SLOW_RELEASE_MS = 100.0
private const val OPTO_DEFAULT_THRESHOLD_DB = -30.0

// Leveler defaults
private const val LEVELER_DEFAULT_ATTACK_MS = 300.0
private const val LEVELER_DEFAULT_MAX_BOOST_DB = 30.0
private const val LEVELER_DEFAULT_MAX_CUT_DB = 20.0
private const val LEVELER_DEFAULT_RELEASE_MS = 20.0
private const val LEVELER_DEFAULT_TARGET_DB = -28.0
