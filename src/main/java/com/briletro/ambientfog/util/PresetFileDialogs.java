/*
 * Opens a native Windows save or open dialog for JSON preset files by running a short PowerShell
 * script and reading the chosen path from its standard output. Both public methods build a script
 * that prints the file name only when the user confirms the dialog. They share runDialog, which
 * returns null on cancel, on a non-zero exit or on any exception, such as when powershell.exe
 * cannot be started.
 */
package com.briletro.ambientfog.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class PresetFileDialogs {
    private PresetFileDialogs() {}

    public static Path chooseExportPath() {
        String script = "" +
                "Add-Type -AssemblyName System.Windows.Forms\n" +
                "$dialog = New-Object System.Windows.Forms.SaveFileDialog\n" +
                "$dialog.Title = 'Export Atmospherics preset'\n" +
                "$dialog.Filter = 'JSON Preset (*.json)|*.json'\n" +
                "$dialog.DefaultExt = 'json'\n" +
                "$dialog.AddExtension = $true\n" +
                "$dialog.FileName = 'atmospherics-preset.json'\n" +
                "if ($dialog.ShowDialog() -eq [System.Windows.Forms.DialogResult]::OK) {\n" +
                "    [Console]::OutputEncoding = [System.Text.Encoding]::UTF8\n" +
                "    Write-Output $dialog.FileName\n" +
                "}\n";
        return runDialog(script);
    }

    /**
     * Single selection only, so at most one path is printed.
     */
    public static Path chooseImportPath() {
        String script = "" +
                "Add-Type -AssemblyName System.Windows.Forms\n" +
                "$dialog = New-Object System.Windows.Forms.OpenFileDialog\n" +
                "$dialog.Title = 'Import Atmospherics preset'\n" +
                "$dialog.Filter = 'JSON Preset (*.json)|*.json'\n" +
                "$dialog.Multiselect = $false\n" +
                "if ($dialog.ShowDialog() -eq [System.Windows.Forms.DialogResult]::OK) {\n" +
                "    [Console]::OutputEncoding = [System.Text.Encoding]::UTF8\n" +
                "    Write-Output $dialog.FileName\n" +
                "}\n";
        return runDialog(script);
    }

    private static Path runDialog(String script) {
        try {
            // -STA runs PowerShell in a single-threaded apartment, which Windows Forms dialogs
            // require; -NoProfile skips user profile scripts.
            ProcessBuilder builder = new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-STA",
                    "-ExecutionPolicy", "Bypass",
                    "-Command", script
            );
            // Stderr is merged into the same stream and drained with stdout, so the child cannot
            // stall on a full error pipe.
            builder.redirectErrorStream(true);
            Process process = builder.start();

            StringBuilder output = new StringBuilder();
            // Output is read fully before waitFor so the process never blocks while writing; UTF-8
            // here matches the console encoding the script sets, keeping non-ASCII paths intact.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines are dropped and the rest are trimmed and joined without
                    // separators, so a single printed path comes back as one string.
                    if (!line.isBlank()) {
                        output.append(line.trim());
                    }
                }
            }

            int exit = process.waitFor();
            // A cancelled dialog prints nothing, so this returns null even when the exit code is
            // 0.
            if (exit != 0 || output.length() == 0) {
                return null;
            }

            return Path.of(output.toString());
        } catch (Exception ignored) {
            return null;
        }
    }
}
