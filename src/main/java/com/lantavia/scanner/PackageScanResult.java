/*
 * Carries one package's scan data as public mutable fields; toString renders name, status, the
 * manifest-and-hashes JSON and the file MD5.
 */
package com.lantavia.scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageScanResult {

    public String name = null;
    public int status = 0;
    public JSONObject manifestAndHashes = null;
    public String fileMd5 = null;
    public String label;
    public boolean checked;
    public JSONArray entries = null;

    @Override
    public String toString () {
        // toString leaves out label, checked and entries.
        String content = "PackageType: sName: " + this.name ;
        content += "; sStatus: " + this.status;
        content += "; jsnMandH: "+ this.manifestAndHashes;
        content += "; fileMD5: " + this.fileMd5;

        return content;
    }
}
