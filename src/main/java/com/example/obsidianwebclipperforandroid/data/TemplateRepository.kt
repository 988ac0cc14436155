/*
 * Stores the template list as one Gson JSON string in private shared preferences. Each change
 * reads the whole list, edits it and then writes it all back.
 */
package com.example.obsidianwebclipperforandroid.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TemplateRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getAll(): List<Template> {
        // A missing key, a null parse or bad JSON all fall back to the default list, which also
        // overwrites what was stored; a saved empty list "[]" parses to an empty list and stays
        // empty.
        val json = prefs.getString(KEY, null) ?: return initDefaults()
        return try {
            gson.fromJson(json, object : TypeToken<List<Template>>() {}.type) ?: initDefaults()
        } catch (e: Exception) {
            initDefaults()
        }
    }

    fun save(templates: List<Template>) {
        prefs.edit().putString(KEY, gson.toJson(templates)).apply()
    }

    fun upsert(template: Template) {
        val list = getAll().toMutableList()
        val idx = list.indexOfFirst { it.id == template.id }
        // A matching id is replaced in place; a new id is appended only while fewer than three
        // templates exist, otherwise the list is saved unchanged.
        if (idx >= 0) list[idx] = template else if (list.size < 3) list.add(template)
        save(list)
    }

    fun delete(id: String) {
        save(getAll().filter { it.id != id })
    }

    private fun initDefaults(): List<Template> {
        val default = listOf(
            Template(
                name = "デフォルト",
                fields = listOf(
                    FrontmatterField("title",   "{{title}}",     FieldType.TEXT),
                    FrontmatterField("source",  "{{url}}",       FieldType.TEXT),
                    FrontmatterField("tags",    "clippings",     FieldType.LIST),
                    FrontmatterField("created", "{{date}}",      FieldType.DATE)
                )
            )
        )
        save(default)
        return default
    }

    companion object {
        private const val KEY = "templates_list"
    }
}
