// Replaces outside code: the library's file and path helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * File and path helpers.
 */
public final class FileUtil
{
	private static final boolean CASE_INSENSITIVE_FILES = File.separatorChar == '\\';

	private static final Comparator<String> PATH_SEGMENT_COMPARATOR = CASE_INSENSITIVE_FILES ? String.CASE_INSENSITIVE_ORDER : Comparator.<String>naturalOrder();

	private FileUtil() {
	}

	/** @return Compares path names as the platform's file system does: ignoring case on Windows, by case elsewhere. */
	public static Comparator<String> getPathSegmentComparator() {
		return PATH_SEGMENT_COMPARATOR;
	}

	/**
	 * @param path A path with '/' or '\' separators.
	 * @return The path with '/' separators, without repeated separators or "." segments.
	 */
	public static String normalizePath(String path) {
		if (path == null) {
			return null;
		}
		String p = path.replace('\\', '/');
		while (p.contains("//")) {
			p = p.replace("//", "/");
		}
		while (p.startsWith("./")) {
			p = p.substring(2);
		}
		while (p.contains("/./")) {
			p = p.replace("/./", "/");
		}
		return p;
	}

	/** @return The order of two paths after {@link #normalizePath(String)}, by the platform's case rules; null first. */
	public static int comparePaths(String a, String b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		return PATH_SEGMENT_COMPARATOR.compare(normalizePath(a), normalizePath(b));
	}

	/** @return Whether the file is the directory or lies below it (paths are made absolute and normalized first). */
	public static boolean contains(File directory, File file) {
		if (directory == null || file == null) {
			return false;
		}
		Path dir = directory.toPath().toAbsolutePath().normalize();
		Path path = file.toPath().toAbsolutePath().normalize();
		if (CASE_INSENSITIVE_FILES) {
			return path.toString().toLowerCase().startsWith(dir.toString().toLowerCase())
				&& (path.toString().length() == dir.toString().length() || path.toString().charAt(dir.toString().length()) == File.separatorChar);
		}
		return path.startsWith(dir);
	}

	/**
	 * @return Whether the path string is the directory path or lies below it, segment by segment
	 *         (both are normalized first, and compared by the platform's case rules): "/WEB-INF"
	 *         contains "/WEB-INF" and "/WEB-INF/web.xml" but not "/WEB-INF2".
	 */
	public static boolean contains(String directory, String path) {
		if (directory == null || path == null) {
			return false;
		}
		String dir = normalizePath(directory);
		String p = normalizePath(path);
		while (dir.length() > 1 && dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		if (p.length() < dir.length() || PATH_SEGMENT_COMPARATOR.compare(p.substring(0, dir.length()), dir) != 0) {
			return false;
		}
		return p.length() == dir.length() || dir.endsWith("/") || p.charAt(dir.length()) == '/';
	}

	/**
	 * Gives the path of a directory relative to a base directory.
	 *
	 * @param directory The directory; a relative one is taken below <code>contextDir</code>.
	 * @param contextDir Directory that relative paths start from.
	 * @param baseDir Directory the result is relative to.
	 * @return The relative path.
	 */
	public static File constructRelativePath(File directory, File contextDir, File baseDir) {
		File target = directory.isAbsolute() || contextDir == null ? directory : new File(contextDir, directory.getPath());
		Path from = baseDir.toPath().toAbsolutePath().normalize();
		Path to = target.toPath().toAbsolutePath().normalize();
		return from.relativize(to).toFile();
	}

	/** @return The name with ".extension" added unless it already ends so (case ignored). */
	public static String addExtension(String name, String extension) {
		if (name == null) {
			return null;
		}
		String suffix = "." + extension;
		return name.toLowerCase().endsWith(suffix.toLowerCase()) ? name : name + suffix;
	}

	/** @return The entries of a directory, sorted by name; empty when it is not a readable directory. */
	public static Collection<File> list(File directory) {
		return list(directory, null);
	}

	/** @return The entries of a directory the filter accepts (all for null), sorted by name; empty when it is not a readable directory. */
	public static Collection<File> list(File directory, FileFilter filter) {
		File[] files = directory == null ? null : directory.listFiles(filter);
		List<File> result = new ArrayList<>();
		if (files != null) {
			Arrays.sort(files);
			result.addAll(Arrays.asList(files));
		}
		return result;
	}

	/**
	 * Deletes everything below a directory; the directory itself stays.
	 *
	 * @return Whether all was deleted.
	 */
	public static boolean purgeDirectory(File directory) {
		boolean ok = true;
		File[] files = directory == null ? null : directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
					ok &= purgeDirectory(file);
				}
				ok &= file.delete();
			}
		}
		return ok;
	}

	/**
	 * Deletes the files directly in a directory; its sub-directories stay.
	 *
	 * @return Whether all were deleted.
	 */
	public static boolean purgeDirectoryFiles(File directory) {
		boolean ok = true;
		File[] files = directory == null ? null : directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					ok &= file.delete();
				}
			}
		}
		return ok;
	}

	/**
	 * Copies a stream to its end.
	 *
	 * @return The number of octets copied.
	 * @throws IOException On read or write failure.
	 */
	public static long readAll(OutputStream out, InputStream in) throws IOException {
		return readAll(out, in, Long.MAX_VALUE);
	}

	/**
	 * Copies a stream to its end, at most <code>maxBytes</code> octets.
	 *
	 * @return The number of octets copied.
	 * @throws IOException On read or write failure, or when the stream holds more than <code>maxBytes</code>.
	 */
	public static long readAll(OutputStream out, InputStream in, long maxBytes) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) >= 0) {
			total += n;
			if (total > maxBytes) {
				throw new IOException("Content exceeds " + maxBytes + " bytes");
			}
			out.write(buffer, 0, n);
		}
		return total;
	}
}
