/*
 * Stand-in for the IntelliJ Platform: the type of a lexer token.
 */
package com.intellij.psi.tree;

public class IElementType {
    private final String debugName;
    public IElementType(String debugName) { this.debugName = debugName; }
    @Override public String toString() { return debugName; }
}
