/*
 * Renders a code block as HTML, coloring each lexer token with the foreground color that the IDE's
 * global color scheme assigns to it. The language name is mapped to a file extension, and from
 * that to the IDE's syntax highlighter for the matching file type. Oversized input, a disposed
 * project, an unknown highlighter or any runtime error all fall back to escaped plain text.
 */
package cn.ixtadex.codeghost;

import cn.ixtadex.codeghost.ui.MarkdownRenderer;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;

import java.awt.Color;
import java.util.Locale;

public final class IdeCodeHighlight implements MarkdownRenderer.Highlighter {
    private final Project project;
    public IdeCodeHighlight(Project project) { this.project = project; }
    @Override public String highlight(String language, String content) {
        // Skips lexing for content over 40,000 characters or once the project is disposed.
        if (content.length() > 40_000 || project.isDisposed()) return MarkdownRenderer.escape(content);
        // Maps common fence names to extensions; any other name, such as "java", is used as the
        // extension unchanged.
        String extension = switch (language.toLowerCase(Locale.ROOT)) {
            case "python" -> "py"; case "javascript", "jsx" -> "js"; case "typescript", "tsx" -> "ts";
            case "shell", "bash" -> "sh"; case "kotlin" -> "kt"; case "rust" -> "rs"; default -> language;
        };
        try {
            SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(
                FileTypeManager.getInstance().getFileTypeByExtension(extension), project, null);
            if (highlighter == null) return MarkdownRenderer.escape(content);
            Lexer lexer = highlighter.getHighlightingLexer();
            lexer.start(content);
            EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
            StringBuilder html = new StringBuilder();
            // The lexer reports a null token type once it has passed the end of the content.
            while (lexer.getTokenType() != null) {
                String token = MarkdownRenderer.escape(
                    content.substring(lexer.getTokenStart(), lexer.getTokenEnd()));
                Color color = null;
                // When several keys define a foreground color, the last one wins.
                for (TextAttributesKey key : highlighter.getTokenHighlights(lexer.getTokenType())) {
                    TextAttributes attributes = scheme.getAttributes(key);
                    if (attributes != null && attributes.getForegroundColor() != null) {
                        color = attributes.getForegroundColor();
                    }
                }
                // Tokens without a color are emitted bare; a Color(204,120,50) token becomes <span
                // style='color:#cc7832'>.
                if (color == null) html.append(token);
                else html.append(String.format("<span style='color:#%02x%02x%02x'>",
                    color.getRed(), color.getGreen(), color.getBlue())).append(token).append("</span>");
                lexer.advance();
            }
            return html.toString();
        } catch (RuntimeException error) {
            return MarkdownRenderer.escape(content);
        }
    }
}
