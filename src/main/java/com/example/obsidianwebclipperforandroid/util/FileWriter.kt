/*
 * Writes Markdown text to a new .md file in a Storage Access Framework folder: the name is cleaned
 * and made unique in that folder, then the document is created and filled with UTF-8 bytes, and
 * any exception gives false.
 */
package com.example.obsidianwebclipperforandroid.util

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

object FileWriter {

    /**
     * @param folderUri SAFフォルダのTree URI
     * @param fileName  ファイル名（拡張子を除く）。サニタイズ・重複回避処理を経て .md を付与する
     * @param content   Markdown本文
     * @return 成功時 true
     */
    fun write(context: Context, folderUri: Uri, fileName: String, content: String): Boolean {
        return try {
            val folder = DocumentFile.fromTreeUri(context, folderUri) ?: return false
            val sanitized = sanitize(fileName)
            val uniqueName = generateUniqueName(folder, sanitized)
            val file = folder.createFile("text/markdown", uniqueName) ?: return false
            context.contentResolver.openOutputStream(file.uri, "wt")?.use { os ->
                os.write(content.toByteArray(Charsets.UTF_8))
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * An existing "note.md" yields "note (2).md", then "note (3).md" and so on, with one findFile
     * lookup per try.
     */
    private fun generateUniqueName(folder: DocumentFile, baseName: String): String {
        val candidate = "$baseName.md"
        if (folder.findFile(candidate) == null) return candidate
        var n = 2
        while (true) {
            val name = "$baseName ($n).md"
            if (folder.findFile(name) == null) return name
            n++
        }
    }

    private fun sanitize(name: String): String {
        // Each of \ / : * ? " < > | becomes an underscore, and a name that is blank after trimming
        // becomes untitled.
        val cleaned = name
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .trim()
            .ifBlank { "untitled" }
        return truncateToBytes(cleaned, 200)
    }

    private fun truncateToBytes(name: String, maxBytes: Int): String {
        if (name.toByteArray(Charsets.UTF_8).size <= maxBytes) return name
        var s = name
        // Leaves room for the ellipsis, which is 3 bytes in UTF-8, so the result never exceeds
        // maxBytes.
        while (s.toByteArray(Charsets.UTF_8).size > maxBytes - 3) s = s.dropLast(1)
        return s.trimEnd() + "…"
    }
}
