/*
 * Asks Windows PowerShell where the CodeGhost program may be installed and turns its JSON answer
 * into two bounded lists of strings. read runs the embedded script through RuntimeLocator.run with
 * a five-second limit and hands the output to parse. On non-Windows systems, or on any I/O or
 * runtime failure, it returns empty lists, so callers fall back to their own search. The script
 * gathers program paths from uninstall and App Paths registry entries in both user and machine
 * hives and both registry views, plus two user shell-folder values, each deduplicated.
 */
package cn.ixtadex.codeghost;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/** Windows 公开位置只提供候选；读取时间有上限，任何异常都退回自动定位。 */
public final class ProgramLocations {
    /**
     * Stop turns any PowerShell error into a script failure. Output encoding is forced to UTF-8
     * without a byte order mark so the Java side can read it as UTF-8. Programs come from the
     * uninstall entry's InstallLocation joined with CodeGhost.exe and from the App Paths default
     * value.
     */
    private static final String SCRIPT = """
            $ErrorActionPreference='Stop'
            [Console]::OutputEncoding=[Text.UTF8Encoding]::new($false)
            $programs=[Collections.Generic.List[string]]::new()
            $directories=[Collections.Generic.List[string]]::new()
            foreach($hive in @([Microsoft.Win32.RegistryHive]::CurrentUser,[Microsoft.Win32.RegistryHive]::LocalMachine)) {
              foreach($view in @([Microsoft.Win32.RegistryView]::Registry64,[Microsoft.Win32.RegistryView]::Registry32)) {
                $root=[Microsoft.Win32.RegistryKey]::OpenBaseKey($hive,$view)
                try {
                  $key=$root.OpenSubKey('Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CodeGhost')
                  if($key) { try { $value=$key.GetValue('InstallLocation');if($value -is [string] -and $value){$programs.Add([IO.Path]::Combine($value,'CodeGhost.exe'))} } finally {$key.Close()} }
                  $key=$root.OpenSubKey('Software\\Microsoft\\Windows\\CurrentVersion\\App Paths\\CodeGhost.exe')
                  if($key) { try { $value=$key.GetValue('');if($value -is [string] -and $value){$programs.Add($value)} } finally {$key.Close()} }
                } finally {$root.Close()}
              }
            }
            $key=[Microsoft.Win32.Registry]::CurrentUser.OpenSubKey('Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders')
            if($key) { try { foreach($name in @('Desktop','{374DE290-123F-4565-9164-39C4925E467B}')) {$value=$key.GetValue($name);if($value -is [string] -and $value){$directories.Add($value)}} } finally {$key.Close()} }
            @{programs=@($programs | Select-Object -Unique);directories=@($directories | Select-Object -Unique)} | ConvertTo-Json -Compress
            """;

    /**
     * Both lists are immutable copies built by parse. programs holds full executable paths, while
     * directories holds folders that RuntimeLocator scans one level deep.
     */
    public record Locations(List<String> programs, List<String> directories) {}

    private ProgramLocations() {}

    public static Locations read() throws InterruptedException {
        if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win")) return new Locations(List.of(), List.of());
        try {
            // -EncodedCommand expects Base64 of UTF-16LE text, which avoids quoting the multi-line
            // script on the command line.
            var output = RuntimeLocator.run(List.of("powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-EncodedCommand",
                    Base64.getEncoder().encodeToString(SCRIPT.getBytes(StandardCharsets.UTF_16LE))), Duration.ofSeconds(5));
            return parse(output);
        } catch (IOException | RuntimeException exception) { return new Locations(List.of(), List.of()); }
    }

    /**
     * Rejects rather than trims input. Any of these raises IllegalArgumentException, which read
     * turns into empty results: input over 16384 characters, a missing key, more than 32 entries
     * in a list, a non-string entry, or an entry that is blank, longer than 4096 characters or
     * contains a control character.
     */
    public static Locations parse(String json) {
        if (json.length() > 16384) throw new IllegalArgumentException("公开位置记录过大");
        var root = JsonParser.parseString(json).getAsJsonObject();
        var grouped = new ArrayList<List<String>>();
        for (var key : List.of("programs", "directories")) {
            var values = new ArrayList<String>();
            var array = root.getAsJsonArray(key);
            if (array == null || array.size() > 32) throw new IllegalArgumentException("公开位置格式无效");
            for (var item : array) {
                if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("公开位置必须是文本");
                var value = item.getAsString();
                if (value.isBlank() || value.length() > 4096 || value.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("公开位置无效");
                values.add(value);
            }
            grouped.add(List.copyOf(values));
        }
        // grouped is filled in the key order of the loop, so index 0 is programs and index 1 is
        // directories.
        return new Locations(grouped.get(0), grouped.get(1));
    }
}
