/*
 * Stand-in for the IntelliJ Platform: something that releases what it holds once; Disposer keeps the
 * parent/child tree of these.
 */
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
