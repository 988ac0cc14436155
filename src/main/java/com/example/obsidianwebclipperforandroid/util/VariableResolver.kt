/*
 * Replaces five literal placeholders in a template with the title, URL, content and the local date
 * and time.
 */
package com.example.obsidianwebclipperforandroid.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object VariableResolver {

    fun resolve(
        template: String,
        title: String,
        url: String,
        content: String = ""
    ): String {
        // Only one clock read, so {{date}} and {{datetime}} agree within a call.
        val now = LocalDateTime.now()
        // Replacements run in sequence, so a "{{date}}" inside the title or content is also
        // replaced.
        return template
            .replace("{{title}}", title)
            .replace("{{url}}", url)
            .replace("{{content}}", content)
            .replace("{{date}}", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
            .replace("{{datetime}}", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
    }

    fun currentDate(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

    fun currentDatetime(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
}
