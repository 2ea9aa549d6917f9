/*
 * Stand-in for the IntelliJ Platform: one Document per file, read from disk as UTF-8; a document
 * is unsaved when edited since it was loaded or saved, and saveDocument writes it back.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public final class FileDocumentManager {
    /**
     * Loaded documents stay here for the manager's whole life, while the platform may drop
     * unmodified ones from its cache.
     */
    private final Map<VirtualFile, Document> documents = new LinkedHashMap<>();
    private final Map<Document, VirtualFile> files = new IdentityHashMap<>();
    private final Map<Document, Long> saved = new IdentityHashMap<>();
    private FileDocumentManager() {}

    public static FileDocumentManager getInstance() { return ApplicationManager.getApplication().getService(FileDocumentManager.class); }

    public synchronized Document getDocument(VirtualFile file) {
        Document document = documents.get(file);
        if (document != null || file.isDirectory()) return document;
        // Every file that is not a folder is read as UTF-8 text here, while the platform uses each
        // file's own encoding and gives null for binary files.
        try { document = EditorFactory.getInstance().createDocument(read(file.toNioPath())); }
        catch (IOException e) { return null; }
        documents.put(file, document); files.put(document, file); saved.put(document, document.getModificationStamp());
        return document;
    }

    public synchronized VirtualFile getFile(Document document) { return files.get(document); }

    public synchronized Document[] getUnsavedDocuments() {
        return documents.values().stream().filter(this::unsaved).toArray(Document[]::new);
    }

    public void saveDocument(Document document) {
        VirtualFile file;
        synchronized (this) { file = files.get(document); if (file == null || !unsaved(document)) return; }
        long stamp = document.getModificationStamp();
        try { Files.writeString(file.toNioPath(), document.getText(), StandardCharsets.UTF_8); }
        catch (IOException e) { Logger.getInstance(FileDocumentManager.class).warn("cannot save " + file.getPath(), e); return; }
        synchronized (this) { saved.put(document, stamp); }
    }

    public void saveAllDocuments() { for (Document document : getUnsavedDocuments()) saveDocument(document); }

    /** Reloads from disk the loaded documents under the given files that have no unsaved edits. */
    public void reloadFiles(VirtualFile... roots) {
        Map<VirtualFile, Document> loaded;
        synchronized (this) { loaded = new LinkedHashMap<>(documents); }
        loaded.forEach((file, document) -> {
            boolean under = false;
            for (VirtualFile root : roots) under |= file.toNioPath().startsWith(root.toNioPath());
            if (!under || unsaved(document)) return;
            try {
                String text = read(file.toNioPath());
                if (text.equals(document.getText())) return;
                document.setText(text);
                synchronized (this) { saved.put(document, document.getModificationStamp()); }
            } catch (IOException ignored) { }
        });
    }

    private synchronized boolean unsaved(Document document) { return saved.getOrDefault(document, -1L) != document.getModificationStamp(); }

    private static String read(Path path) throws IOException {
        // Every line break becomes \n and is written back as \n, while the platform remembers each
        // file's separator and restores it on save.
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace("\r\n", "\n").replace('\r', '\n');
    }
}
