// Stand-in for the host platform: a zip file (zip4j underneath).
package kd.bos.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.zip.model.FileHeader;
import kd.bos.zip.model.ZipParameters;

public class ZipFile implements AutoCloseable {
    private final net.lingala.zip4j.ZipFile zip;

    public ZipFile(File file) {
        this.zip = new net.lingala.zip4j.ZipFile(file);
    }

    public void addStream(InputStream in, ZipParameters parameters) throws IOException {
        zip.addStream(in, parameters);
    }

    public void setComment(String comment) throws IOException {
        zip.setComment(comment);
    }

    public List<FileHeader> getFileHeaders() throws IOException {
        List<FileHeader> headers = new ArrayList<>();
        for (net.lingala.zip4j.model.FileHeader h : zip.getFileHeaders()) {
            headers.add(new FileHeader(h));
        }
        return headers;
    }

    public InputStream getInputStream(FileHeader header) throws IOException {
        return zip.getInputStream(zip.getFileHeader(header.getFileName()));
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
