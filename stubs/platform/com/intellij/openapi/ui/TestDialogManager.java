/*
 * Stand-in for the IntelliJ Platform: the one hook through which tests answer dialogs, choosers,
 * popups and the settings page from code. Without a display (or with an answerer set) every such
 * call is recorded here and answered by the answerer, or cancelled when there is none.
 */
package com.intellij.openapi.ui;

import java.awt.GraphicsEnvironment;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TestDialogManager {
    private TestDialogManager() {}

    /**
     * What asks, with the answer it takes. YES_NO: options [yes text, no text]; answer Messages.YES
     * / NO or a Boolean. INPUT: subject = initial value; answer the text, or null to cancel. MESSAGE:
     * subject "info" or "error"; no answer. CHOOSE_FILES: subject = the FileChooserDescriptor,
     * options [the file to select]; answer a VirtualFile, Path, File or path String, or a List of
     * them. SAVE_FILE: subject = the FileSaverDescriptor, message = the proposed name, options [the
     * folder]; answer a Path, File or String. POPUP: options = the items; answer an item index or the
     * item. SETTINGS: subject = the Configurable, options [its component]; answer Boolean.TRUE to
     * press OK (isModified, then apply; a ConfigurationException is reported as an error MESSAGE and
     * the page is asked again). DIFF: subject = the SimpleDiffRequest, options [left text, right text].
     * BROWSE: message = the URL.
     */
    public enum Kind { YES_NO, INPUT, MESSAGE, CHOOSE_FILES, SAVE_FILE, POPUP, SETTINGS, DIFF, BROWSE }

    public record Request(Kind kind, String title, String message, List<?> options, Object subject) {}

    @FunctionalInterface
    public interface Answerer { Object answer(Request request); }

    private static volatile Answerer answerer;
    private static final List<Request> HISTORY = new CopyOnWriteArrayList<>();

    public static void setAnswerer(Answerer value) { answerer = value; }
    public static List<Request> history() { return List.copyOf(HISTORY); }
    public static void clearHistory() { HISTORY.clear(); }

    /** True when calls are answered here instead of by a Swing dialog. */
    public static boolean answering() { return answerer != null || GraphicsEnvironment.isHeadless(); }

    /** Records the request and returns the answerer's answer (null without one). */
    public static Object ask(Kind kind, String title, String message, List<?> options, Object subject) {
        Request request = new Request(kind, title, message, Collections.unmodifiableList(new ArrayList<>(options)), subject);
        HISTORY.add(request);
        Answerer current = answerer;
        return current == null ? null : current.answer(request);
    }
}
