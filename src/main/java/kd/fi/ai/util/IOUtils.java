package kd.fi.ai.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Stream helpers.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 text. The stream is not closed.
     *
     * @return the text; null for a null stream
     * @throws UncheckedIOException when reading fails
     */
    public static String readFully(InputStream inputStream) {
        // A null stream gives null rather than an exception.
        if (inputStream == null) {
            return null;
        }
        try {
            return org.apache.commons.io.IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Wrapped so callers need not declare IOException; the original exception is kept as
            // the cause.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Writes the stream to the file, replacing its content and creating missing parent folders.
     * The stream is read to its end and closed.
     */
    public static void inputStreamToFile(InputStream inputStream, File outputFile) throws IOException {
        // Both are checked before the copy, so no folder or file is created for a null argument.
        if (inputStream == null || outputFile == null) {
            throw new IllegalArgumentException("Input Stream or Output File cannot be null!");
        }
        FileUtils.copyInputStreamToFile(inputStream, outputFile);
    }
}
