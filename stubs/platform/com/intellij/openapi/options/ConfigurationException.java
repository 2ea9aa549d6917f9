/*
 * Stand-in for the IntelliJ Platform: a settings page refuses what was entered.
 */
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) { super(message); }
}
