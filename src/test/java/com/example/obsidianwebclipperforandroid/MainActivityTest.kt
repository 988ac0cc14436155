package com.example.obsidianwebclipperforandroid

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartShowsDefaultTemplateAndTwoEmptySlots() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerTemplates)
        assertEquals(3, list.childCount)
        assertEquals("デフォルト", list.getChildAt(0).findViewById<TextView>(R.id.tvTemplateName).text.toString())
        assertEquals("保存先未設定", list.getChildAt(0).findViewById<TextView>(R.id.tvSavePath).text.toString())
        for (i in 1..2) list.getChildAt(i).findViewById<TextView>(R.id.btnAddSlot)
    }
}
