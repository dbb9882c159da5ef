/*
 * Brings the bundled word lists onto disk while protecting hand edits. refresh compares the file
 * on disk with the jar's bytes. When they differ, it decides by SHA-256 whether the disk copy is
 * one the plugin wrote, meaning its digest is in the .shipped properties record or in EARLIER.
 * Only a copy that matches neither is backed up before the bundled bytes replace it. Every path
 * that writes a list also rewrites the record, so the next start recognises the file as shipped.
 */
package io.github.zalmevia.darikchatmanager.words;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps the word lists that ship with the plugin up to date.
 *
 * <p>A missing list is copied in. A list on disk that matches a version the
 * plugin shipped, either the one recorded in {@code .shipped} or one of the
 * known earlier versions, is replaced by the bundled one. A list that was
 * changed by hand is replaced too, but a copy of it is kept under
 * {@code backup/} first.
 */
public final class ShippedLists {

    /** What happened to a file, for the log that lists what changed. */
    public enum Result {
        /** It already matched the bundled version. */
        UNCHANGED,
        /** It was absent and was copied in. */
        CREATED,
        /** It was a version shipped in the past: updated. */
        UPDATED,
        /** It had been changed: updated, with a backup of the old copy. */
        UPDATED_WITH_BACKUP
    }

    /**
     * SHA-256 of earlier shipped versions of the word lists, so that a list
     * left on disk by a previous version is recognised as untouched.
     */
    private static final Set<String> EARLIER = Set.of(
        "e139a0236f89d9ed3baa2b1cb279786f750ada436a2e3af6f4719dd02130e6d1",
        "360128f3acc37680aaacc0664fc400e308ad2838afc92ec9663590e89ef38a41",
        "c1e2e3be31bb27de95521672918852b321025af94d9f7829413aa3370e92fc0a",
        "21940759d10b87b1cd81e2ee679b0956bc02dab9bfb4574068a5633f7fd6b67c",
        "29f16ba16537f5be10aa6e2f8ac2afe66d49b0dc0fcb9f4963237557557150c0",
        "b320a839dc237e2561fd0bfcf8c72fb4e9ff3529d06ec22e8ba0abdea05c78ff",
        "739c8eff45ebf55341b5740a9370b561de76fe9ecf101d4575bd9df9171a2671",
        "245b075346249cc36ff80774c3a29d4ff16c3b77b22d68a9dd3d6eb066560763",
        "3ee9f2ea26a9074c5a956046f216c57b6d7e6bf42049695c687d184f34db5513"
    );

    /**
     * Properties file in the lists folder that maps each list's file name to the digest last
     * written for it.
     */
    static final String RECORD = ".shipped";
    /**
     * Subfolder of the lists folder; a backup keeps the list's own name, so a later backup of the
     * same list replaces the earlier one.
     */
    static final String BACKUP = "backup";

    private ShippedLists() {}

    /**
     * Writes {@code bundled} to the given file, keeping a copy of the old one
     * under {@link #BACKUP} if it had been changed by hand.
     *
     * @param folder directory that holds the lists
     * @param file   the file name, {@code .yml} extension included
     * @param bundled the jar's bytes, which are what must remain
     * @return how it ended, for the log
     */
    public static Result refresh(File folder, String file, byte[] bundled) throws IOException {
        File local = new File(folder, file);
        // The record is re-read on every call, so each file's refresh sees what earlier calls
        // stored.
        Properties shipped = read(new File(folder, RECORD));
        String bundledDigest = hash(bundled);

        if (!local.exists()) {
            write(local, bundled);
            remember(folder, shipped, file, bundledDigest);
            return Result.CREATED;
        }

        byte[] current = Files.readAllBytes(local.toPath());
        // Comparing bytes first avoids hashing the disk copy when nothing changed.
        if (Arrays.equals(current, bundled)) {
            // Already the right content; make sure the record knows it.
            if (!bundledDigest.equals(shipped.getProperty(file))) {
                remember(folder, shipped, file, bundledDigest);
            }
            return Result.UNCHANGED;
        }

        String digest = hash(current);
        // A list whose record entry was lost can still count as untouched through EARLIER;
        // otherwise it is treated as hand-edited and backed up.
        boolean original = digest.equals(shipped.getProperty(file)) || EARLIER.contains(digest);

        if (!original) {
            // Changed by hand: keep the old copy before replacing it.
            File kept = new File(new File(folder, BACKUP), file);
            Files.createDirectories(kept.getParentFile().toPath());
            Files.copy(local.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        write(local, bundled);
        remember(folder, shipped, file, bundledDigest);
        return original ? Result.UPDATED : Result.UPDATED_WITH_BACKUP;
    }

    private static void write(File local, byte[] bundled) throws IOException {
        // getAbsoluteFile is needed because a relative File such as "en.yml" has no parent of its
        // own.
        Files.createDirectories(local.getAbsoluteFile().getParentFile().toPath());
        // Written to a temporary file and moved over, so a partial write never
        // replaces the list.
        File temp = new File(local.getPath() + ".tmp");
        Files.write(temp.toPath(), bundled);
        Files.move(temp.toPath(),
            local.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A missing record also yields empty properties, so every list that differs from the bundled
     * bytes counts as hand-edited unless its digest is in EARLIER.
     */
    private static Properties read(File record) {
        Properties out = new Properties();
        if (record.exists()) {
            // An unreadable record is treated as empty.
            try (InputStream in = Files.newInputStream(record.toPath())) {
                out.load(in);
            } catch (IOException ignored) {
            }
        }
        return out;
    }

    private static void remember(File folder, Properties shipped, String file, String digest)
            throws IOException {
        // setProperty changes the caller's Properties, and the whole record is then rewritten
        // rather than appended to.
        shipped.setProperty(file, digest);
        try (OutputStream out = Files.newOutputStream(new File(folder, RECORD).toPath())) {
            shipped.store(out, "Fingerprints of the word lists written by Darik ChatManager. Don't edit.");
        }
    }

    /**
     * Returns 64 lowercase hex characters, the form in which the EARLIER entries and the record
     * are compared.
     */
    static String hash(byte[] bytes) {
        try {
            return HexFormat.of()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            // Fallback fingerprint when SHA-256 is not available.
            return Integer.toHexString(Arrays.hashCode(bytes)) + "-" + bytes.length;
        }
    }

}
