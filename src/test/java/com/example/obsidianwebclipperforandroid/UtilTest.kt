package com.example.obsidianwebclipperforandroid

import com.example.obsidianwebclipperforandroid.data.FieldType
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import com.example.obsidianwebclipperforandroid.data.Template
import com.example.obsidianwebclipperforandroid.util.FileWriter
import com.example.obsidianwebclipperforandroid.util.MarkdownBuilder
import com.example.obsidianwebclipperforandroid.util.PageFetcher
import com.example.obsidianwebclipperforandroid.util.VariableResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LocalDocumentsProvider
import java.io.File
import java.net.ServerSocket
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pageFetcherTurnsTheMainContentIntoMarkdown() {
        val article = PageFetcher.fetch(servePage("""<html><head><title>T</title></head><body>
            <header>Site</header><main>main text</main><article><h2>Sub</h2>
            <p>Para with <a href="https://e.org/x">link</a>, <strong>bold</strong> and <em>it</em>.</p>
            <img src="https://e.org/i.png" alt="pic"><ul><li>one</li><li>two</li></ul><ol><li>first</li><li>second</li></ol>
            <p><code>x = 1</code></p><pre>line1
line2</pre><blockquote>quoted</blockquote>
            <aside>side</aside><script>var x;</script><div class="share-buttons">Share</div><footer>foot</footer></article></body></html>"""))
        assertEquals("T", article.title)
        assertEquals("## Sub\n\n\nPara with [link](https://e.org/x), **bold** and *it*.\n![pic](https://e.org/i.png)\n- one\n- two\n\n" +
            "1. first\n2. second\n\n`x = 1`\n\n```\nline1\nline2\n```\n\n> quoted", article.content)

        assertEquals("m", PageFetcher.fetch(servePage("<html><body><div>a</div><main><p>m</p></main></body></html>")).content)
        assertEquals("# h\n\nb", PageFetcher.fetch(servePage("<html><body><nav>n</nav><div><h1>h</h1><p>b</p></div></body></html>")).content)
        val page = servePage("<html><body><p><a href=\"/docs/a.html\">d</a><img src=\"img/p.png\" alt=\"\"></p></body></html>")
        val site = page.removeSuffix("/page")
        assertEquals("[d]($site/docs/a.html)![]($site/img/p.png)", PageFetcher.fetch(page).content)
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(PageFetcher.PageInfo("", ""), PageFetcher.fetch("http://127.0.0.1:$port/"))
    }

    @Test
    fun markdownBuilderWritesFrontmatterPerFieldType() {
        val fields = listOf(
            FrontmatterField("t", "{{title}}", FieldType.TEXT), FrontmatterField("l", "a, b,,c", FieldType.LIST),
            FrontmatterField("e", "", FieldType.LIST), FrontmatterField("n", "", FieldType.NUMBER),
            FrontmatterField("c", "", FieldType.CHECKBOX), FrontmatterField("d", "", FieldType.DATE), FrontmatterField("dt", "", FieldType.DATETIME)
        )
        val note = MarkdownBuilder.build(Template(fields = fields, bodyFormat = "{{content}}"), "Title", "https://e.org", "Body")
        val lines = note.lines()
        assertEquals(listOf("---", "t: \"Title\"", "l:", "  - a", "  - b", "  - c", "e:", "n: 0", "c: false"), lines.take(9))
        assertEquals("d: " + LocalDate.now(), lines[9])
        assertTrue(lines[10].matches(Regex("dt: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
        assertEquals(listOf("---", "", "Body"), lines.drop(11))
        val quoted = listOf(FrontmatterField("t", "{{title}}", FieldType.TEXT))
        assertEquals("t: \"a \\\"b\\\"\\nc\"", MarkdownBuilder.build(Template(fields = quoted), "a \"b\"\nc", "", "").lines()[1])
        assertEquals("t: \"\\\"\"", MarkdownBuilder.buildFromResolvedValues(quoted.map { it.copy(value = "\"") }, "", "", "", "").lines()[1])
        assertEquals("Body https://e.org", MarkdownBuilder.build(Template(bodyFormat = "{{content}} {{url}}"), "T", "https://e.org", "Body"))
    }

    @Test
    fun variableResolverFillsTheFiveVariables() {
        val resolved = VariableResolver.resolve("{{title}}|{{url}}|{{content}}|{{date}}|{{datetime}}", "T", "U", "C").split("|")
        assertEquals(listOf("T", "U", "C", LocalDate.now().toString()), resolved.take(4))
        assertTrue(resolved[4].matches(Regex(LocalDate.now().toString() + " \\d\\d:\\d\\d")))
    }

    @Test
    fun fileWriterMakesSafeUniqueNames() {
        LocalDocumentsProvider.register(tmp.root)
        val folder = treeUri(tmp.root, "Vault")
        fun write(name: String) = assertTrue(FileWriter.write(RuntimeEnvironment.getApplication(), folder, name, name))
        listOf("a/b:c*d?\"e<f>g|h\\i", "  ", "x", "x", "x", "あ".repeat(100)).forEach { write(it) }
        val names = File(tmp.root, "Vault").list()!!.toSet()
        val long = "あ".repeat(65) + "….md"
        assertEquals(setOf("a_b_c_d__e_f_g_h_i.md", "untitled.md", "x.md", "x (2).md", "x (3).md", long), names)
        assertEquals(198, long.removeSuffix(".md").toByteArray().size)
    }
}
