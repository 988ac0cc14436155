/*
 * A clip template with frontmatter fields, body and file name formats and a folder URI; ids
 * default to a random UUID.
 */
package com.example.obsidianwebclipperforandroid.data

import java.util.UUID

data class Template(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val fields: List<FrontmatterField> = emptyList(),
    val bodyFormat: String = "{{content}}",
    val fileNameFormat: String = "{{title}}",
    val saveFolderUri: String = ""
)
