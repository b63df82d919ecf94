/*
 * Logs in a new installer home, opens the messages screen from MainActivity's message entry, and
 * checks what it shows. Each of its three tabs must show the no-data text. The second navigation
 * icon must open a bulk menu whose first three texts are read-all, delete-all and cancel. The
 * first icon must open the message settings screen. The @After hook removes the saved user token
 * after each test.
 */
package com.ixrario.smart.dev

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ixrario.smart.dev.Taps.click
import com.ixrario.smart.dev.ui.MainActivity
import com.ixrario.smart.dev.utils.SPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Messages: MessageActivity from the Store tab of MainActivity (reached through its manifest entry). */
@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
    @After fun logOut() = SPUtils.getInstance().removeKey("user_token")

    @Test
    fun messagesShowThreeEmptyTabsTheirSettingsAndBulkMenu() {
        val h = InstallerHome("13900140003")
        val main = Screens.launch(Intent(h.hub, MainActivity::class.java))
        // The click below needs R.id.message in MainActivity's layout. If it never appears, the
        // assertion message is the screen's description.
        assertTrue(Screens.describe(main), Screens.waitUntil { main.findViewById<android.view.View>(R.id.message) != null })
        click(main, R.id.message)
        val messages = Screens.next(main)
        assertEquals("MessageActivity", messages.javaClass.simpleName)
        val tabs = messages.findViewById<TabLayout>(R.id.messageIndicator)
        assertEquals(listOf("联动消息", "安防报警", "设备日志"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = messages.findViewById<ViewPager>(R.id.messagePager)
        // Screens.idle() runs after each page change and before the text check. The check looks
        // for the no-data text anywhere in the activity.
        for (i in 0 until 3) {
            pager.currentItem = i
            Screens.idle()
            assertTrue(h.shows(messages, "暂无数据"))
        }
        click(messages, R.id.navIcon2)
        assertEquals(listOf("全部已读", "全部删除", "取消"), Screens.texts(messages).take(3))
        Taps.tap(messages, "取消")
        click(messages, R.id.navIcon)
        val set = Screens.next(messages)
        assertEquals("消息设置", set.findViewById<android.widget.TextView>(R.id.navTitle).text.toString())
    }
}
