// Stand-in for the host platform: one entry of a zip file (zip4j underneath).
package kd.bos.zip.model;

public class FileHeader {
    private final net.lingala.zip4j.model.FileHeader header;

    public FileHeader(net.lingala.zip4j.model.FileHeader header) {
        this.header = header;
    }

    net.lingala.zip4j.model.FileHeader header() {
        return header;
    }

    public String getFileName() {
        return header.getFileName();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }
}
