/*
 * Native-view rules: ConversationBuffer (text merging, snapshot replacement, metadata bounds,
 * 200,000-char / 512-event eviction, omitted count, drain), ui/ChatTranscript (finish near the cap) and
 * ui/MarkdownRenderer (fences, line kinds, inline spans, escaping).
 */
package cn.ixtadex.codeghost;

import static org.junit.jupiter.api.Assertions.*;

import cn.ixtadex.codeghost.ConversationBuffer.Batch;
import cn.ixtadex.codeghost.ConversationBuffer.Event;
import cn.ixtadex.codeghost.ui.ChatTranscript;
import cn.ixtadex.codeghost.ui.MarkdownRenderer;
import cn.ixtadex.codeghost.ui.MarkdownRenderer.CodeBlock;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Checks the event buffer, the transcript cap and the Markdown renderer through their public
 * calls.
 */
class RenderRulesTest {
    /**
     * Builds the event shape that the two-argument add produces: flag true and empty metadata.
     */
    static Event ev(String kind, String text) { return new Event(kind, text, true, "", "", ""); }
    static String x(char c, int n) { return String.valueOf(c).repeat(n); }

    @Test void bufferMergesTextReplacesSnapshotsAndBoundsMetadata() {
        // Consecutive text events merge and a null chunk is skipped: "Hel" + "lo" gives "Hello".
        var b = new ConversationBuffer(); b.add("text", "Hel"); b.add("text", null); b.add("text", "lo");
        // A later thinking or text-snapshot event replaces the previous one of the same kind, so
        // only t2 and s2 remain.
        b.add("thinking", "t1"); b.add("thinking", "t2"); b.add("text-snapshot", "s1"); b.add("text-snapshot", "s2");
        // Notices never merge, and text after a notice starts a new event. The tool metadata of
        // 30, 2000 and 500 characters is over its bounds.
        b.add("notice", "n"); b.add("notice", "n"); b.add("text", "again"); b.add("tool", "write", false, x('i', 30), x('p', 2000), x('s', 500));
        b.add("activity", "t", true, null, null, null);
        // The tool metadata is cut to 24, 1600 and 400 characters.
        assertEquals(new Batch(List.of(ev("text", "Hello"), ev("thinking", "t2"), ev("text-snapshot", "s2"), ev("notice", "n"), ev("notice", "n"),
            ev("text", "again"), new Event("tool", "write", false, x('i', 24), x('p', 1600), x('s', 400)), ev("activity", "t")), 0), b.drain());
        // drain empties the buffer, so a second drain is empty with nothing omitted.
        assertEquals(new Batch(List.of(), 0), b.drain());
        for (String kind : List.of("thinking", "text")) for (int i = 0; i < 200; i++) b.add(kind, "t", true, "step", x('p', 1_600), "");
        // 200 merges give 200 characters of text, and 200 replacements leave one thinking event.
        // Each keeps a single 1,600-character metadata value, so the metadata does not add up.
        assertEquals(new Batch(List.of(new Event("thinking", "t", true, "step", x('p', 1_600), ""),
            new Event("text", x('t', 200), true, "step", x('p', 1_600), "")), 0), b.drain(), "replaced and merged events give their metadata back");
    }

    @Test void bufferEvictsOldestAndCountsWhatWasDropped() {
        // A single 250,000-character notice is over the 200,000 cap. Its first 50,000 characters
        // are cut off and counted as omitted.
        var b = new ConversationBuffer(); b.add("notice", x('a', 50_000) + x('b', 200_000));
        assertEquals(new Batch(List.of(ev("notice", x('b', 200_000))), 50_000), b.drain());
        b.add("thinking", x('a', 150_000)); b.add("thinking", x('b', 150_000)); b.add("text", x('c', 30_000)); b.add("text", x('d', 20_000));
        // The second thinking event replaces the first, so nothing counts as omitted. 150,000 +
        // 30,000 + 20,000 is exactly the cap.
        assertEquals(new Batch(List.of(ev("thinking", x('b', 150_000)), ev("text", x('c', 30_000) + x('d', 20_000))), 0), b.drain());
        b.add("tool", x('t', 100), true, "step", "", ""); b.add("notice", x('x', 150_000)); b.add("notice", x('y', 50_000));
        // 150,000 + 50,000 fill the cap, so the tool event is dropped whole. Its 100 text
        // characters and 4 step characters give 104.
        assertEquals(new Batch(List.of(ev("notice", x('x', 150_000)), ev("notice", x('y', 50_000))), 104), b.drain());
        b.add("notice", "n"); b.add("text", x('a', 150_000)); b.add("text", x('b', 100_000));
        // The 1-character notice is dropped whole and the first 50,000 'a' characters are cut off:
        // 50,001 omitted.
        assertEquals(new Batch(List.of(ev("text", x('a', 100_000) + x('b', 100_000))), 50_001), b.drain());
        for (int i = 0; i < 513; i++) b.add("activity", "");
        var batch = b.drain(); assertEquals(512, batch.events().size());
        // 513 events exceed the 512-event cap. Dropping one empty event still reports 1.
        assertEquals(1, batch.omitted());
    }

