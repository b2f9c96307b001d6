/*
 * Stream helpers: reading a whole stream as a UTF-8 string and writing a string as UTF-8, both
 * through copy, which moves bytes in 2 KB chunks.
 */
package meridian.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Io {
    public static String readString(InputStream input) {
        // Stays null if reading fails, since the exception is only printed.
        String s = null;
        try {
            ByteArrayOutputStream dst = new ByteArrayOutputStream();
            copy(input, dst);
            s = new String(dst.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }
    
    public static void write(OutputStream output, String input) {
        try {
            copy(new ByteArrayInputStream(input.getBytes("UTF-8")), output);
        } catch (IOException e) {
            e.printStackTrace();
        } 
    }
    
    public static final void copy(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[2 * 1024];
        int len;
        try {
            while((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }    
}
