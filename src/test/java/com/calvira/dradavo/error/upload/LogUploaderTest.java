/*
 * Posts a small log archive through LogUploader to the stub server and checks that the log handler
 * received the phone number as a form field and the file's bytes as content.
 */
package com.calvira.dradavo.error.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cn.dradavo.mapzone.ServerSetup;
import stubs.server.LogUploadHandler;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    @Test
    public void logZipReachesTheServerWithItsSender() throws Exception {
        StubServer server = ServerSetup.start();
        File zip = File.createTempFile("log", ".zip");
        Files.write(zip.toPath(), "log lines".getBytes("UTF-8"));
        // The handler's list can already hold entries from earlier uploads to the same server, so
        // the count is taken first and only the newest entry is inspected.
        int before = server.logs.logs().size();
        assertTrue(new LogUploader().postLogFile("auth", "app", "13900000000", zip, "token", "u1", "Bob", "上传日志.zip", "", "appId"));
        List<LogUploadHandler.Log> logs = server.logs.logs();
        assertEquals(before + 1, logs.size());
        LogUploadHandler.Log log = logs.get(logs.size() - 1);
        assertEquals("13900000000", log.fields.get("phoneNumber"));
        assertArrayEquals("log lines".getBytes("UTF-8"), log.content);
    }
}
