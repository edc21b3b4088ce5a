// Stand-in for the host platform: loads images by path, from the classpath or the file system (client.images).
package com.garvozo.ignition.client.images;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Resolves a path as a classpath resource (with or without a leading slash), then as a file; a
 * path that is neither gives null. Loaded images are cached by path until clearCache.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    private final Map<String, Image> cache = new ConcurrentHashMap<>();

    private static volatile File cacheDir;

    /** The folder of images downloaded from the gateway; relative paths are also looked up there. */
    public static void setCacheDir(File dir) {
        cacheDir = dir;
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public Image loadImage(String path) {
        return loadImage(path, true);
    }

    public Image loadImage(String path, boolean useCache) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (useCache) {
            Image cached = cache.get(path);
            if (cached != null) {
                return cached;
            }
        }
        Image img = read(path);
        if (img != null && useCache) {
            cache.put(path, img);
        }
        return img;
    }

    /** Loads the image and scales it to the given size. */
    public Image loadImage(String path, Dimension size) {
        Image img = loadImage(path, true);
        if (img == null || size == null) {
            return img;
        }
        return img.getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH);
    }

    public void clearCache() {
        cache.clear();
    }

    private Image read(String path) {
        try {
            String res = path.startsWith("/") ? path.substring(1) : path;
            URL url = Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader().getResource(res)
                    : ImageLoader.class.getClassLoader().getResource(res);
            if (url != null) {
                return ImageIO.read(url);
            }
            File f = new File(path);
            if (f.isFile()) {
                return ImageIO.read(f);
            }
            File dir = cacheDir;
            if (dir != null && new File(dir, res).isFile()) {
                return ImageIO.read(new File(dir, res));
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
