package com.example.obsidianwebclipperforandroid

/**
 * テンプレートで使える変数（ラベル, 変数）
 */
object TemplateVariables {
    /** フィールド値入力用 — 自動生成可能な変数 */
    val FIELD_VALUE = listOf(
        "タイトル" to "{{title}}",
        "URL"      to "{{url}}",
        "日付"     to "{{date}}",
        "日時"     to "{{datetime}}"
    )
}
