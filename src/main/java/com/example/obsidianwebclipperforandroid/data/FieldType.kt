/*
 * Lists the field kinds, each carrying a Japanese display label and a single-symbol icon.
 */
package com.example.obsidianwebclipperforandroid.data

enum class FieldType(val displayName: String, val icon: String) {
    TEXT("テキスト", "≡"),
    LIST("リスト", "≔"),
    NUMBER("番号", "#"),
    CHECKBOX("チェックボックス", "☐"),
    DATE("日付", "▦"),
    DATETIME("日付＆時間", "◷")
}
