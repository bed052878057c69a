// Stand-in for the OA back end (not the real server): one file part of a multipart/form-data request.
package cn.nj.suberbtechoa.oaserver;

public class Upload {

    public final String filename;
    /** The part's Content-Type, or null if it sent none. */
    public final String contentType;
    public final byte[] bytes;

    public Upload(String filename, String contentType, byte[] bytes) {
        this.filename = filename;
        this.contentType = contentType;
        this.bytes = bytes;
    }
}
