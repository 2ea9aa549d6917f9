/*
 * The application-wide CodeGhost settings, stored in codeghost.xml and fetched through
 * getInstance. loadState migrates older data and clamps values before it replaces the current
 * state.
 */
package cn.ixtadex.codeghost;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@State(name = "CodeGhostSettings", storages = @Storage("codeghost.xml"))
public final class CodeGhostSettings implements PersistentStateComponent<CodeGhostSettings.Data> {
    public static final class Data {
        /**
         * Defaults to 0 for data saved without a version, which loadState treats as older than 2.
         */
        public int schemaVersion;
        public String executable = "";
        public int maxMinutes = 360;
        public String permissionMode = "confirm-changes";
        public String nodeExecutable = "";
        public String proxy = "";
        public String noProxy = "localhost,127.0.0.1,::1";
        public String theme = "ide";
        public String language = "zh-CN";
        public int fontSize = 14;
        public String accent = "#54a8ef";
    }

    public static CodeGhostSettings getInstance() {
        return ApplicationManager.getApplication().getService(CodeGhostSettings.class);
    }

    private Data data = new Data();

    @Override
    public @NotNull Data getState() { return data; }

    @Override
    public void loadState(@NotNull Data state) {
        // Only a pre-version-2 value of exactly 30 is raised to 360, and other values are kept.
        // Setting the version to 2 afterwards makes this run once.
        if (state.schemaVersion < 2 && state.maxMinutes == 30) state.maxMinutes = 360;
        state.schemaVersion = 2;
        // Clamped to 1–1440, so 0 becomes 1 and 2000 becomes 1440.
        state.maxMinutes = Math.max(1, Math.min(1440, state.maxMinutes));
        // A null or unknown mode falls back to "confirm-changes".
        if (state.permissionMode == null || !List.of("read-only", "confirm-changes", "safe", "ask-all", "plan", "fullauto").contains(state.permissionMode)) state.permissionMode = "confirm-changes";
        data = state;
    }
}
