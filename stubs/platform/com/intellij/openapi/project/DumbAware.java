/*
 * Stand-in for the IntelliJ Platform: marks code that may run while indexing (there is no indexing here).
 */
package com.intellij.openapi.project;

public interface DumbAware {}
