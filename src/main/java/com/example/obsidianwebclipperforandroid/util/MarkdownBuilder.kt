/*
 * Builds a Markdown note: when there are fields, a YAML frontmatter block between "---" lines with
 * one entry per field formatted by its type, then a blank line and the body format with
 * placeholders filled in by VariableResolver.resolve. build first resolves placeholders inside
 * each field value, while buildFromResolvedValues writes the values as given. Blank values fall
 * back by type to 0, false, or the current date or datetime.
 */
package com.example.obsidianwebclipperforandroid.util

import com.example.obsidianwebclipperforandroid.data.FieldType
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import com.example.obsidianwebclipperforandroid.data.Template

object MarkdownBuilder {

    /**
     * Field values are written as given, text ones escaped; only the body format gets placeholders replaced here.
     */
    fun buildFromResolvedValues(
        fields: List<FrontmatterField>,
        bodyFormat: String,
        title: String,
        url: String,
        content: String
    ): String = buildString {
        // With no fields, no "---" delimiters are written and the output is just the resolved
        // body.
        if (fields.isNotEmpty()) {
            appendLine("---")
            fields.forEach { field ->
                val v = field.value  // already resolved
                when (field.type) {
                    FieldType.TEXT -> appendLine("${field.name}: \"${quoted(v)}\"")
                    FieldType.LIST -> {
                        if (v.isBlank()) appendLine("${field.name}:")
                        else {
                            // Comma-separated text becomes a YAML block list with blank entries
                            // dropped, e.g. "a, ,b" gives "  - a" and "  - b" on separate lines;
                            // an item cannot itself contain a comma.
                            val items = v.split(",").map { it.trim() }.filter { it.isNotBlank() }
                                .joinToString("\n") { "  - $it" }
                            appendLine("${field.name}:\n$items")
                        }
                    }
                    // Number and checkbox values are written unquoted and unchecked, so any text
                    // passes through as is.
                    FieldType.NUMBER -> appendLine("${field.name}: ${v.ifBlank { "0" }}")
                    FieldType.CHECKBOX -> appendLine("${field.name}: ${v.ifBlank { "false" }}")
                    FieldType.DATE -> appendLine("${field.name}: ${v.ifBlank { VariableResolver.currentDate() }}")
                    FieldType.DATETIME -> appendLine("${field.name}: ${v.ifBlank { VariableResolver.currentDatetime() }}")
                }
            }
            appendLine("---")
            appendLine()
        }
        // Content is inserted into the body without escaping.
        append(VariableResolver.resolve(bodyFormat, title, url, content))
    }

    /**
     * Gives the same output as buildFromResolvedValues except that each field value goes through
     * resolve first.
     */
    fun build(
        template: Template,
        title: String,
        url: String,
        content: String = ""
    ): String = buildString {
        if (template.fields.isNotEmpty()) {
            appendLine("---")
            template.fields.forEach { field ->
                val v = VariableResolver.resolve(field.value, title, url, content)
                when (field.type) {
                    FieldType.TEXT -> appendLine("${field.name}: \"${quoted(v)}\"")
                    FieldType.LIST -> {
                        if (v.isBlank()) appendLine("${field.name}:")
                        else {
                            val items = v.split(",").map { it.trim() }.filter { it.isNotBlank() }
                                .joinToString("\n") { "  - $it" }
                            appendLine("${field.name}:\n$items")
                        }
                    }
                    FieldType.NUMBER -> appendLine("${field.name}: ${v.ifBlank { "0" }}")
                    FieldType.CHECKBOX -> appendLine("${field.name}: ${v.ifBlank { "false" }}")
                    FieldType.DATE -> appendLine("${field.name}: ${v.ifBlank { VariableResolver.currentDate() }}")
                    FieldType.DATETIME -> appendLine("${field.name}: ${v.ifBlank { VariableResolver.currentDatetime() }}")
                }
            }
            appendLine("---")
            appendLine()
        }
        append(VariableResolver.resolve(template.bodyFormat, title, url, content))
    }

    /** Escapes a value for a double-quoted YAML string, so quotes and line breaks stay inside it. */
    private fun quoted(v: String) =
        v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
}
