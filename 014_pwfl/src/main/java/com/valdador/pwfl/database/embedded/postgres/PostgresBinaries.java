package com.valdador.pwfl.database.embedded.postgres;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.lang3.SystemUtils;

/**
 * Extracts Postgres binaries from resources to the given directory.
 *
 */
public class PostgresBinaries {

    /**
     * Extracts the bundled archive unless it was already extracted.
     *
     * @param target target directory
     *
     * @return output path
     * @throws IOException extracting error
     */
    public static Path extract(Path target) throws IOException {
        Path binary = target.resolve("pgsql");
        // The marker is created only after every entry is written, so an extraction cut short
        // leaves no marker and is run in full again on the next call.
        Path marker = binary.resolve("extracted");
        if(Files.exists(marker)) {
            return binary;
        }

        try (TarArchiveInputStream archive = new TarArchiveInputStream(getArchive())) {
            TarArchiveEntry entry;
            while ((entry = archive.getNextTarEntry()) != null) {
                Path entryPath = target.resolve(entry.getName());

                if(entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                    continue;
                }
                if(entry.isLink() || entry.isSymbolicLink()) {
                    Path directory = entryPath.getParent();
                    // A hard link target resolves against the archive root, a symbolic link target
                    // against the directory of the link entry. A hard link whose target is not on
                    // disk yet is skipped rather than created.
                    Path link = entry.isLink() ? target.resolve(entry.getLinkName()) : directory.resolve(entry.getLinkName());
                    if(entry.isLink() && !Files.exists(link)) {
                        continue;
                    }

                    Files.deleteIfExists(entryPath);
                    if(entry.isLink()) {
                        Files.createLink(entryPath, link);
                    } else if(entry.isSymbolicLink()) {
                        Files.createSymbolicLink(entryPath, link);
                    }
                    continue;
                }
                if(entry.isFile()) {
                    Files.createDirectories(entryPath.getParent());
                    // Files.copy reads only the current entry's bytes from the tar stream.
                    // REPLACE_EXISTING lets a repeated extraction overwrite files left by an
                    // unfinished run.
                    Files.copy(archive, entryPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Files.createFile(marker);
        }
        return binary;
    }

    private static InputStream getArchive() throws IOException {
        // The archive name depends on the OS, e.g. "embedded-postgres/postgresql-Linux-x86_64.txz"
        // on Linux.
        String archive = String.format("embedded-postgres/postgresql-%s-x86_64.txz", getOs());
        InputStream stream = PostgresBinaries.class.getClassLoader().getResourceAsStream(archive);
        Preconditions.checkNotNull(stream, "Resource [%s] not found", archive);

        return new XZCompressorInputStream(stream);
    }

    private static String getOs() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return "Windows";
        } else if (SystemUtils.IS_OS_LINUX) {
            return "Linux";
        }
        // Any OS other than Windows or Linux fails here, before the resource is looked up.
        throw new IllegalStateException("OS not supported");
    }
}
