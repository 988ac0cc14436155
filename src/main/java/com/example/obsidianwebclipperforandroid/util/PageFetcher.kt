/*
 * Downloads a page with Jsoup, picks a content element, strips noise elements, and converts the
 * rest to Markdown by mutual recursion between nodeToMarkdown and innerMarkdown. Returns the page
 * title and trimmed Markdown; any exception yields an empty title and content, so callers cannot
 * tell a failure from an empty page.
 */
package com.example.obsidianwebclipperforandroid.util

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

object PageFetcher {

    fun fetch(urlString: String): PageInfo {
        return try {
            // Jsoup's get() throws on non-2xx responses and non-HTML content types by default;
            // those, and the 10-second timeout, land in the catch below.
            val doc = Jsoup.connect(urlString)
                .userAgent("Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36")
                .timeout(10_000)
                .get()

            val title = doc.title()

            // Tries article, then main, then role=main, falling back to the whole body; the class
            // selectors below match substrings, so class="subheader" is removed too.
            val contentEl = doc.selectFirst("article")
                ?: doc.selectFirst("main")
                ?: doc.selectFirst("[role=main]")
                ?: doc.body()

            // Remove noise: navigation, ads, sidebars, comments, related articles, scripts
            contentEl.select(
                "nav, header, footer, aside, script, style, " +
                "[class*=nav], [class*=header], [class*=footer], " +
                "[class*=sidebar], [class*=widget], [class*=advert], " +
                "[class*=banner], [class*=share], [class*=related], " +
                "[class*=comment], [class*=menu], " +
                "[role=navigation], [role=complementary], [role=banner], [role=contentinfo]"
            ).remove()

            val markdown = elementToMarkdown(contentEl)
            PageInfo(title = title, content = markdown.trim())
        } catch (e: Exception) {
            // Network, timeout and parse failures all collapse to empty strings.
            PageInfo("", "")
        }
    }

    private fun elementToMarkdown(element: Element): String = buildString {
        element.childNodes().forEach { node -> append(nodeToMarkdown(node)) }
    }

    private fun nodeToMarkdown(node: Node): String = when (node) {
        is TextNode -> {
            // A whitespace-only text node becomes empty, so "<b>a</b> <i>b</i>" renders as
            // "**a***b*".
            val text = node.text().replace("[ \\t]+".toRegex(), " ")
            if (text.isNotBlank()) text else ""
        }
        is Element -> when (node.tagName().lowercase()) {
            "h1" -> "\n# ${node.text()}\n\n"
            "h2" -> "\n## ${node.text()}\n\n"
            "h3" -> "\n### ${node.text()}\n\n"
            "h4" -> "\n#### ${node.text()}\n\n"
            "h5", "h6" -> "\n##### ${node.text()}\n\n"
            "p" -> "\n${innerMarkdown(node)}\n"
            "br" -> "\n"
            "hr" -> "\n---\n"
            "strong", "b" -> "**${innerMarkdown(node)}**"
            "em", "i" -> "*${innerMarkdown(node)}*"
            "a" -> {
                // absUrl resolves against the page's URL; the raw attribute is the fallback. A
                // link missing either text or href becomes plain text.
                val href = node.absUrl("href").ifBlank { node.attr("href") }
                val text = node.text()
                if (href.isNotBlank() && text.isNotBlank()) "[$text]($href)" else text
            }
            "img" -> {
                val src = node.absUrl("src").ifBlank { node.attr("src") }
                val alt = node.attr("alt")
                if (src.isBlank()) "" else "![$alt]($src)"
            }
            "blockquote" -> "\n> " + node.text().replace("\n", "\n> ") + "\n"
            "code" -> "`${node.text()}`"
            "pre" -> "\n```\n${node.text()}\n```\n"
            "ul" -> "\n" + node.children()
                .filter { it.tagName() == "li" }
                .joinToString("\n") { "- ${it.text()}" } + "\n"
            "ol" -> "\n" + node.children()
                .filter { it.tagName() == "li" }
                .mapIndexed { i, el -> "${i + 1}. ${el.text()}" }
                .joinToString("\n") + "\n"
            "li" -> "- ${innerMarkdown(node)}\n"
            "div" -> innerMarkdown(node)
            "span" -> innerMarkdown(node)
            "article", "main", "section" -> innerMarkdown(node)
            "figure" -> innerMarkdown(node)
            "figcaption" -> innerMarkdown(node)
            "time" -> innerMarkdown(node)
            "address" -> innerMarkdown(node)
            else -> innerMarkdown(node)
        }
        else -> ""
    }

    /**
     * Collapses runs of three or more newlines to two, e.g. "\n\n\n\n" to "\n\n"; the top-level
     * elementToMarkdown does not.
     */
    private fun innerMarkdown(element: Element): String {
        val sb = StringBuilder()
        element.childNodes().forEach { sb.append(nodeToMarkdown(it)) }
        return sb.toString().replace("\n{3,}".toRegex(), "\n\n")
    }

    data class PageInfo(val title: String, val content: String)
}
