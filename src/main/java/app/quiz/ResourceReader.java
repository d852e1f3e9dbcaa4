/*
 * Loads images and the full byte contents of resources by absolute path through one shared
 * instance. Any failure prints the name and returns null rather than throwing.
 */
package app.quiz;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads images and raw bytes from the root of the JAR. A missing resource is reported and gives
 * null.
 */
public final class ResourceReader {

    private static ResourceReader instance = new ResourceReader();

    public static ResourceReader getInstance() {
        return instance;
    }

    public final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("missing image: " + name);
            return null;
        }
    }

    public final byte[] readBytes(String name) {
        try {
            // getResourceAsStream gives null for an absent name, so the first read throws and the
            // catch reports the resource as missing.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            // Copies byte by byte until read returns -1 at the end of the stream.
            while ((read = in.read()) != -1) {
                out.write(read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("missing resource: " + name);
            return null;
        }
    }
}
