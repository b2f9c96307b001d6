/*
 * Extracts every entry of a ZIP archive beneath a destination directory, creating directories as
 * needed. Each entry's resolved path is checked against the destination before anything is
 * written. The first entry that fails the check aborts the extraction with an IOException.
 */
package meridian.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Zip 
{

	/**
	 * Unzip a ZIP file.
	 */
	public static void unzip(File zipFile, File rootDestination)
			throws IOException {
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile);
			// The canonical form resolves "..", symbolic links and relative parts, so the prefix
			// test below compares real locations.
			String rootPath = rootDestination.getCanonicalPath();
			Enumeration<?> i = zf.entries();
			while (i.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) i.nextElement();
				File destinationFile = new File(rootDestination, entry.getName());
				// Reject entries that would be written outside the destination directory
				String destinationPath = destinationFile.getCanonicalPath();
				// Appending the separator stops a sibling such as /out2 from passing as inside
				// /out. An entry named "../x" under /out resolves to /x and is rejected.
				if (!destinationPath.equals(rootPath)
						&& !destinationPath.startsWith(rootPath + File.separator)) {
					throw new IOException("Entry is outside of the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					System.out.println("Extracting directory: "
							+ destinationFile);
					destinationFile.mkdirs();
				} else {
					System.out.println("Extracting file: "
							+ destinationFile);
					// Parent directories are created because a file entry may come before its
					// directory entry, or have none at all.
					destinationFile.getParentFile().mkdirs();
					Io.copy(zf.getInputStream(entry),
							new BufferedOutputStream(new FileOutputStream(
									destinationFile), 4096));
				}
			}
		} finally {
			try {
				// If the ZipFile constructor threw, zf is still null and the exception from close
				// is swallowed here, so the original error is the one that propagates.
				zf.close();
			} catch (Exception ce) {
				// Ignore
			}
		}
	}	
}
