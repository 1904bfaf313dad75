package com.belvatia.activity.ui.main

import com.belvatia.activity.AppTest
import org.junit.Test
import org.robolectric.Robolectric
import java.io.PrintStream

class MainProbeTmp : AppTest() {
    @Test
    fun probe() {
        for (orig in listOf(System.out, System.err)) {
            val p = object : PrintStream(orig, true) {
                override fun format(format: String, vararg args: Any?): PrintStream {
                    if (format.contains("Invalid ID")) Exception("PROBE").printStackTrace(orig)
                    return super.format(format, *args)
                }
                override fun printf(format: String, vararg args: Any?): PrintStream = format(format, *args)
                override fun println(x: String?) {
                    if (x?.contains("Invalid ID") == true) Exception("PROBE").printStackTrace(orig)
                    super.println(x)
                }
                override fun print(x: String?) {
                    if (x?.contains("Invalid ID") == true) Exception("PROBE").printStackTrace(orig)
                    super.print(x)
                }
            }
            if (orig === System.out) System.setOut(p) else System.setErr(p)
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { visibleTexts(a).any { it.contains("Unit") } }
    }
}
