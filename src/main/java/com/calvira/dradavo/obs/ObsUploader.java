/*
 * Uploads a local file to a storage bucket under a given key, returning the SDK result, or null on
 * any exception.
 */
package com.calvira.dradavo.obs;

import com.obs.services.ObsClient;
import com.obs.services.model.PutObjectResult;

import java.io.File;

public class ObsUploader {

    private String accessKey;
    private String secretKey;
    private String endpoint;
    /**
     * Static, so the client built by the first getClient call, using that uploader's credentials,
     * is reused by every instance.
     */
    private static ObsClient client;

    public ObsUploader(String accessKey, String secretKey, String endpoint, String bucketName) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.endpoint = endpoint;
    }

    public ObsClient getClient() {
        if (client == null) {
            client = new ObsClient(accessKey, secretKey, endpoint);
        }
        return client;
    }

    public PutObjectResult upload(String bucketName, String key, File file) {
        try {
            return getClient().putObject(bucketName, key, file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
