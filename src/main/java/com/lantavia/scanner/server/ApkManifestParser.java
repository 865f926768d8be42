/*
 * Reads a compiled binary Android manifest from a stream and condenses it into a compact JSON
 * summary: version code and name, package, permissions, and the names of activities, services,
 * receivers and providers. parseManifest pulls events from BinaryXmlParser one at a time. It
 * tracks one open component at a time in local state (latestTag, lastItem, actions, process) and
 * files each component's name into its list when that component's end tag arrives. The static
 * helpers turn typed attribute values into text and check JSON arrays for duplicates. The JSON
 * tree is assembled only once the end of the document is confirmed; missing version data, a
 * nameless component or a failed read past the end raises an exception.
 */
package com.lantavia.scanner.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bd.android.shared.Logger;

import binaryxml.reader.BinaryXmlParser;

/**
 * Has only static members and keeps no state between calls, so each parseManifest call works
 * entirely on its own locals.
 */
class ApkManifestParser {

    /**
     * Multipliers chosen by bits 4 and 5 of a complex value; each scales the masked top-24-bit
     * field by a different power of two. For example, the first, 1/256, turns 0x00001000 (4096)
     * into 16.0.
     */
    private static final float[] DIMENSION_SCALES = {0.00390625F, 3.051758e-005F, 1.192093e-007F, 4.656613e-010F};
    /**
     * Unit suffixes for dimension values, indexed by the low four bits of the data word; index 1
     * gives "dip", so data 0x00001001 prints as "16.0dip".
     */
    private static final String[] DIMENSION_UNITS = {"px", "dip", "sp", "pt", "in", "mm", "", ""};
    /**
     * Suffixes for fraction values, indexed the same way as DIMENSION_UNITS; index 0 gives "%" and
     * index 1 gives "%p".
     */
    private static final String[] FRACTION_UNITS = {"%", "%p", "", "", "", "", "", ""};

    /**
     * Adds "android:" to references whose top byte is 1: for 0x01080000 the shift gives 1, while
     * for 0x7F010000 it gives 127 and no prefix is added.
     */
    private static String getAndroidPrefix(int i) {
        return i >>> 24 == 1 ? "android:" : "";
    }

    /**
     * Returns the raw string only when the value type is 3, the type getAttributeAsString also
     * returns verbatim, and never for package or sharedUserId; otherwise it returns null. Callers
     * keep the first non-null result across a tag's attributes as a fallback name, so skipping
     * those two keeps the package name from being used as a component name or version name.
     */
    private static String getAttributeStringValue(BinaryXmlParser parser, int index) {
        int type = parser.getAttributeValueType(index);
        String attributeName = parser.getAttributeName(index);
        if(type != 3 || attributeName.equals("package") || attributeName.equals("sharedUserId")) {
            return null;
        }
        return parser.getAttributeValue(index);
    }

    /**
     * Renders a typed attribute value as text by its type code: 3 is the stored string, and 1 and
     * 2 become "@" or "?" plus eight hex digits. 4 reinterprets the bits as a float, 18 is "true"
     * unless the data is 0, and 5 and 6 are complex values with a unit. 28 to 31 print as "#" plus
     * hex, other codes from 16 to 31 print as a decimal int, and anything else prints as "<0x...,
     * type 0x..>". Callers parse version and SDK numbers from this text.
     */
    private static String getAttributeAsString(BinaryXmlParser parser, int index) {
        String s;
        int type = parser.getAttributeValueType(index);
        int data = parser.getAttributeValueData(index);
        if(type == 3) {
            return parser.getAttributeValue(index);
        }
        if(type == 2) {
            s = String.format("?%s%08X", getAndroidPrefix(data), data);
        }
        else if(type == 1) {
            // For data 0x7F040001 this yields "@7F040001"; when the top byte is 1 the hex follows
            // "@android:" instead.
            s = String.format("@%s%08X", getAndroidPrefix(data), data);
        }
        else if(type == 4) {
            // The 32 data bits are read as an IEEE float, so 0x3F800000 prints as "1.0".
            s = String.valueOf(Float.intBitsToFloat(data));
        }
        else if(type == 18) {
            s = data != 0 ? "true" : "false";
        }
        else if(type == 5) {
            // The low four bits choose the suffix while decodeComplexFloat uses the upper bits, so
            // both read the same data word.
            s = Float.toString(ApkManifestParser.decodeComplexFloat(data)) + ApkManifestParser.DIMENSION_UNITS[data & 15];
        }
        else if(type == 6) {
            s = Float.toString(ApkManifestParser.decodeComplexFloat(data)) + ApkManifestParser.FRACTION_UNITS[data & 15];
        }
        else if(type >= 28 && type <= 31) {
            // Always prints eight hex digits, so data 0xFF0000 becomes "#00FF0000".
            s = String.format("#%08X", data);
        }
        else {
            if(type >= 16) {
                if(type > 31) {
                    s = String.format("<0x%X, type 0x%02X>", data, type);
                }
                else {
                    // Codes 16 to 27 land here as a signed decimal, which is the form
                    // Integer.parseInt later reads for versionCode and SDK levels; data 0xFFFFFFFF
                    // gives "-1".
                    s = String.valueOf(data);
                }
            }
            else {
                s = String.format("<0x%X, type 0x%02X>", data, type);
            }
        }

        return s;
    }

