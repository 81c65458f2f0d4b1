package com.belmera.cloud.grid.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Box art kept on disk under the cache dir: boxart/&lt;computer uuid&gt;/&lt;app id&gt;.png.
 */
public class DiskAssetLoader {
    private final File cacheDir;

    public DiskAssetLoader(Context context) {
        this.cacheDir = new File(context.getCacheDir(), "boxart");
    }

    public File getFile(String computerUuid, int appId) {
        return new File(new File(cacheDir, computerUuid), appId + ".png");
    }

    /** The cached box art, or null when none is cached or it cannot be decoded. */
    public Bitmap loadBitmapFromCache(String computerUuid, int appId) {
        File file = getFile(computerUuid, appId);
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /** Copies the stream into the cache; a partial copy never replaces the file. */
    public void populateCacheWithStream(String computerUuid, int appId, InputStream in) throws IOException {
        File file = getFile(computerUuid, appId);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File tmp = new File(dir, appId + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot store " + file);
        }
    }

    public void deleteAssetsForComputer(String computerUuid) {
        File[] files = new File(cacheDir, computerUuid).listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        new File(cacheDir, computerUuid).delete();
    }
}
