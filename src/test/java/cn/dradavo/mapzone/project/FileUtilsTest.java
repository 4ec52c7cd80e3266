package cn.dradavo.mapzone.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The package rules the sync rests on: a project package unzips to its one top folder, attachments copy with their folders. */
public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void projectPackageUnzipsToItsTopFolder() throws Exception {
        File project = folder.newFolder("工程A");
        File photo = new File(project, "附件/2024/p.jpg");
        assertTrue(FileUtils.copyFile(write(folder.newFile("src.jpg"), "one"), photo, true));
        assertFalse(FileUtils.copyFile(write(folder.newFile("other.jpg"), "two"), photo, false));
        File zip = new File(folder.getRoot(), "package.zip");
        assertTrue(FileUtils.zipFiles(new File[]{project}, zip, ""));

        File data = folder.newFolder("data");
        assertEquals(new File(data, "工程A").getAbsolutePath(), FileUtils.unzip(zip, data.getPath()));
        assertEquals("one", new String(Files.readAllBytes(new File(data, "工程A/附件/2024/p.jpg").toPath()), StandardCharsets.UTF_8));
        List<String> files = FileUtils.unzipList(zip, folder.newFolder("list").getPath());
        assertEquals(1, files.size());
        assertTrue(files.get(0).endsWith("工程A/附件/2024/p.jpg"));
        assertEquals("f97c5d29941bfb1b2fdab0874906ab82", FileUtils.getFileHash(files.get(0)));
        assertEquals(Arrays.asList("b"), FileUtils.difference(Arrays.asList("a", "b"), Arrays.asList("a")));
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
