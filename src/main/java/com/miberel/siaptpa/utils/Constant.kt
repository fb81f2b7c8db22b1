/*
 * Holds the shared preference file name and formats a count of seconds as minutes and seconds.
 */
package com.miberel.siaptpa.utils

import java.util.concurrent.TimeUnit

object Constant {

    const val prefName = "PreferenceName"

    /**
     * For example, 125 seconds is 2 whole minutes and 125 - 120 = 5 seconds, so the result is "02
     * : 05".
     */
    fun secondsToString(pTime: Int): String {
        return String.format(
            "%02d : %02d",
            TimeUnit.SECONDS.toMinutes(pTime.toLong()),
            TimeUnit.SECONDS.toSeconds(pTime.toLong()) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.SECONDS.toMinutes(
                    pTime.toLong()
                )
            )
        )
    }

}
