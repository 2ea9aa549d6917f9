/*
 * Turns Markdown text into a Swing HTML fragment line by line, and collects each fenced code block
 * so a copy link can refer to it by index. render scans the lines once: an inner loop consumes
 * each fence whole, and every other line maps to a heading, bullet, quote or plain line. inline
 * handles code spans and bold within a line. All user text passes through escape or the supplied
 * Highlighter before it is appended.
 */
package cn.ixtadex.codeghost.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * 轻量 Markdown 渲染器。
 *
 * <p>它先提取围栏代码块，再转义普通文本，避免文本内容破坏 Swing HTML 结构。</p>
 */
public final class MarkdownRenderer {
    /**
     * Receives the sanitized language name and the raw block text. Its result is appended
     * unescaped inside pre, so it must return HTML that fits there.
     */
    public interface Highlighter {
        String highlight(String language, String code);
    }

    public record CodeBlock(String language, String text) {
    }

    public record Rendered(String html, List<CodeBlock> code) {
    }

    private MarkdownRenderer() {
    }

    public static Rendered render(String markdown, Highlighter highlighter) {
        var html = new StringBuilder();
        List<CodeBlock> code = new ArrayList<>();
        // Normalizes CRLF and lone CR to LF. The -1 limit keeps trailing empty strings, so
        // trailing blank lines still produce spacing.
        var lines = markdown.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);

        for (var index = 0; index < lines.length; index++) {
            var raw = lines[index];
            // Leading whitespace is dropped only for recognition, so an indented "# x" still
            // becomes a heading. Plain lines render from raw to keep their indentation.
            var line = raw.stripLeading();
            var fence = fenceLength(line);
            if (fence >= 3) {
                var marker = line.charAt(0);
                // Keeps only letters, digits and _+.- from the info string, then cuts it to 32
                // characters. For example, "c++ {x}" becomes "c++x".
                var requestedLanguage = line.substring(fence).strip().replaceAll("[^A-Za-z0-9_+.-]", "");
                var language = requestedLanguage.substring(0, Math.min(32, requestedLanguage.length()));
                var body = new StringBuilder();
                index++;
                while (index < lines.length) {
                    var closing = lines[index].strip();
                    var closingLength = fenceLength(closing);
                    // A closing fence must use the same character, be at least as long as the
                    // opening one and have nothing after it. So ```` closes ```, but ``` does not
                    // close ````. An unclosed fence runs to the end of the text.
                    if (!closing.isEmpty() && closing.charAt(0) == marker
                            && closingLength >= fence && closing.substring(closingLength).isBlank()) {
                        break;
                    }
                    body.append(lines[index]);
                    // A newline follows every body line except the final line of the input, so a
                    // closed block's text ends with a newline.
                    if (index < lines.length - 1) {
                        body.append('\n');
                    }
                    index++;
                }
                // The index in the link is the block's position in the returned list, so a handler
                // for codeghost-copy links can look it up in Rendered.code.
                var codeIndex = code.size();
                code.add(new CodeBlock(language, body.toString()));
                html.append("<div class='code-header'>")
                        .append(escape(language.isBlank() ? "代码" : language))
                        .append(" &nbsp; <a href='codeghost-copy:").append(codeIndex)
                        .append("'>复制代码</a></div><pre>")
                        .append(highlighter == null ? escape(body.toString()) : highlighter.highlight(language, body.toString()))
                        .append("</pre>");
                continue;
            }

            if (line.isBlank()) {
                html.append("<div class='space'></div>");
                continue;
            }

            var headingLevel = 0;
            while (headingLevel < line.length() && line.charAt(headingLevel) == '#') {
                headingLevel++;
            }
            // A heading needs one to six # followed by a space. Lines such as "#tag" or "#######
            // x" fall through to a plain line.
            if (headingLevel > 0 && headingLevel <= 6 && line.length() > headingLevel && line.charAt(headingLevel) == ' ') {
                html.append("<h").append(headingLevel).append('>')
                        .append(inline(line.substring(headingLevel + 1)))
                        .append("</h").append(headingLevel).append('>');
            } else if (line.startsWith("- ") || line.startsWith("* ") || line.startsWith("+ ")) {
                html.append("<div class='list'>&#8226; &nbsp;").append(inline(line.substring(2))).append("</div>");
            } else if (line.startsWith("> ")) {
                html.append("<blockquote>").append(inline(line.substring(2))).append("</blockquote>");
            } else {
                html.append("<div class='line'>").append(inline(raw)).append("</div>");
            }
        }
        return new Rendered(html.toString(), List.copyOf(code));
    }

    private static int fenceLength(String line) {
        if (line.isEmpty() || (line.charAt(0) != '~' && line.charAt(0) != '`')) {
            return 0;
        }
        var marker = line.charAt(0);
        var length = 0;
        while (length < line.length() && line.charAt(length) == marker) {
            length++;
        }
        return length;
    }

    /**
     * Scans for `, ** or __ openers. A matching closer wraps the escaped span in code or b, and
     * nothing inside it is parsed further. An opener without a closer, or with an empty span such
     * as "****", is emitted as literal text.
     */
    private static String inline(String text) {
        var html = new StringBuilder();
        var index = 0;
        while (index < text.length()) {
            var c = text.charAt(index);
            String delimiter = c == '`' ? "`"
                    : text.startsWith("**", index) ? "**"
                    : text.startsWith("__", index) ? "__" : null;
            if (delimiter != null) {
                var close = text.indexOf(delimiter, index + delimiter.length());
                if (close > index + delimiter.length()) {
                    var tag = c == '`' ? "code" : "b";
                    html.append('<').append(tag).append('>')
                            .append(escape(text.substring(index + delimiter.length(), close)))
                            .append("</").append(tag).append('>');
                    index = close + delimiter.length();
                    continue;
                }
            }
            // Always advances at least one character, so a lone * or _ is copied and the loop
            // cannot stall.
            var start = index++;
            while (index < text.length() && text.charAt(index) != '`' && text.charAt(index) != '*' && text.charAt(index) != '_') {
                index++;
            }
            html.append(escape(text.substring(start, index)));
        }
        return html.toString();
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * twice.
     */
    public static String escape(String value) {
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
