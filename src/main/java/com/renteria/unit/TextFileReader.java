package com.renteria.unit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a UTF-8 text file line by line.
 */
public class TextFileReader {

    private BufferedReader mReader;

    public TextFileReader(File file) throws IOException {
        mReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /**
     * @return the next line without its line end, or null at the end of the file
     */
    public String readLine() throws IOException {
        return mReader.readLine();
    }

    public void close() {
        try {
            mReader.close();
        } catch (IOException e) {
            L.e("TextFileReader.close", e);
        }
    }
}
