/*
 * One frontmatter entry: a name, its value text and a FieldType.
 */
package com.example.obsidianwebclipperforandroid.data

data class FrontmatterField(
    val name: String = "",
    val value: String = "",
    val type: FieldType = FieldType.TEXT
)
