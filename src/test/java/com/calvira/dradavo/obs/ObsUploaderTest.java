/*
 * Uploads a four-byte file through ObsUploader to the stub server's object store, then reads the
 * object back by bucket and key to confirm the bytes arrive unchanged.
 */
package com.calvira.dradavo.obs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.obs.services.model.PutObjectResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import cn.dradavo.mapzone.ServerSetup;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ObsUploaderTest {
    @Test
    public void attachmentGoesToTheBucketUnderItsKey() throws Exception {
        StubServer server = ServerSetup.start();
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        ObsUploader uploader = new ObsUploader(ObsConfig.accessKey, ObsConfig.secretKey, ObsConfig.endpoint, ObsConfig.bucketName);
        // The key joins the configured prefix to the temp file's name, and the same key is used to
        // read the object back.
        PutObjectResult result = uploader.upload(ObsConfig.bucketName, ObsConfig.uploadPrefix + photo.getName(), photo);
        assertNotNull(result);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, server.obs.object(ObsConfig.bucketName, ObsConfig.uploadPrefix + photo.getName()));
    }
}