    /**
     * Clears the low byte, keeps the top 24 bits in place as a signed int and multiplies by the
     * scale chosen by bits 4 and 5. With v = 0x00000210 the masked part is 0x200 = 512 and the
     * index is 1, so the result is 512 * 3.051758e-5 = 0.015625.
     */
    static float decodeComplexFloat(int v) {
        return (v & -256) * ApkManifestParser.DIMENSION_SCALES[v >> 4 & 3];
    }

    /**
     * Linear search comparing toString forms, so the number 1 and the string "1" count as equal. A
     * JSONException from get ends the search and reports false. Every output list is kept free of
     * duplicates through this check, at a cost that grows with the list.
     */
    private static boolean containsValue(JSONArray array, Object value) {
        try {
            for(int i = 0; i < array.length(); i++) {
                if(array.get(i).toString().equals(value.toString())) {
                    return true;
                }
            }
        } catch(JSONException ignored) {
        }

        return false;
    }

    /**
     * Consumes manifestStream once and returns the JSON summary. fileName appears only in the
     * error for missing version data, and checksum is copied into the head object.
     * useExtendedModel adds the application name and process, per-component actions and process,
     * non-platform permissions and the anomaly list; createLegacyFile only flips the "l" flag. An
     * IOException reaching the outer catch yields an empty JSONObject, a non-Exception Throwable
     * yields null, and the parser is closed on every path.
     */
    static JSONObject parseManifest(String fileName, InputStream manifestStream, String checksum, boolean useExtendedModel,
                                    boolean createLegacyFile) throws Exception {
        // Prefixes bound to the Android namespace on the manifest tag; a name attribute counts as
        // the namespaced one only when its prefix is in this list.
        ArrayList<String> namespaceList = new ArrayList<String>();
        // lastItem, actions and process describe the single component currently being recorded;
        // after that component's end tag they are replaced with fresh objects.
        JSONObject lastItem = new JSONObject();
        JSONArray actions = new JSONArray();
        JSONArray process = new JSONArray();
        // root, metadata, body and head form the output tree, but they are linked and filled only
        // when the document ends, so root stays empty until then.
        JSONObject root = new JSONObject();
        JSONObject metadata = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject head = new JSONObject();
        JSONArray activities = new JSONArray();
        JSONArray providers = new JSONArray();
        JSONArray receivers = new JSONArray();
        JSONArray services = new JSONArray();
        // permissions holds platform permission names without their "android.permission." prefix;
        // permissionsAlt holds every other permission name and is emitted only in the extended
        // model.
        JSONArray permissions = new JSONArray();
        JSONArray permissionsAlt = new JSONArray();
        BinaryXmlParser parser = new BinaryXmlParser();
        // Receives one marker per anomaly: "c" for a component with no Android-namespaced name,
        // and "p" for each uses-permission attribute that is not the namespaced name.
        JSONArray xmlCorrupted = new JSONArray();

        try {
            parser.open(manifestStream);
            // latestTag names the component being recorded, or is null when none is open.
            String latestTag = null;
            String packageName = null;
            // minSdkVersion and targetSdkVersion stay 0 unless a uses-sdk tag sets them; the
            // end-of-document permission rule reads both.
            int minSdkVersion = 0;
            // Becomes true at the first application end tag at depth 2; after that, later
            // application and component start tags are ignored.
            boolean applicationClosed = false;
            // set while a component tag is nested inside another open component
            boolean skipNested = false;
            int targetSdkVersion = 0;
            boolean insideApplication = false;
            while(true) {
                // Starts true so that a failed read leaves it set; only a successful next() clears
                // it.
                boolean documentEnded = true;
                int eventType;
                try {
                    eventType = parser.next();
                    documentEnded = false;
                }
                catch(Exception e) {
                    // A read failure is handled as if the end of the document had been reached,
                    // and is then checked by the peek below.
                    eventType = 1;
                }

                // After a normal end event, EOF or a second end event finishes parsing, while any
                // other event is processed as usual further down. After a failed first read,
                // documentEnded stays true whatever the peek returns, unless the peek throws
                // something other than EOFException.
                if(eventType == 1) {
                    // look past the end of the document; only a real end finishes parsing
                    try {
                        eventType = parser.next();
                    }
                    catch(EOFException e) {
                        documentEnded = true;
                    }
                    catch(Exception e) {
                        // A non-EOF failure past the end is reported as a malformed file instead
                        // of being ignored.
                        throw new Exception("Malformed file: " + e.getMessage());
                    }

                    if(!documentEnded && eventType == 1) {
                        documentEnded = true;
                    }

                    // "c" and "n" are always written once a depth-1 manifest tag has been seen, so
                    // this rejects input without one; the check runs on every end event, even one
                    // that turns out not to be final.
                    if(!metadata.has("c") || !metadata.has("n")) {
                        throw new Exception("Malformed file: " + fileName);
                    }

                    if(documentEnded) {
                        // apps built for SDK versions below 4 hold these permissions implicitly
                        if(minSdkVersion < 4 && targetSdkVersion < 4) {
                            if(!ApkManifestParser.containsValue(permissions, "WRITE_EXTERNAL_STORAGE")) {
                                permissions.put("WRITE_EXTERNAL_STORAGE");
                            }
                            if(!ApkManifestParser.containsValue(permissions, "READ_PHONE_STATE")) {
                                permissions.put("READ_PHONE_STATE");
                            }
                        }

                        // putOpt skips null values, so a null checksum or a package that was never
                        // read leaves its key out.
                        body.putOpt("a", activities);
                        body.putOpt("p", providers);
                        body.putOpt("r", receivers);
                        body.putOpt("s", services);
                        metadata.putOpt("a", body);
                        metadata.putOpt("u", permissions);
                        if(useExtendedModel) {
                            metadata.putOpt("usesPermissionsOther", permissionsAlt);
                        }

                        head.putOpt("m", checksum);

                        root.putOpt("m", metadata);
                        root.putOpt("h", head);
                        // "l" is 1 when no legacy file is requested and 0 otherwise.
                        root.putOpt("l", !createLegacyFile ? 1 : 0);
                        if(useExtendedModel) {
                            root.putOpt("w", xmlCorrupted);
                        }

                        return root;
                    }
                }

                // Event 0 is skipped; the code below treats 2 as a tag start and 3 as a tag end.
                if(eventType == 0) {
                    continue;
                }

                if(eventType == 2) {
                    String tagName = parser.getName();
                    int tagDepth = parser.getDepth();
                    // Only the first application tag directly under the manifest counts; in the
                    // basic model it just opens the component area.
                    if(tagName.equals("application") && tagDepth == 2 && !applicationClosed) {
                        if(!useExtendedModel) {
                            insideApplication = true;
                            continue;
                        }

                        JSONArray listProcess = new JSONArray();
                        String applicationName = null;
                        // body's name and process are rewritten on each attribute, so an
                        // application tag with no attributes sets neither, and a name attribute
                        // seen later replaces the "null" placeholder.
                        for(int propNumber = 0; propNumber != parser.getAttributeCount(); propNumber++) {
                            String propName = parser.getAttributeName(propNumber);
                            if(propName.equals("name")) {
                                applicationName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                            }
                            if(propName.equals("process")) {
                                listProcess.put(ApkManifestParser.getAttributeAsString(parser, propNumber));
                            }

                            if(applicationName == null) {
                                body.putOpt("name", "null");
                            }
                            else {
                                body.putOpt("name", applicationName);
                            }

                            body.putOpt("process", listProcess);
                        }

                        insideApplication = true;
                    }

                    // The manifest tag supplies the namespace prefixes used by every later name
                    // check and the package used to shorten component names.
                    if(tagName.equals("manifest") && tagDepth == 1) {
                        // Namespace counts at the parent depth and at this depth bound the
                        // declarations made on this tag itself.
                        int namespaceIndex = parser.getNamespaceCount(parser.getDepth() - 1);
                        int namespaceEnd = parser.getNamespaceCount(parser.getDepth());
                        String lastNamespacePrefix = null;
                        for(; namespaceIndex < namespaceEnd; namespaceIndex++) {
                            String namespaceUri = parser.getNamespaceUri(namespaceIndex);
                            if(namespaceUri != null && namespaceUri.equals("http://schemas.android.com/apk/res/android")) {
                                lastNamespacePrefix = parser.getNamespacePrefix(namespaceIndex);
                                if(lastNamespacePrefix != null && !lastNamespacePrefix.equals("")) {
                                    namespaceList.add(lastNamespacePrefix);
                                }
                            }
                        }

                        // If no Android namespace was declared, or the last matching declaration
                        // had an empty prefix, "android" is assumed.
                        if(lastNamespacePrefix == null || lastNamespacePrefix.equals("")) {
                            namespaceList.add("android");
                        }

                        String versionName = null;
                        String fallbackValue = null;
                        int foundCount = 0;
                        // Integer.MIN_VALUE marks versionCode as absent; a present but unparsable
                        // versionCode becomes 0 instead.
                        int versionCode = Integer.MIN_VALUE;
                        for(int attrNumber = 0; attrNumber != parser.getAttributeCount(); attrNumber++) {
                            // Remembers the first plain-string attribute as the fallback
                            // versionName.
                            if(fallbackValue == null) {
                                fallbackValue = ApkManifestParser.getAttributeStringValue(parser, attrNumber);
                            }

                            String attributeName = parser.getAttributeName(attrNumber);
                            if(attributeName.equals("versionCode")) {
                                versionCode = 0;
                                try {
                                    versionCode = Integer.parseInt(ApkManifestParser.getAttributeAsString(parser, attrNumber));
                                }
                                catch(Exception ignored) {
                                }

                                metadata.putOpt("c", versionCode);
                                ++foundCount;
                            }

                            if(attributeName.equals("versionName")) {
                                versionName = ApkManifestParser.getAttributeAsString(parser, attrNumber);
                                metadata.putOpt("n", versionName);
                                ++foundCount;
                            }

                            if(attributeName.equals("package")) {
                                packageName = ApkManifestParser.getAttributeAsString(parser, attrNumber);
                                metadata.putOpt("p", packageName);
                                ++foundCount;
                            }

                            // Stops once versionCode, versionName and package have all been seen,
                            // so later attributes are not scanned for the fallback either.
                            if(foundCount == 3) {
                                break;
                            }
                        }

                        if(versionCode == Integer.MIN_VALUE) {
                            metadata.putOpt("c", 0);
                            versionCode = 0;
                        }

                        // Without versionName, a code of 0 gives "0"; otherwise the first
                        // plain-string attribute is used, and the code as text only when there is
                        // none. For example, versionCode 7 with a first string attribute "beta"
                        // gives n = "beta", and with none it gives "7".
                        if(versionName == null) {
                            if(versionCode == 0) {
                                fallbackValue = Integer.toString(versionCode);
                            }
                            else if(fallbackValue == null) {
                                fallbackValue = Integer.toString(versionCode);
                            }
                            metadata.putOpt("n", fallbackValue);
                        }
                    }

                    // Each component branch follows one pattern: it acts only at depth 3 inside an
                    // open application, and only when no other component is being recorded.
                    // Otherwise skipNested is set so the matching end tag is ignored.
                    // activity-alias takes its name from targetActivity; the other kinds use name.
                    if(tagName.equals("activity-alias") && tagDepth == 3 && !applicationClosed) {
                        if(!insideApplication) {
                            continue;
                        }
                        if(latestTag != null) {
                            skipNested = true;
                            continue;
                        }

                        String itName = null;
                        String componentName = null;
                        String androidName = null;
                        boolean foundAndroidName = false;
                        for(int propNumber = 0; propNumber != parser.getAttributeCount(); propNumber++) {
                            if(itName == null) {
                                itName = ApkManifestParser.getAttributeStringValue(parser, propNumber);
                            }

                            String attributeName = parser.getAttributeName(propNumber);
                            String attributePrefix = parser.getAttributePrefix(propNumber);
                            // Only the first Android-namespaced targetActivity is kept; a
                            // non-namespaced one goes into componentName, where a later one
                            // overwrites an earlier one.
                            if(attributeName != null && attributeName.equals("targetActivity") && !foundAndroidName) {
                                if(!namespaceList.contains(attributePrefix)) {
                                    componentName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                }
                                else {
                                    androidName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                    foundAndroidName = true;
                                }
                            }
                        }

                        // Without a namespaced name the component is flagged, and a non-namespaced
                        // name is preferred over the first plain-string attribute.
                        if(!foundAndroidName) {
                            xmlCorrupted.put("c");
                            if(componentName != null) {
                                itName = componentName;
                            }
                        }
                        else {
                            itName = androidName;
                        }

                        // Names are stored relative to the package. With package "com.ex",
                        // "com.ex.Main" and "Main" both become ".Main", while "org.x.Main" and
                        // "com.exa.Main" are kept whole.
                        if(itName != null) {
                            // packageName, set by the manifest tag, must be non-null here, since
                            // concat is called on it.
                            if(itName.startsWith(packageName.concat("."))) {
                                lastItem.put("name", itName.substring(packageName.length()));
                            }
                            else if(!itName.contains(".")) {
                                lastItem.put("name", "." + itName);
                            }
                            else {
                                lastItem.put("name", itName);
                            }
                        }

                        // lastItem is empty at this point, so this fails exactly when no name
                        // could be derived.
                        if(!lastItem.has("name")) {
                            throw new Exception("Malformed file: activity-alias without NAME");
                        }

                        // Marks this tag as the open component; its end tag moves the name into
                        // the matching list.
                        latestTag = tagName;
                    }

                    // Same steps as activity-alias but keyed on name; in the extended model every
                    // process attribute is also collected for this component.
                    if(tagName.equals("activity") && tagDepth == 3 && !applicationClosed) {
                        if(!insideApplication) {
                            continue;
                        }
                        if(latestTag != null) {
                            skipNested = true;
                            continue;
                        }

                        String itName = null;
                        String componentName = null;
                        String androidName = null;
                        boolean foundAndroidName = false;
                        for(int propNumber = 0; propNumber != parser.getAttributeCount(); propNumber++) {
                            if(itName == null) {
                                itName = ApkManifestParser.getAttributeStringValue(parser, propNumber);
                            }

                            String attributeName = parser.getAttributeName(propNumber);
                            String attributePrefix = parser.getAttributePrefix(propNumber);
                            if(attributeName != null) {
                                if(attributeName.equals("name") && !foundAndroidName) {
                                    if(!namespaceList.contains(attributePrefix)) {
                                        componentName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                        // A non-namespaced name is kept but can be overwritten by
                                        // a later one until a namespaced name is found.
                                        continue;
                                    }
                                    androidName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                    foundAndroidName = true;
                                }

                                if(useExtendedModel && attributeName.equals("process")) {
                                    process.put(ApkManifestParser.getAttributeAsString(parser, propNumber));
                                }
                            }
                        }

                        if(!foundAndroidName) {
                            xmlCorrupted.put("c");
                            if(componentName != null) {
                                itName = componentName;
                            }
                        }
                        else {
                            itName = androidName;
                        }

                        // Same relative-name rule as for activity-alias: with package "com.ex",
                        // "com.ex.ui.Home" becomes ".ui.Home".
                        if(itName != null) {
                            if(itName.startsWith(packageName.concat("."))) {
                                lastItem.put("name", itName.substring(packageName.length()));
                            }
                            else if(!itName.contains(".")) {
                                lastItem.put("name", "." + itName);
                            }
                            else {
                                lastItem.put("name", itName);
                            }
                        }

                        if(!lastItem.has("name")) {
                            throw new Exception("Malformed file: activity without NAME");
                        }

                        latestTag = tagName;
                    }

                    // Handled exactly as an activity; the name reaches the services list when the
                    // service tag closes.
                    if(tagName.equals("service") && tagDepth == 3 && !applicationClosed) {
                        if(!insideApplication) {
                            continue;
                        }
                        if(latestTag != null) {
                            skipNested = true;
                            continue;
                        }

                        String itName = null;
                        String componentName = null;
                        String androidName = null;
                        boolean foundAndroidName = false;
                        for(int propNumber = 0; propNumber != parser.getAttributeCount(); propNumber++) {
                            if(itName == null) {
                                itName = ApkManifestParser.getAttributeStringValue(parser, propNumber);
                            }

                            String attributeName = parser.getAttributeName(propNumber);
                            String attributePrefix = parser.getAttributePrefix(propNumber);
                            if(attributeName != null) {
                                if(attributeName.equals("name") && !foundAndroidName) {
                                    if(!namespaceList.contains(attributePrefix)) {
                                        componentName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                        continue;
                                    }
                                    androidName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                    foundAndroidName = true;
                                }

                                if(useExtendedModel && attributeName.equals("process")) {
                                    process.put(ApkManifestParser.getAttributeAsString(parser, propNumber));
                                }
                            }
                        }

                        if(!foundAndroidName) {
                            xmlCorrupted.put("c");
                            if(componentName != null) {
                                itName = componentName;
                            }
                        }
                        else {
                            itName = androidName;
                        }

                        if(itName != null) {
                            if(itName.startsWith(packageName.concat("."))) {
                                lastItem.put("name", itName.substring(packageName.length()));
                            }
                            else if(!itName.contains(".")) {
                                lastItem.put("name", "." + itName);
                            }
                            else {
                                lastItem.put("name", itName);
                            }
                        }

                        if(!lastItem.has("name")) {
                            throw new Exception("Malformed file: service without NAME");
                        }

                        latestTag = tagName;
                    }

                    // Handled exactly as an activity; the name reaches the receivers list when the
                    // receiver tag closes.
                    if(tagName.equals("receiver") && tagDepth == 3 && !applicationClosed) {
                        if(!insideApplication) {
                            continue;
                        }
                        if(latestTag != null) {
                            skipNested = true;
                            continue;
                        }

                        String itName = null;
                        String componentName = null;
                        String androidName = null;
                        boolean foundAndroidName = false;
                        for(int propNumber = 0; propNumber != parser.getAttributeCount(); propNumber++) {
                            if(itName == null) {
                                itName = ApkManifestParser.getAttributeStringValue(parser, propNumber);
                            }

                            String attributeName = parser.getAttributeName(propNumber);
                            String attributePrefix = parser.getAttributePrefix(propNumber);
                            if(attributeName != null) {
                                if(attributeName.equals("name") && !foundAndroidName) {
                                    if(!namespaceList.contains(attributePrefix)) {
                                        componentName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                        continue;
                                    }
                                    androidName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                    foundAndroidName = true;
                                }

                                if(useExtendedModel && attributeName.equals("process")) {
                                    process.put(ApkManifestParser.getAttributeAsString(parser, propNumber));
                                }
                            }
                        }

                        if(!foundAndroidName) {
                            xmlCorrupted.put("c");
                            if(componentName != null) {
                                itName = componentName;
                            }
                        }
                        else {
                            itName = androidName;
                        }

                        if(itName != null) {
                            if(itName.startsWith(packageName.concat("."))) {
                                lastItem.put("name", itName.substring(packageName.length()));
                            }
                            else if(!itName.contains(".")) {
                                lastItem.put("name", "." + itName);
                            }
                            else {
                                lastItem.put("name", itName);
                            }
                        }

                        if(!lastItem.has("name")) {
                            throw new Exception("Malformed file: receiver without NAME");
                        }

                        latestTag = tagName;
                    }

                    // Providers collect a name and process like the others but never actions,
                    // because the action branch leaves them out.
                    if(tagName.equals("provider") && tagDepth == 3 && !applicationClosed) {
                        if(!insideApplication) {
                            continue;
                        }
                        if(latestTag != null) {
                            skipNested = true;
                            continue;
                        }

                        String itName = null;
                        String componentName = null;
                        String androidName = null;
                        boolean foundAndroidName = false;
                        for(int propNumber = 0; propNumber != parser.getAttributeCount(); propNumber++) {
                            if(itName == null) {
                                itName = ApkManifestParser.getAttributeStringValue(parser, propNumber);
                            }

                            String attributeName = parser.getAttributeName(propNumber);
                            String attributePrefix = parser.getAttributePrefix(propNumber);
                            if(attributeName != null) {
                                if(attributeName.equals("name") && !foundAndroidName) {
                                    if(!namespaceList.contains(attributePrefix)) {
                                        componentName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                        continue;
                                    }
                                    androidName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                    foundAndroidName = true;
                                }

                                if(useExtendedModel && attributeName.equals("process")) {
                                    process.put(ApkManifestParser.getAttributeAsString(parser, propNumber));
                                }
                            }
                        }

                        if(!foundAndroidName) {
                            xmlCorrupted.put("c");
                            if(componentName != null) {
                                itName = componentName;
                            }
                        }
                        else {
                            itName = androidName;
                        }

                        if(itName != null) {
                            if(itName.startsWith(packageName.concat("."))) {
                                lastItem.put("name", itName.substring(packageName.length()));
                            }
                            else if(!itName.contains(".")) {
                                lastItem.put("name", "." + itName);
                            }
                            else {
                                lastItem.put("name", itName);
                            }
                        }

                        if(!lastItem.has("name")) {
                            throw new Exception("Malformed file: provider without NAME");
                        }

                        latestTag = tagName;
                    }

                    // Permissions are read only from uses-permission tags at depth 2.
                    if(tagName.equals("uses-permission") && tagDepth == 2) {
                        String componentName = null;
                        String itName = null;
                        for(int propNumber = 0; propNumber != parser.getAttributeCount(); propNumber++) {
                            if(itName == null) {
                                itName = ApkManifestParser.getAttributeStringValue(parser, propNumber);
                            }

                            String attributeName = parser.getAttributeName(propNumber);
                            String attributePrefix = parser.getAttributePrefix(propNumber);
                            // Each attribute other than a namespaced name, such as maxSdkVersion,
                            // adds a "p" marker, so one tag can add several.
                            if(attributeName.equals("name") && namespaceList.contains(attributePrefix)) {
                                componentName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                            }
                            else {
                                xmlCorrupted.put("p");
                            }
                        }

                        // Falls back to the first plain-string attribute when no namespaced name
                        // exists.
                        if(componentName == null && itName != null) {
                            componentName = itName;
                        }

                        if(componentName != null) {
                            if(componentName.startsWith("android.permission.")) {
                                // Drops the 19-character "android.permission." prefix, so
                                // "android.permission.CAMERA" is stored as "CAMERA".
                                String formattedPermission = componentName.substring(19);
                                if(!ApkManifestParser.containsValue(permissions, formattedPermission)) {
                                    permissions.put(formattedPermission);
                                }
                            }
                            else if(useExtendedModel && !ApkManifestParser.containsValue(permissionsAlt, componentName)) {
                                permissionsAlt.put(componentName);
                            }
                        }
                    }

                    // Only uses-sdk tags at depth 2 count, and a later one overwrites values set
                    // by an earlier one.
                    if(tagName.equals("uses-sdk") && tagDepth == 2) {
                        for(int propNumber = 0; propNumber != parser.getAttributeCount(); propNumber++) {
                            String attributeName = parser.getAttributeName(propNumber);
                            if(attributeName.equals("minSdkVersion")) {
                                String propContent = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                // A present but non-numeric minSdkVersion counts as 1.
                                minSdkVersion = 1;
                                try {
                                    minSdkVersion = Integer.parseInt(propContent);
                                }
                                catch(NumberFormatException ignored) {
                                }
                            }

                            if(attributeName.equals("targetSdkVersion")) {
                                String propContent = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                try {
                                    // On a parse failure targetSdkVersion keeps its previous value
                                    // and the error is logged.
                                    targetSdkVersion = Integer.parseInt(propContent);
                                }
                                catch(NumberFormatException e) {
                                    Logger.logError("ScanSDK - ScanSDFile - getApkInfo: " + e.toString());
                                }
                            }
                        }

                        // A missing target falls back to the minimum; for example, minSdkVersion 9
                        // alone gives a target of 9.
                        if(targetSdkVersion == 0) {
                            targetSdkVersion = minSdkVersion;
                        }
                    }

                    // Actions are taken from tags at depth 5, two levels below the recorded
                    // component, without checking the tag in between, and only while that
                    // component is not being skipped.
                    if(tagName.equals("action") && tagDepth == 5) {
                        if(!useExtendedModel || latestTag == null || skipNested) {
                            continue;
                        }

                        // Providers are absent from this list, so provider actions are never
                        // recorded.
                        if(latestTag.equals("service") || latestTag.equals("receiver") || latestTag.equals("activity")
                               || latestTag.equals("activity-alias")) {
                            String itName = null;
                            for(int propNumber = 0; propNumber != parser.getAttributeCount(); propNumber++) {
                                if(itName == null) {
                                    itName = ApkManifestParser.getAttributeStringValue(parser, propNumber);
                                }

                                if(parser.getAttributeName(propNumber).equals("name")) {
                                    String actionName = ApkManifestParser.getAttributeAsString(parser, propNumber);
                                    if(!ApkManifestParser.containsValue(actions, actionName)) {
                                        actions.put(actionName);
                                    }
                                }
                            }

                            // The first plain-string attribute is added as well; an equal string
                            // is dropped by the duplicate check.
                            if(itName != null && !ApkManifestParser.containsValue(actions, itName)) {
                                actions.put(itName);
                            }
                        }
                    }

                    // Every start tag ends here, so it never reaches the end-tag handling below.
                    continue;
                }

                if(eventType != 3) {
                    continue;
                }

                String tagName = parser.getName();
                // Closing the first application directly under the manifest ends component
                // collection for the rest of the document.
                if(tagName.equals("application") && !applicationClosed && parser.getDepth() == 2) {
                    insideApplication = false;
                    applicationClosed = true;
                }

                // A component end tag at depth 3 while skipNested is set clears the flag instead
                // of closing latestTag.
                if((tagName.equals("activity") || tagName.equals("activity-alias") || tagName.equals("service")
                        || tagName.equals("provider") || tagName.equals("receiver")) && parser.getDepth() == 3
                        && skipNested) {
                    skipNested = false;
                    continue;
                }

                // Closing the recorded component files its name into the list for its kind,
                // without duplicates, and then resets the per-component state so the next depth-3
                // component can be recorded.
                if(tagName.equals(latestTag)) {
                    if(useExtendedModel) {
                        lastItem.put("actions", actions);
                        lastItem.put("process", process);
                    }

                    // activity-alias names go into the same activities list as activities.
                    if((latestTag.equals("activity") || latestTag.equals("activity-alias"))
                            && !ApkManifestParser.containsValue(activities, lastItem.getString("name"))) {
                        activities.put(lastItem.getString("name"));
                    }

                    if(latestTag.equals("receiver") && !ApkManifestParser.containsValue(receivers, lastItem.getString("name"))) {
                        receivers.put(lastItem.getString("name"));
                    }

                    if(latestTag.equals("service") && !ApkManifestParser.containsValue(services, lastItem.getString("name"))) {
                        services.put(lastItem.getString("name"));
                    }

                    if(latestTag.equals("provider") && !ApkManifestParser.containsValue(providers, lastItem.getString("name"))) {
                        providers.put(lastItem.getString("name"));
                    }

                    actions = new JSONArray();
                    lastItem = new JSONObject();
                    process = new JSONArray();
                    latestTag = null;
                }
            }
        }
        catch(IOException e) {
            // root is still empty here, since it is filled only when the document ends.
            return root;
        }
        catch(Exception exception) {
            // Other exceptions, including the malformed-file ones raised above, propagate to the
            // caller.
            throw exception;
        }
        catch(Throwable localThrowable) {
            // Errors and other throwables that are not Exceptions yield null.
            return null;
        }
        finally {
            // Runs on every path, including the normal return from the end-of-document block.
            parser.close();
        }
    }
}
