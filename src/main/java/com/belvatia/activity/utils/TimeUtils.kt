/*
 * Builds Joda times from SyncTimeHelper's server clock, fixed to one zone so date strings do not
 * follow the device's zone.
 */
package com.belvatia.activity.utils

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object TimeUtils {

    /**
     * Now by the server's clock, in the server's zone (Asia/Shanghai).
     */
    @JvmStatic
    fun now(): DateTime = DateTime(SyncTimeHelper.instance.currentTimeMillis(), DateTimeZone.forID("Asia/Shanghai"))
}
