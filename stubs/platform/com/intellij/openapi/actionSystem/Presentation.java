/*
 * Stand-in for the IntelliJ Platform: an action's text and its enabled/visible state for one event.
 */
package com.intellij.openapi.actionSystem;

public final class Presentation {
    private volatile String text;
    private volatile boolean enabled = true, visible = true;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public boolean isEnabled() { return enabled; }
    public boolean isVisible() { return visible; }
    public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }
    @Override public Presentation clone() {
        Presentation copy = new Presentation();
        copy.text = text; copy.enabled = enabled; copy.visible = visible;
        return copy;
    }
}
