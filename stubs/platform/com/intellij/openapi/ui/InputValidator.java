/*
 * Stand-in for the IntelliJ Platform: decides whether an input dialog may accept its text.
 */
package com.intellij.openapi.ui;

public interface InputValidator {
    boolean checkInput(String inputString);
}
