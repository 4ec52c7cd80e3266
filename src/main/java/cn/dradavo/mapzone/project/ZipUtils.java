/*
 * Turns failures of zipping and unzipping into IOExceptions: zip wraps the false result of
 * FileUtils.zip, and unzip extracts the entries itself with ZipFile, reading entry names as UTF-8
 * unless a charset is given.
 */
package cn.dradavo.mapzone.project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Zipping and unzipping that report a failure by an IOException. */
public class ZipUtils {

    /** Zips a folder's contents or a single file into zipPath. */
    public static void zip(String sourcePath, String zipPath) throws IOException {
        // FileUtils.zip reports a failure only by returning false, so the exception is made here.
        if (!FileUtils.zip(sourcePath, zipPath)) {
            throw new IOException("cannot zip " + sourcePath);
        }
    }

    public static void unzip(File zipFile, String targetDir) throws IOException {
        unzipWithCharset(zipFile, targetDir, StandardCharsets.UTF_8.name());
    }

    /** Extracts every entry below targetDir, entry names read in the given charset. */
    public static void unzipWithCharset(File zipFile, String targetDir, String charset) throws IOException {
        File target = new File(targetDir);
        target.mkdirs();
        try (ZipFile zip = new ZipFile(zipFile, Charset.forName(charset))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(target, entry.getName());
                // Each entry must resolve inside targetDir. With target /data/p, the entry
                // "a/b.txt" gives /data/p/a/b.txt and passes, while "../q.txt" gives /data/q.txt
                // and stops the whole extraction; files already written stay. Adding the separator
                // keeps /data/p2 from passing as a plain prefix match.
                String outPath = out.getCanonicalPath(), base = target.getCanonicalPath();
                if (!outPath.equals(base) && !outPath.startsWith(base + File.separator)) {
                    throw new IOException("entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An archive need not hold a folder entry before that folder's files, so the
                // parents are created here.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
