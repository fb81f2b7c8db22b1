/*
 * 3725 seconds is 62 × 60 + 5, and minutes keep counting past 59 with no hours.
 */
package com.miberel.siaptpa

import com.miberel.siaptpa.utils.Constant
import org.junit.Assert.assertEquals
import org.junit.Test

class ConstantTest {
    @Test
    fun secondsToStringGivesWholeMinutesAndSeconds() {
        assertEquals("62 : 05", Constant.secondsToString(3725))
    }
}
