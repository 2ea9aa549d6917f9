/*
 * Stand-in for the IntelliJ Platform's JCEF: a frame of a page.
 */
package org.cef.browser;

public interface CefFrame {}
