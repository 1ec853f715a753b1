package internal.osp.framework;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs up files and directories before they are changed, so that a failed
 * change can be undone with {@link #restore()}; files created by the change
 * are registered with {@link #registerForRemoval(File)} and removed on
 * restore. {@link #close()} discards the backup once the change is kept.
 */
public class FileBackup implements AutoCloseable {
    /**
     * Backed up file or directory to its copy (<code>null</code> when it did
     * not exist).
     */
    private final Map<File, File> m_backups = new LinkedHashMap<>();
    /**
     * Files and directories created by the change.
     */
    private final List<File> m_created = new ArrayList<>();
    /**
     * Directory holding the copies.
     */
    private File m_backupDir;

    /**
     * Backs up a file or directory (once; later calls for it are ignored).
     *
     * @param file file or directory
     * @throws IOException if the copy cannot be made
     */
    public void backup(File file) throws IOException {
        // Keys are absolute, so one file reached by a relative path and by an absolute path is
        // backed up only once.
        File key = file.getAbsoluteFile();
        if (m_backups.containsKey(key)) {
            return;
        }
        if (!key.exists()) {
            // A null copy records that the file did not exist, so restore deletes whatever the
            // change puts there.
            m_backups.put(key, null);
            return;
        }
        if (m_backupDir == null) {
            m_backupDir = Files.createTempDirectory("osp-backup").toFile();
        }
        // Copies are named by the entry count so far, such as 0, 1, 2. Null entries use up a
        // number too, so names never clash.
        File copy = new File(m_backupDir, Integer.toString(m_backups.size()));
        copy(key.toPath(), copy.toPath());
        m_backups.put(key, copy);
    }

    /**
     * Registers a file or directory the change created, to be removed when
     * the change is undone.
     *
     * @param file file or directory
     */
    public void registerForRemoval(File file) {
        m_created.add(file.getAbsoluteFile());
    }

    /**
     * Undoes the change: removes what was created and puts back what was
     * backed up (removing what did not exist before).
     *
     * @throws IOException if restoring fails
     */
    public void restore() throws IOException {
        // Removed newest first. delete skips paths that are already gone, such as a file inside a
        // created directory removed earlier.
        for (int i = m_created.size() - 1; i >= 0; i--) {
            delete(m_created.get(i).toPath());
        }
        for (Map.Entry<File, File> entry : m_backups.entrySet()) {
            // The current content is deleted first so that files the change added inside a
            // backed-up directory do not survive the copy back.
            delete(entry.getKey().toPath());
            if (entry.getValue() != null) {
                copy(entry.getValue().toPath(), entry.getKey().toPath());
            }
        }
        // close also empties both lists, so a second restore does nothing.
        close();
    }

    /**
     * Discards the backup copies.
     *
     * @throws IOException if the copies cannot be removed
     */
    @Override
    public void close() throws IOException {
        if (m_backupDir != null) {
            delete(m_backupDir.toPath());
            m_backupDir = null;
        }
        m_backups.clear();
        m_created.clear();
    }

    private static void copy(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Directories are created even when empty, so the copy keeps the tree's shape.
                    Files.createDirectories(target.resolve(source.relativize(dir)));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            // On restore the parent may be missing if it was a created directory removed above.
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Runs after the directory's entries are deleted, so the directory is empty here.
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