    @Test void finishSettlesAnOpenToolRowThatPushesTheTranscriptPastItsCap() {
        var t = new ChatTranscript(s -> {}, s -> {}, s -> {}, null);
        // 199,985 characters plus an open tool row and a finish message come close to the
        // 200,000-character transcript cap.
        t.appendText(x('a', 199_985)); t.activity("write_file"); t.finish("任务已停止");
        // The long text is gone. The open tool row is settled with a line saying no result
        // arrived, followed by the finish message.
        assertEquals("write_file\n未收到结果\n任务已停止", t.plainText());
    }

    @Test void fencesSanitizeLanguageCloseStrictlyAndIndexCopyLinks() {
        var r = MarkdownRenderer.render("```c++ {x}\r\nint a<b;\r\n```\n````\n```\nx\n`````\n~~~\n```\n~~~ \n  ```" + x('a', 40) + "\nq\n``` tail\nend", null);
        // "c++ {x}" is reduced to "c++x" and CRLF becomes LF. A four-backtick fence ignores ```
        // and closes at five backticks; "~~~ " with a trailing space closes a tilde fence; a
        // 40-character language is cut to 32; and "``` tail" does not close, so the last block
        // runs to the end.
        assertEquals(List.of(new CodeBlock("c++x", "int a<b;\n"), new CodeBlock("", "```\nx\n"), new CodeBlock("", "```\n"),
            new CodeBlock(x('a', 32), "q\n``` tail\nend")), r.code());
        // A blank language gets the default header label. Each copy link carries its block index,
        // and the code is HTML-escaped.
        assertTrue(r.html().startsWith("<div class='code-header'>c++x &nbsp; <a href='codeghost-copy:0'>复制代码</a></div><pre>int a&lt;b;\n</pre>"
            + "<div class='code-header'>代码 &nbsp; <a href='codeghost-copy:1'>复制代码</a></div><pre>```\nx\n</pre>"), r.html());
        assertTrue(r.html().contains("<a href='codeghost-copy:3'>"));
        var h = MarkdownRenderer.render("```js\na<b\n```\nafter", (language, code) -> "<i>" + language + ":" + code + "</i>");
        // The highlighter receives the raw code, and its output is inserted without escaping. The
        // text after the fence becomes a normal line.
        assertEquals("<div class='code-header'>js &nbsp; <a href='codeghost-copy:0'>复制代码</a></div><pre><i>js:a<b\n</i></pre><div class='line'>after</div>", h.html());
    }

    @Test void linesMapToKindsAndInlineSpansWrapEscapedText() {
        // Up to two leading spaces still make a heading or list item. "#tag", seven hashes and
        // "-d" are plain lines, and emphasis inside a heading stays literal. A four-space indent
        // is kept as text, a lone CR splits lines, and blank lines become space divs.
        assertEquals("<h2>Title *x*</h2><div class='line'>#tag</div><div class='line'>####### seven</div><h6>six</h6>"
            + "<div class='list'>&#8226; &nbsp;a</div><div class='list'>&#8226; &nbsp;b</div><div class='list'>&#8226; &nbsp;c</div>"
            + "<div class='line'>-d</div><blockquote>q</blockquote><div class='line'>    keep &lt;indent&gt;</div><div class='line'>cr</div>"
            + "<div class='space'></div><div class='space'></div>",
            MarkdownRenderer.render("  ## Title *x*\n#tag\n####### seven\n###### six\n- a\n* b\n  + c\n-d\n> q\n    keep <indent>\rcr\n\n", null).html());
        // Code-span content is escaped but not parsed. ** and __ pairs become bold, while "****"
        // and unclosed markers stay literal, and quotes are escaped.
        assertEquals("<div class='line'>a <code>**x** &lt;b&gt;</code> <b>bold</b> <b>u &amp; v</b></div><div class='line'>****</div>"
            + "<div class='line'>`open **open __x * _ &quot;q&quot; &#39;a&#39;</div>",
            MarkdownRenderer.render("a `**x** <b>` **bold** __u & v__\n****\n`open **open __x * _ \"q\" 'a'", null).html());
        // escape does not recognize existing entities, so "&lt;" becomes "&amp;lt;".
        assertEquals("&amp;lt; &lt;a href=&quot;x&quot;&gt; &#39;", MarkdownRenderer.escape("&lt; <a href=\"x\"> '"));
    }
}
