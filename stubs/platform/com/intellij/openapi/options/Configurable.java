/*
 * Stand-in for the IntelliJ Platform: a settings page; ShowSettingsUtil creates its component,
 * applies it on OK when modified, and disposes its UI when the dialog closes.
 */
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();
    JComponent createComponent();
    boolean isModified();
    void apply() throws ConfigurationException;
    default void reset() {}
    default void disposeUIResources() {}
}
