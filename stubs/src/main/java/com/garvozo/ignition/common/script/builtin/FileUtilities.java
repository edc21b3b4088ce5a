// Stand-in for the host platform: the file functions of scripts.
package com.garvozo.ignition.common.script.builtin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtilities {

    public static byte[] readFileAsBytes(String filename) throws IOException {
        return Files.readAllBytes(Paths.get(filename));
    }

    /** Writes the bytes to the file, replacing what it held; a failure is thrown unchecked. */
    public static void writeFile(String filename, byte[] data) {
        try {
            Files.write(Paths.get(filename), data);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
