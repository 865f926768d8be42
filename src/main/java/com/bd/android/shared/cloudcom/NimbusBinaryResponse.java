/*
 * Plain public holder for a status code, a message and an array of byte chunks.
 */
package com.bd.android.shared.cloudcom;

public class NimbusBinaryResponse {
    public int code;
    public byte[][] chunks;
    public String message;
}
