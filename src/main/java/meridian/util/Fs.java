/*
 * File helpers built on Io.copy: whole-file reads and writes as UTF-8 strings or raw bytes,
 * recursive deletion, and splitting a file name at its last dot. The string methods convert text
 * to or from bytes and delegate to the stream methods, which print I/O errors instead of throwing
 * them.
 */
package meridian.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Fs {
    public static String read(File src) {
        String s = null;
        try {
            ByteArrayOutputStream dst = new ByteArrayOutputStream();
            // A missing file is silently ignored by the stream overload, so this returns an empty
            // string rather than null.
            read(src, dst);
            s = new String(dst.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }
    
    public static void write(File dst, String src) {
        try {
            write(dst, new ByteArrayInputStream(src.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } 
    }

    public static void read(File src, OutputStream dst) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(src);
            Io.copy(fis, dst);
        } catch (FileNotFoundException e) {
            // silence is golden
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The caller's output stream is closed here, so it cannot be written to after this
            // call.
            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException e) {}
            }
        }
    }

    public static void write(File dst, InputStream src) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dst);
            Io.copy(src, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The source stream is consumed and closed, so callers must not reuse it.
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {}
            }
        }
    }
    
    public static void write(File file, byte[] data){
    	try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(data);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public static void delete(File f) {
        if (f.exists()) {
            File[] files = f.listFiles();

            // listFiles returns null for a plain file, which skips the loop; subdirectories are
            // emptied recursively before f itself is deleted.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    delete(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }

        f.delete();
    }

    public static String getNameWithoutExtension(File file) {
        String filename = file == null ? null : file.getName();
        // The loop runs at most once and acts as an if: "map.tar.gz" gives "map.tar", ".profile"
        // gives "", a name without a dot is returned whole, and a null file gives null.
        for (int i = filename == null ? -1 : filename.lastIndexOf("."); i >= 0;) {
            return filename.substring(0, i);
        }
        return filename;
    }
    
    public static String getExtension(File file) {
        String filename = file == null ? null : file.getName();
        for (int i = filename == null ? -1 : filename.lastIndexOf("."); i >= 0;) {
            // Keeps the dot: "map.tar.gz" gives ".gz"; a name without a dot gives "", and a null
            // file gives null.
            return filename.substring(i);
        }        
        return filename == null ? null : "";
    }
}
