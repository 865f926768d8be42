/*
 * Pulls events out of a whole binary XML file read into memory: open buffers the stream
 * little-endian and skips the file header, then each next call walks chunks in order. String pool
 * chunks fill the string table, namespace chunks push and pop prefix/URI pairs, and element chunks
 * set the name and attribute rows that the getters read, returning 2 or 3. Depth rises on a start
 * tag and only falls on the call after an end tag, so getDepth matches the tag just returned. open
 * must run before next; the first failure is kept and rethrown on every later call.
 */
package binaryxml.reader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pull reader of Android's binary XML (AXML), as aapt writes AndroidManifest.xml: a string pool,
 * then namespace and element chunks. Events follow XmlPullParser: 2 start tag, 3 end tag, 1 end of
 * document; a call after the end throws EOFException, a damaged file IOException (on every call).
 */
public class BinaryXmlParser {

    private static final int RES_XML_TYPE = 0x0003;
    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
    private static final int RES_XML_END_NAMESPACE_TYPE = 0x0101;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;

    private ByteBuffer buf;
    private int end;
    private String[] strings = new String[0];
    private IOException failure;
    private boolean ended;

    private int depth;
    private boolean pendingEndTag;
    private final ArrayList<String[]> namespaces = new ArrayList<>(); // {prefix, uri}
    /**
     * Slot d holds namespaces.size() taken when the element at depth d started; slot 0 is never
     * written.
     */
    private int[] namespaceCounts = new int[16];

    private String name;
    // per attribute: namespace, name, raw value, value type, value data
    private int[][] attributes = new int[0][];

