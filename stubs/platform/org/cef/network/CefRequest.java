/*
 * Stand-in for the IntelliJ Platform's JCEF: a navigation request.
 */
package org.cef.network;

public interface CefRequest {
    String getURL();
}
