/*
 * Appends timestamped event lines to one file per day under the logs folder and deletes day files
 * past a retention window, with both jobs run through Tasks.async. write builds the entry on the
 * calling thread, so its time is the time of the call, while the file's date is read when the task
 * runs. clean reads the first ten characters of each .log name back as a date.
 */
package io.github.zalmevia.darikchatmanager.moderation;

import io.github.zalmevia.darikchatmanager.config.YamlFiles;
import io.github.zalmevia.darikchatmanager.util.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Rolling chat log: one file per day under {@code logs/}, one line per event.
 * All writes are asynchronous and a failed write is swallowed.
 */
public final class ChatLog {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    public void write(final String line, final int keepDays) {
        // A retention of zero or less turns logging off; clean also does nothing in that case.
        if (keepDays <= 0) return;
        // Newlines become spaces so each event stays on one line: "a\nb" logged at 14:03:07
        // becomes "[14:03:07] a b".
        final String entry = "[" + TIME.format(LocalTime.now()) + "] " + line.replace('\n', ' ') + System.lineSeparator();
        Tasks.async(() -> {
            final File dir = YamlFiles.file("logs");
            if (!dir.exists() && !dir.mkdirs()) return;
            // LocalDate.toString gives the ISO yyyy-MM-dd form, which is the ten-character prefix
            // clean parses.
            final File file = new File(dir, LocalDate.now() + ".log");
            try {
                Files.write(file.toPath(), entry.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (final IOException ignored) {
                // A failed log line is dropped.
            }
        });
    }

    /** Delete log files older than the retention window. */
    public void clean(final int keepDays) {
        Tasks.async(() -> {
            final File dir = YamlFiles.file("logs");
            final File[] files = dir.listFiles((d, n) -> n.endsWith(".log"));
            if (files == null || keepDays <= 0) return;
            // With keepDays 7, only files dated before today minus seven days are removed; that
            // boundary day itself is kept.
            final LocalDate oldest = LocalDate.now().minusDays(keepDays);
            for (final File file : files) {
                try {
                    // Names shorter than ten characters or without a date prefix throw here and
                    // are skipped by the catch.
                    final LocalDate day = LocalDate.parse(file.getName().substring(0, 10));
                    // A file that cannot be deleted now is scheduled for deletion when the JVM
                    // exits.
                    if (day.isBefore(oldest) && !file.delete()) file.deleteOnExit();
                } catch (final Exception ignored) {
                    // Not a dated log file — leave it.
                }
            }
        });
    }
}
