/*
 * Global table of localized strings keyed by identifier, filled from binary language files and
 * read through lookup.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Strings {
    private static Hashtable strings = new Hashtable();

    private Strings() {}

    /**
     * Only the first two characters of language are used, so it must be null or at least two long.
     * The main and -mg files each fall back to the ru version when the localized one is absent;
     * both load into the same table, later keys overwriting earlier ones.
     */
    public static void loadLanguage(GameMain midlet, String language) {
        if(language != null)
            language = language.substring(0, 2);
        else
            language = "ru";
        
        if(!loadResource(midlet, ResourceBase.dataPath(language + ".lang")))
            loadResource(midlet, ResourceBase.dataPath("ru.lang"));

        if(!loadResource(midlet, ResourceBase.dataPath(language + "-mg" + ".lang")))
            loadResource(midlet, ResourceBase.dataPath("ru-mg" + ".lang"));
    }

    private static boolean loadResource(Object obj, String path) {
        InputStream stream = obj.getClass().getResourceAsStream(path);
        if(stream == null)
            return false;
        try {
            DataInputStream in = new DataInputStream(stream);
            String key, value;
            // The loop ends when readUTF throws EOFException at end of data; entries read before
            // any error stay loaded and the method still returns true.
            while((key = in.readUTF()) != null && (value = in.readUTF()) != null)
                strings.put(key, value);
        } catch(EOFException E) {
        } catch(IOException e) {
        }
        try {
            stream.close();
        } catch(IOException e) {
        }
        return true;
    }

    /**
     * A missing key yields a visible marker, so "flip" absent gives !!!FLIP!!!.
     */
    public static String lookup(String key) {
        String v = (String)strings.get(key);
        if(v == null)
            v = "!!!" + key.toUpperCase() + "!!!";
        return v;
    }
}
