package eu.quamedex.emusevgui.core.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts stored as raw resources, each one once.
 */
public class FontManager {

    private static final Map<Integer, Typeface> sTypefaces = new HashMap<Integer, Typeface>();

    /**
     * The raw resource is copied to the cache directory, since Typeface reads fonts from files or
     * assets only. Returns Typeface.DEFAULT when the copy fails.
     */
    public static Typeface getTypefaceFromResource(int rawId, Context context) {
        // Only successful loads are cached, so a failed one is retried on the next call.
        Typeface typeface = sTypefaces.get(rawId);
        if (typeface != null)
            return typeface;
        // One file per resource id, overwritten whenever a new process loads that font.
        File file = new File(context.getCacheDir(), "font_" + rawId + ".ttf");
        try {
            InputStream in = context.getResources().openRawResource(rawId);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            // Reads the copied file, which stays in the cache directory after loading.
            typeface = Typeface.createFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return Typeface.DEFAULT;
        }
        sTypefaces.put(rawId, typeface);
        return typeface;
    }
}
