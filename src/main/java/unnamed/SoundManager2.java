/*
 * Loads every game sound at start-up from one resource file into an array of MMAPI players indexed
 * by sound number. init must run before getPlayer; it sizes the array and reads the records in
 * order, wrapping any failure in a generic Exception. Each player is realized, optionally
 * prefetched, and given its loop count and the saved sound level.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager2 {

    public static int soundCount = 0;

    private static Player[] players;

    private static String soundFile;

    public static boolean prefetch;

    public static ResourceFile resources = null;

    public static void init(ResourceFile resource, int countSound, String soundF, boolean prefch) throws Exception {
        resources = resource;
        soundCount = countSound;
        soundFile = soundF;
        prefetch = prefch;
        players = new Player[soundCount];
        try {
            loadPlayers();
        } catch(Exception ex){
            throw new Exception("Sounds loading fails");
        }
    }

    private static void loadPlayers() throws Exception {
        DataInputStream in = resources.openStream(soundFile);
        for(int i = 0; i < soundCount; ++i) {
            players[i] = loadPlayer(in);
        }
        in.close();

    }

    /**
     * Record layout: one byte media type (0 MIDI, 1 AMR, 2 WAV), one byte loop count, a four-byte
     * big-endian length, then that many bytes of audio. Any other type byte leaves the content
     * type null.
     */
    private static Player loadPlayer(DataInputStream in) throws Exception {
        String type = null;
        int mediaType = in.readByte();
        int loops = in.readByte();
        int len = in.readInt();
        byte[] data = readBytes(in, len);

        switch(mediaType) {
            case 0:
                type = "audio/midi";
                break;
            case 1:
                type = "audio/amr";
                break;
            case 2:
                type = "audio/x-wav";
        }

        Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
        player.realize();
        if(prefetch)
            player.prefetch();
        player.setLoopCount(loops);
        SoundManager.setVolume(AppContext.root.getInt("soundlevel", 3), player);


        return player;
    }

    public static Player getPlayer(int sound) {
        return players[sound];
    }

    /**
     * Repeats read until the buffer is full or the stream reports its end, since a single read may
     * return fewer bytes than asked.
     */
    private static final byte[] readBytes(DataInputStream in, int len) throws IOException {
        int read = 0;
        byte[] data = new byte[len];

        int readCurrent;
        do {
            readCurrent = in.read(data, read, data.length - read);
            read += readCurrent;
        } while(readCurrent >= 0 && read < data.length);

        return data;
    }
}
