package com.zennodor.hil.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one multipart/form-data request over HttpURLConnection: text fields and files are added
 * one by one, then finish() sends the request and returns the reply body line by line, for any
 * HTTP status; getStatus() then gives the status.
 */
public class MultipartUtility {

    private static final String LINE_END = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private int status;

    /**
     * Opens the connection to requestURL with the given method (e.g. "POST"); field values and
     * file names are written in charset.
     */
    public MultipartUtility(String requestURL, String charset, String method) throws IOException {
        this.charset = charset;
        boundary = "----HilFormBoundary" + System.currentTimeMillis();
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod(method);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = httpConn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        write("Content-Type: text/plain; charset=" + charset + LINE_END);
        write(LINE_END);
        write((value == null ? "" : value) + LINE_END);
    }

    /**
     * Adds the file's content under fieldName, with the file's name. The file is opened first, so
     * a missing file throws before anything of this part is written.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        InputStream inputStream = new FileInputStream(uploadFile);
        try {
            String fileName = uploadFile.getName();
            String contentType = URLConnection.guessContentTypeFromName(fileName);
            write("--" + boundary + LINE_END);
            write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END);
            write("Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + LINE_END);
            write("Content-Transfer-Encoding: binary" + LINE_END);
            write(LINE_END);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            write(LINE_END);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Closes the body, sends the request and returns the reply body's lines. A reply with an
     * error status gives its error body (none gives an empty list).
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        write("--" + boundary + "--" + LINE_END);
        outputStream.flush();
        outputStream.close();

        status = httpConn.getResponseCode();
        InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST ? httpConn.getInputStream() : httpConn.getErrorStream();
        if (body != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(body, charset));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
            } finally {
                reader.close();
            }
        }
        httpConn.disconnect();
        return response;
    }

    /**
     * The HTTP status of the reply; 0 before finish().
     */
    public int getStatus() {
        return status;
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