    public void open(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            bytes.write(chunk, 0, n);
        }
        buf = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // A valid file needs at least its 8-byte chunk header, and it must carry the XML type.
        if (buf.remaining() < 8 || buf.getShort(0) != RES_XML_TYPE) {
            throw new IOException("not a binary XML file");
        }
        // The declared total size is clamped to the bytes actually read, so no chunk is accepted
        // past the real data.
        end = Math.min(buf.getInt(4), buf.limit());
        // The header size comes from the file; with a header size of 8 the first chunk is read at
        // offset 8.
        buf.position(buf.getShort(2) & 0xffff);
    }

    public int next() throws IOException {
        if (failure != null) throw failure;
        if (ended) throw new EOFException("past the end of the document");
        // Set after an end tag, so that tag is reported at its own depth and the drop happens on
        // this call.
        if (pendingEndTag) {
            pendingEndTag = false;
            depth--;
        }
        try {
            while (buf.position() + 8 <= end) {
                int start = buf.position();
                int type = buf.getShort(start) & 0xffff;
                int headerSize = buf.getShort(start + 2) & 0xffff;
                int size = buf.getInt(start + 4);
                // A size of at least 8 makes every pass advance, and a chunk must fit inside end.
                if (size < 8 || start + size > end) {
                    throw new IOException("bad chunk size " + size + " at " + start);
                }
                // The position moves past the whole chunk before the body is read, so a return
                // below leaves the buffer at the next chunk.
                buf.position(start + size);
                // element and namespace chunks: line number and comment follow the header
                int body = start + headerSize;
                switch (type) {
                    case RES_STRING_POOL_TYPE:
                        readStringPool(start);
                        break;
                    case RES_XML_START_NAMESPACE_TYPE:
                        namespaces.add(new String[]{string(buf.getInt(body)), string(buf.getInt(body + 4))});
                        break;
                    case RES_XML_END_NAMESPACE_TYPE:
                        if (!namespaces.isEmpty()) namespaces.remove(namespaces.size() - 1);
                        break;
                    case RES_XML_START_ELEMENT_TYPE:
                        readStartElement(body);
                        return 2;
                    case RES_XML_END_ELEMENT_TYPE:
                        // The namespace index sits at body and the name at body + 4; end tags
                        // report no attributes.
                        name = string(buf.getInt(body + 4));
                        attributes = new int[0][];
                        pendingEndTag = true;
                        return 3;
                    default:
                        // resource map, CDATA and unknown chunks carry nothing read here
                        break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Absolute reads at bad offsets, including a UTF-8 string running past the array, end
            // up here as one stored IOException.
            failure = new IOException("malformed binary XML: " + e);
            throw failure;
        } catch (IOException e) {
            failure = e;
            throw e;
        }
        // Reached once fewer than 8 bytes remain before end.
        ended = true;
        return 1;
    }

    private void readStartElement(int body) {
        depth++;
        // The array doubles, for example from length 16 to 32 when depth reaches 16.
        if (depth >= namespaceCounts.length) {
            namespaceCounts = Arrays.copyOf(namespaceCounts, depth * 2);
        }
        // This count includes namespaces declared just before this element.
        namespaceCounts[depth] = namespaces.size();
        name = string(buf.getInt(body + 4));
        // The offset is relative to body, and each row has its own stride; with offset 20 and size
        // 20, row i starts at body + 20 + 20i.
        int attributeStart = buf.getShort(body + 8) & 0xffff;
        int attributeSize = buf.getShort(body + 10) & 0xffff;
        int count = buf.getShort(body + 12) & 0xffff;
        attributes = new int[count][];
        for (int i = 0; i < count; i++) {
            int at = body + attributeStart + i * attributeSize;
            // ns, name, rawValue, then Res_value {size, res0, dataType, data}
            attributes[i] = new int[]{buf.getInt(at), buf.getInt(at + 4), buf.getInt(at + 8),
                    buf.get(at + 15) & 0xff, buf.getInt(at + 16)};
        }
    }

    private void readStringPool(int start) throws IOException {
        int count = buf.getInt(start + 8);
        // Flag bit 0x100 marks UTF-8 strings; otherwise they are UTF-16LE.
        boolean utf8 = (buf.getInt(start + 16) & (1 << 8)) != 0;
        int stringsStart = start + buf.getInt(start + 20);
        // The offset table starts right after the pool header.
        int offsets = start + (buf.getShort(start + 2) & 0xffff);
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            int at = stringsStart + buf.getInt(offsets + i * 4);
            if (utf8) {
                // A UTF-8 entry gives its character count first, then its byte count, each in one
                // or two bytes. For example, the bytes 0x81 0x05 give (1 << 8) | 5 = 261 bytes.
                at += (buf.get(at) & 0x80) != 0 ? 2 : 1; // length in characters
                int bytes = buf.get(at) & 0xff;
                at++;
                if ((bytes & 0x80) != 0) {
                    bytes = ((bytes & 0x7f) << 8) | (buf.get(at++) & 0xff);
                }
                strings[i] = new String(buf.array(), at, bytes, StandardCharsets.UTF_8);
            } else {
                int chars = buf.getShort(at) & 0xffff;
                at += 2;
                if ((chars & 0x8000) != 0) {
                    // A set high bit joins two units: 0x8001 followed by 0x0002 gives (1 << 16) |
                    // 2 = 65538 chars.
                    chars = ((chars & 0x7fff) << 16) | (buf.getShort(at) & 0xffff);
                    at += 2;
                }
                if (at + chars * 2 > buf.limit()) throw new IOException("string " + i + " out of bounds");
                strings[i] = new String(buf.array(), at, chars * 2, StandardCharsets.UTF_16LE);
            }
        }
    }

    private String string(int index) {
        // Index -1, which marks "none" in the format, and any out-of-range index both give null.
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    public String getName() {
        return name;
    }

    public int getDepth() {
        return depth;
    }

    public int getAttributeCount() {
        return attributes.length;
    }

    public String getAttributeName(int index) {
        return string(attributes[index][1]);
    }

    /** The prefix bound to the attribute's namespace, or null when it has none. */
    public String getAttributePrefix(int index) {
        String uri = string(attributes[index][0]);
        // Searches from the innermost binding outward, so the latest declaration of a URI wins; a
        // null URI gives null.
        for (int i = namespaces.size() - 1; uri != null && i >= 0; i--) {
            if (uri.equals(namespaces.get(i)[1])) return namespaces.get(i)[0];
        }
        return null;
    }

    /** The attribute's text: its raw string, or for typed values the data as a number. */
    public String getAttributeValue(int index) {
        int[] attribute = attributes[index];
        // A raw value index of -1 means there is no raw string. Type 3 holds a string index in its
        // data; any other type is printed as a decimal number.
        if (attribute[2] != -1) return string(attribute[2]);
        return attribute[3] == 3 ? string(attribute[4]) : Integer.toString(attribute[4]);
    }

    public int getAttributeValueType(int index) {
        return attributes[index][3];
    }

    public int getAttributeValueData(int index) {
        return attributes[index][4];
    }

    /** Namespaces in scope at the given depth (declared on that element or its ancestors). */
    public int getNamespaceCount(int depth) {
        // Depth is clamped to the current depth; 0 or below gives 0.
        return depth <= 0 ? 0 : namespaceCounts[Math.min(depth, this.depth)];
    }

    public String getNamespacePrefix(int index) {
        return namespaces.get(index)[0];
    }

    public String getNamespaceUri(int index) {
        return namespaces.get(index)[1];
    }

    public void close() {
        // Only the buffer and strings are dropped; the namespaces and depth stay as they were.
        buf = null;
        strings = new String[0];
    }
}
