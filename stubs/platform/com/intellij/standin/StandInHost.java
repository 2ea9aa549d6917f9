/*
 * Stand-in for the IntelliJ Platform: the host. It reads META-INF/plugin.xml, creates services
 * (loading saved state into PersistentStateComponents, JSON per @State name), opens and closes
 * projects, and offers the few entry points that the IDE frame and headless tests use.
 */
package com.intellij.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.*;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StandInHost {
    private StandInHost() {}
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<Path, Project> PROJECTS = new LinkedHashMap<>();

    // ---- entry points for the frame and for tests ----

    /** Opens the folder as a project (or returns it if already open) and registers its tool windows. */
    public static Project openProject(Path folder) {
        Path base;
        try { base = folder.toRealPath(); } catch (IOException e) { throw new IllegalArgumentException("不是可打开的文件夹：" + folder, e); }
        if (!Files.isDirectory(base)) throw new IllegalArgumentException("不是文件夹：" + folder);
        return computeOnEdt(() -> {
            synchronized (PROJECTS) { if (PROJECTS.containsKey(base)) return PROJECTS.get(base); }
            ProjectImpl project = new ProjectImpl(base);
            var manager = ToolWindowManager.getInstance(project);
            // Every declared tool window is registered at once, and the anchor, icon and
            // availability checks that the platform applies to a tool window are not used here.
            descriptor().toolWindows().forEach((id, factory) -> manager.registerToolWindow(id, (ToolWindowFactory) instantiate(factory)));
            synchronized (PROJECTS) { PROJECTS.put(base, project); }
            return project;
        });
    }

    /** The project's tool window (e.g. "CodeGhost") with its content created, or null. */
    public static ToolWindow toolWindow(Project project, String id) {
        return computeOnEdt(() -> {
            ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(id);
            if (window != null) window.getContentManager();
            return window;
        });
    }

    /** Opens a project file in its editor, selected, with the caret at the 0-based line. */
    public static Editor openEditor(Project project, Path file, int line) {
        return computeOnEdt(() -> {
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file);
            if (virtualFile == null) throw new IllegalArgumentException("文件不存在：" + file);
            return FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, virtualFile, line, 0), true);
        });
    }

    /** Saves open documents, disposes the project (tool windows first), then saves project and application state. */
    public static void closeProject(Project project) {
        onEdt(() -> {
            synchronized (PROJECTS) { if (!PROJECTS.values().remove(project)) return; }
            FileDocumentManager.getInstance().saveAllDocuments();
            Disposer.dispose(project);
            ApplicationManager.getApplication().saveSettings();
        });
    }

    public static List<Project> openProjects() { synchronized (PROJECTS) { return List.copyOf(PROJECTS.values()); } }

    /** Closes every project and ends the application after saving its state; the next use starts a new one. */
    public static void shutdown() {
        onEdt(() -> {
            openProjects().forEach(StandInHost::closeProject);
            Application application = ApplicationManager.getApplication();
            application.saveSettings();
            Disposer.dispose(application);
            ApplicationManager.setApplication(null);
        });
    }

    public static void onEdt(Runnable work) { computeOnEdt(() -> { work.run(); return null; }); }

    public static <T> T computeOnEdt(Supplier<T> work) {
        if (SwingUtilities.isEventDispatchThread()) return work.get();
        AtomicReference<T> result = new AtomicReference<>();
        try { SwingUtilities.invokeAndWait(() -> result.set(work.get())); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IllegalStateException(e); }
        catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        }
        return result.get();
    }

    // ---- used by the stand-in platform classes ----

    /** The project whose tool window shows the component, else the only open project, else null. */
    public static Project projectFor(Component component) {
        List<Project> open = openProjects();
        for (Project project : open) {
            var manager = ToolWindowManager.getInstance(project);
            for (String id : manager.getToolWindowIds())
                if (component != null && SwingUtilities.isDescendingFrom(component, manager.getToolWindow(id).getComponent())) return project;
        }
        return open.size() == 1 ? open.getFirst() : null;
    }

    public static Window dialogParent() {
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active != null) return active;
        for (Frame frame : Frame.getFrames()) if (frame.isVisible()) return frame;
        return null;
    }

    public static Map<String, String> applicationServices() { return descriptor().applicationServices(); }
    public static Map<String, String> projectServices() { return descriptor().projectServices(); }
    /** Registered settings pages: instance class name to display name. */
    public static Map<String, String> configurables() { return descriptor().configurables(); }

    /** Registers plugin.xml's actions and groups, adding each to its add-to-group groups. */
    public static void registerActions(ActionManager manager) {
        for (ActionEntry entry : descriptor().actions()) {
            try {
                AnAction action = entry.className().isEmpty() ? new DefaultActionGroup() : (AnAction) instantiate(entry.className());
                if (!entry.text().isEmpty()) action.getTemplatePresentation().setText(entry.text());
                manager.registerAction(entry.id(), action);
                for (String groupId : entry.groups()) {
                    // A target group that plugin.xml does not define, such as EditorPopupMenu,
                    // starts empty here, so it holds only this plug-in's actions rather than the
                    // platform's own.
                    if (manager.getAction(groupId) == null) manager.registerAction(groupId, new DefaultActionGroup());
                    if (manager.getAction(groupId) instanceof DefaultActionGroup group) group.add(action);
                }
            } catch (RuntimeException e) { Logger.getInstance(StandInHost.class).warn("cannot register action " + entry.id(), e); }
        }
    }

    /**
     * A new service: the registered implementation, or the class itself for a platform
     * (com.intellij) class, else null. A (Project) constructor is preferred; saved state is loaded.
     */
    public static <T> T createService(Class<T> type, Project project, Map<String, String> registered) {
        String implementation = registered.get(type.getName());
        // Light services marked with @Service, which the platform creates without registration,
        // give null here unless their class is under com.intellij.
        if (implementation == null && !type.getName().startsWith("com.intellij.")) return null;
        try {
            Class<?> cls = implementation == null ? type : Class.forName(implementation, true, type.getClassLoader());
            Constructor<?> constructor = null;
            if (project != null) try { constructor = cls.getDeclaredConstructor(Project.class); } catch (NoSuchMethodException ignored) { }
            if (constructor == null) constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object service = constructor.getParameterCount() == 1 ? constructor.newInstance(project) : constructor.newInstance();
            Path file = stateFile(service, project == null ? PathManager.getConfigDir().resolve("options") : Path.of(project.getBasePath(), ".idea"));
            // When there is no saved file nothing is called, whereas the platform calls
            // noStateLoaded on the component.
            if (file != null && Files.isRegularFile(file)) loadState(service, file);
            return type.cast(service);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("cannot create service " + type.getName(), e); }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void loadState(Object service, Path file) {
        try {
            Type stateType = null;
            for (Class<?> c = service.getClass(); c != null && stateType == null; c = c.getSuperclass())
                for (Type type : c.getGenericInterfaces())
                    if (type instanceof ParameterizedType p && p.getRawType() == PersistentStateComponent.class) stateType = p.getActualTypeArguments()[0];
            // State is read as JSON through Gson, whereas the platform serializes component state
            // as XML.
            Object state = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), stateType);
            if (state != null) ((PersistentStateComponent) service).loadState(state);
        } catch (IOException | RuntimeException e) { Logger.getInstance(StandInHost.class).warn("cannot load " + file, e); }
    }

    /** Writes a PersistentStateComponent's state to folder/<State name>.json. */
    public static void saveState(Object service, Path folder) {
        Path file = stateFile(service, folder);
        Object state = file == null ? null : ((PersistentStateComponent<?>) service).getState();
        if (state == null) return;
        try {
            Files.createDirectories(folder);
            Path temporary = folder.resolve(file.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(state), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) { Logger.getInstance(StandInHost.class).warn("cannot save " + file, e); }
    }

    private static Path stateFile(Object service, Path folder) {
        State state = service instanceof PersistentStateComponent<?> ? service.getClass().getAnnotation(State.class) : null;
        // The file name comes from the @State name, and the @Storage file names the platform uses
        // are ignored, so each component gets a JSON file of its own.
        return state == null ? null : folder.resolve(state.name().replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
    }

    static Object instantiate(String className) {
        try {
            Constructor<?> constructor = Class.forName(className, true, StandInHost.class.getClassLoader()).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("cannot create " + className, e); }
    }

    // ---- plugin.xml ----

    /** An action or group: class ("" = a plain group), text ("" = none) and the groups it joins. */
    record ActionEntry(String id, String className, String text, List<String> groups) {}
    record Descriptor(Map<String, String> applicationServices, Map<String, String> projectServices, Map<String, String> toolWindows,
                      Map<String, String> configurables, List<ActionEntry> actions) {}
    private static Descriptor descriptor;

    static synchronized Descriptor descriptor() {
        if (descriptor != null) return descriptor;
        descriptor = new Descriptor(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
        try (InputStream in = StandInHost.class.getResourceAsStream("/META-INF/plugin.xml")) {
            if (in == null) throw new IOException("META-INF/plugin.xml is not on the class path");
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            for (Element e : elements(root, "toolWindow")) descriptor.toolWindows().put(e.getAttribute("id"), e.getAttribute("factoryClass"));
            // Only serviceInterface and serviceImplementation are read; attributes that the
            // platform also honors, such as testServiceImplementation or headlessImplementation,
            // are ignored.
            for (String level : List.of("application", "project")) for (Element e : elements(root, level + "Service")) {
                String implementation = e.getAttribute("serviceImplementation");
                (level.equals("application") ? descriptor.applicationServices() : descriptor.projectServices())
                        .put(e.hasAttribute("serviceInterface") ? e.getAttribute("serviceInterface") : implementation, implementation);
            }
            for (String level : List.of("application", "project")) for (Element e : elements(root, level + "Configurable"))
                descriptor.configurables().put(e.getAttribute("instance"), e.getAttribute("displayName"));
            for (String tag : List.of("group", "action")) for (Element e : elements(root, tag)) {
                List<String> groups = new ArrayList<>();
                if (e.getParentNode() instanceof Element parent && parent.getTagName().equals("group")) groups.add(parent.getAttribute("id"));
                // Only group-id is read, and the anchor and relative-to-action attributes that the
                // platform uses to place an action are ignored, so actions are appended in
                // document order.
                for (Element add : elements(e, "add-to-group")) if (add.getParentNode() == e) groups.add(add.getAttribute("group-id"));
                descriptor.actions().add(new ActionEntry(e.getAttribute("id"), e.getAttribute("class"), e.getAttribute("text"), groups));
            }
        } catch (Exception e) { Logger.getInstance(StandInHost.class).warn("cannot read META-INF/plugin.xml", e); }
        return descriptor;
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
        return result;
    }
}
