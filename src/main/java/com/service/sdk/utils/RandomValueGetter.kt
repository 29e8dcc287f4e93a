/*
 * Wraps Kotlin's default Random to return an int from `from` (inclusive, default 0) up to `until`
 * (exclusive).
 */
package com.service.sdk.utils

import kotlin.random.Random

class RandomValueGetter {
    /**
     * Kotlin's nextInt throws IllegalArgumentException when until is not above from.
     */
    fun getInt(from: Int = 0, until: Int): Int = Random.nextInt(from, until)
}
