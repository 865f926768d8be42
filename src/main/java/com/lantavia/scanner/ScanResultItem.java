/*
 * Holds one package verdict; it is Serializable so ScanUtils can store lists of it, and json is
 * transient, so it comes back null after reading.
 */
package com.lantavia.scanner;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanResultItem implements Serializable {

    public transient JSONObject json = null;
    public String packageName = null;
    public String threatName = null;
    public boolean infected = false;
    public int result = -1;
    public String md5 = null;

    @Override
    public String toString() {

        // Builds fresh JSON instead of using the field; null strings produce no key.
        JSONObject json = new JSONObject();
        try {
            json.put("package", packageName);
            json.put("threatname", threatName);
            json.put("result", result);
            json.putOpt("md5", md5);
        }
         catch (JSONException e) {
            //do nothing
        }
        return json.toString();
    }
}
