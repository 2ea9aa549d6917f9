/*
 * Stand-in for the IntelliJ Platform: splits text into tokens for highlighting.
 */
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

public interface Lexer {
    void start(CharSequence buffer);
    IElementType getTokenType();
    int getTokenStart();
    int getTokenEnd();
    void advance();
}
