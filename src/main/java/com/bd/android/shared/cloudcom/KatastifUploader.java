/*
 * Uploads a file in two steps: it first registers the file's metadata through the katastif/manager
 * add request. Only if that answers 200 with a non-empty uri in its result is the file sent to
 * that uri, and then the upload's response is returned; otherwise the registration response itself
 * is returned, or null if there was none.
 */
package com.bd.android.shared.cloudcom;

import com.bd.android.shared.Digests;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class KatastifUploader {

    public static BdCloudCommResponse upload(String serviceName, File file, JSONObject sourceDeviceIds) {
        BdCloudComm cloudComm = new BdCloudComm();
        try {
            JSONObject metaData = buildMetadata(serviceName, file);
            BdCloudCommResponse res = cloudComm.sendRequestWithSource("katastif/manager", "add", metaData, sourceDeviceIds);
            if (res == null) return null;
            if (res.getStatusCode() == 200) {
                JSONObject result = res.getResult();
                if (result != null) {
                    String fileUrl = result.optString("uri");
                    if (fileUrl != null && fileUrl.length() > 0) {
                        //ok, now upload file
                        res = cloudComm.uploadFileSimple(fileUrl, file);
                    }
                }
            }
            return res;
        } catch (JSONException e) {
            // A failure while building the metadata becomes code -106 with an empty JSON object as
            // body.
            return new BdCloudCommResponse(-106, "{}");
        }
    }

    /**
     * md5 and file_size describe the file as it is now, before the upload reads it again, so the
     * file should not change in between; content_type is always application/octet-stream whatever
     * the file holds.
     */
    private static JSONObject buildMetadata(String service, File file) throws JSONException {
        JSONObject metaData = new JSONObject();
        metaData.put("md5", Digests.fileMd5(file.getAbsolutePath()));
        metaData.put("file_size", file.length());
        metaData.put("service", service);
        JSONObject fileMetaData = new JSONObject();
        fileMetaData.put("content_type", "application/octet-stream");
        fileMetaData.put("file_name", file.getName());
        metaData.put("metadata", fileMetaData);
        return metaData;
    }
}
