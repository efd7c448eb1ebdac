// Stand-in for the game's server (the online service at server.example:6077, which cannot be had here). It speaks
// the game's chunk protocol on a loopback port and keeps everything in memory: accounts, sessions,
// waiting and running games, clocks, adjourned games, chat and presence. It reuses the game's own classes: Packet and
// ChunkReader for the chunks, ChessBoard/MoveGenerator/Evaluator to judge mate, stalemate and draws. So:
//   java -cp "target/classes:$(cat target/cp.txt)" stubs/server/GameServer.java [port] [-update URL | -critical URL]
// Port 0 picks a free port; the first line printed names it. A line "drop NAME" on its input cuts that user's socket.
import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;

import unnamed.ByteEntry;
import unnamed.ChessBoard;
import unnamed.ChunkReader;
import unnamed.Connection2;
import unnamed.Evaluator;
import unnamed.MoveGenerator;
import unnamed.Packet;
import unnamed.UndoHistory;

public class GameServer {
    static String updateUrl;
    static int updateCode = 37;
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Session> online = new HashMap<>();
    static final Map<Integer, Table> tables = new LinkedHashMap<>();
    static final Map<String, Game> playing = new HashMap<>();
    static final Map<Long, Game> saved = new LinkedHashMap<>();
    static final Map<String, List<Object[]>> mail = new HashMap<>();
    static int nextId = 1;

    static class Account { String pwd, referrer; int games, wins, losses, draws, rating = 1200; long jm = 1000; }

    /** A game waiting for its opponent. */
    static class Table { int id, mode, timeMs; String creator; Set<String> invited = new HashSet<>(), approved = new HashSet<>(); }

    /** A running or adjourned game; side 0 is white. */
    static class Game {
        long id, lastMoveAt, suspendedUntil, savedAt;
        int mode, timeMs, turn;
        String[] side = new String[2];
        long[] left = new long[2];
        List<byte[]> plies = new ArrayList<>();
        String drawOffer;
        Judge judge;
        byte[] blob; // the saved game the player who adjourned sent, for both players
        Set<String> ready = new HashSet<>();
    }

    public static void main(String[] args) throws Exception {
        int port = 6077;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                updateCode = args[i].equals("-critical") ? 39 : 38;
                updateUrl = args[++i];
            } else port = Integer.parseInt(args[i]);
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("GameServer stand-in listening on 127.0.0.1:" + server.getLocalPort());
        Thread clock = new Thread(GameServer::clock), console = new Thread(GameServer::console);
        clock.setDaemon(true);
        console.setDaemon(true);
        clock.start();
        console.start();
        while (true) new Session(server.accept()).start();
    }

    static class Session extends Thread {
        final Socket socket;
        final OutputStream out;
        String name;

        Session(Socket s) throws IOException {
            socket = s;
            out = s.getOutputStream();
        }

        public void run() {
            Map<Integer, Object> pending = new HashMap<>();
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (true) {
                    Packet c = ChunkReader.readChunk(in);
                    if (c.tag != 4) {
                        pending.put(c.tag, c.value);
                        continue;
                    }
                    int code = (Integer) c.value;
                    List<Object> a = new ArrayList<>();
                    while (more(code, a) > 0) a.add(ChunkReader.readChunk(in).value);
                    synchronized (GameServer.class) {
                        try {
                            handle(this, code, a, pending);
                        } catch (Exception e) {
                            System.out.println(name + ": " + code + " failed: " + e);
                        }
                    }
                    pending.clear();
                }
            } catch (IOException e) {
            }
            synchronized (GameServer.class) {
                gone(this);
            }
        }

        /** Sends [4:code] and the arguments; the game does not read the tags of argument chunks. */
        void send(int code, Object... args) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            put(b, 4, code);
            for (Object v : args) put(b, 0, v);
            try {
                synchronized (out) {
                    out.write(b.toByteArray());
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void err(int code, String text) {
            send(401, code, text);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static void put(ByteArrayOutputStream b, int tag, Object v) {
        Packet p = v instanceof Integer ? new Packet(tag, (int) (Integer) v) : v instanceof Long ? new Packet(tag, (long) (Long) v)
            : v instanceof Boolean ? new Packet(tag, (boolean) (Boolean) v) : v instanceof String ? new Packet(tag, (String) v) : new Packet(tag, (byte[]) v);
        byte[] bytes = p.toBytes();
        b.write(bytes, 0, bytes.length);
    }

    /** How many argument chunks of this command are still to be read after a. */
    static int more(int code, List<Object> a) {
        int k = a.size();
        switch (code) {
            case 6: case 7: case 44: return 5 - k;
            case 8: case 15: case 18: case 40: case 45: case 47: case 369: case 811: case 818: case 900: return 1 - k;
            case 20: case 300: case 828: return 3 - k;
            case 821: case 836: case 837: case 838: return 2 - k;
            case 42: return k == 0 ? 1 : 1 + (Integer) a.get(0) - k;
            case 804: return k < 4 ? 4 - k : 4 + (Integer) a.get(3) - k;
            case 806: return k < 3 ? 3 - k : ((Integer) a.get(2) == 827 ? 5 : 4) - k;
            default: return 0;
        }
    }

    static void handle(Session s, int code, List<Object> a, Map<Integer, Object> pending) throws IOException {
        String me = s.name;
        List<Object> shown = new ArrayList<>(a);
        if (code == 6 || code == 7) shown.set(1, "***");
        for (int i = 0; i < shown.size(); i++) if (shown.get(i) instanceof byte[]) shown.set(i, Arrays.toString((byte[]) shown.get(i)));
        System.out.println((me == null ? "-" : me) + " > " + code + " " + shown);
        boolean bug = code == 300 && "BUGREPORT".equals(a.get(0));
        if (me == null && !bug && !Arrays.asList(6, 7, 8, 13, 40, 44, 45, 47).contains(code)) {
            s.err(6, "Not logged in");
            return;
        }
        Account acc = me == null ? null : accounts.get(me);
        Game g = me == null ? null : playing.get(me);
        int mine = g != null && me.equals(g.side[1]) ? 1 : 0;
        Session other = g == null ? null : online.get(g.side[1 - mine]);
        long now = System.currentTimeMillis();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        switch (code) {
            case 45:
                s.send(46, validNick((String) a.get(0)) && !accounts.containsKey(((String) a.get(0)).toUpperCase()));
                break;
            case 7:
            case 6: {
                String nick = ((String) a.get(0)).toUpperCase(), pwd = (String) a.get(1);
                if (code == 7 && (!validNick(nick) || accounts.containsKey(nick))) {
                    s.err(2, "The name " + nick + " is taken or not allowed");
                    return;
                }
                if (code == 7) {
                    accounts.put(nick, new Account());
                    accounts.get(nick).pwd = pwd;
                    System.out.println("registered " + nick);
                }
                if (!accounts.containsKey(nick) || !accounts.get(nick).pwd.equals(pwd)) {
                    s.err(1, "Wrong name or password");
                    return;
                }
                Session old = online.get(nick);
                if (old != null && old != s) old.close();
                if (me != null) online.remove(me);
                s.name = nick;
                online.put(nick, s);
                System.out.println("logged in " + nick + " (" + pending.get(2) + ")");
                if (updateUrl == null) s.send(14, now, 37);
                else s.send(14, now, updateCode, updateUrl);
                break;
            }
            case 47:
                String friend = ((String) a.get(0)).toUpperCase();
                if (acc != null && accounts.containsKey(friend) && !friend.equals(me)) acc.referrer = friend;
                System.out.println("referrer of " + me + ": " + (acc == null ? null : acc.referrer));
                break;
            case 370:
                List<Object[]> queue = mail.remove(me);
                if (queue != null) for (Object[] m : queue) s.send(300, m);
                if (other != null && g.suspendedUntil != 0) other.send(16, me);
                break;
            case 13:
                s.send(13);
                break;
            case 8:
                s.send(9, a.get(0));
                break;
            case 42: {
                List<Object> names = new ArrayList<>();
                for (int i = 1; i < a.size(); i++) if (online.containsKey(((String) a.get(i)).toUpperCase())) names.add(a.get(i));
                names.add(0, names.size());
                s.send(42, names.toArray());
                break;
            }
            case 300: {
                String to = ((String) a.get(0)).toUpperCase();
                Object[] m = {me, a.get(1), a.get(2)};
                if (bug) System.out.println("BUGREPORT from " + me + ":\n" + a.get(2));
                else if (online.containsKey(to)) online.get(to).send(300, m);
                else if (accounts.containsKey(to)) mail.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
                else s.err(3, "No such user: " + to);
                break;
            }
            case 821:
                for (int v : new int[] {acc.games, acc.wins, acc.losses, acc.draws, acc.rating}) d.writeInt(v);
                d.writeLong(acc.jm);
                s.send(821, bytes.toByteArray());
                break;
            case 20:
            case 828: {
                byte[] filter = (byte[]) a.get(2);
                List<Table> list = new ArrayList<>();
                for (Table t : tables.values())
                    if (!t.creator.equals(me) && (filter.length == 0 || t.mode == filter[0]) && list.size() < 9
                        && (t.invited.contains(me) || code == 20 && t.invited.isEmpty())) list.add(t);
                d.writeInt(list.size());
                for (Table t : list) {
                    d.writeUTF(t.creator);
                    d.writeUTF(accounts.get(t.creator).rating + ", " + (t.timeMs > 0 ? t.timeMs / 60000 + " min" : "-"));
                    d.writeInt(t.id);
                }
                s.send(code == 20 ? 20 : 829, bytes.toByteArray());
                break;
            }
            case 838: {
                List<Game> list = new ArrayList<>();
                for (Game x : saved.values()) if (me.equals(x.side[0]) || me.equals(x.side[1])) list.add(x);
                d.writeInt(list.size());
                for (Game x : list) {
                    int colour = me.equals(x.side[0]) ? 0 : 1;
                    d.writeLong(x.id);
                    d.writeUTF(x.side[1 - colour]);
                    d.writeByte(colour);
                    d.writeShort(x.plies.size());
                    d.writeLong(x.savedAt);
                }
                s.send(839, bytes.toByteArray());
                break;
            }
            case 804: {
                DataInputStream conv = new DataInputStream(new ByteArrayInputStream((byte[]) a.get(2)));
                Table t = new Table();
                t.id = nextId++;
                t.creator = me;
                t.mode = conv.readByte();
                t.timeMs = conv.readInt();
                for (int i = 4; i < a.size(); i++) if (((String) a.get(i)).length() > 0) t.invited.add(((String) a.get(i)).toUpperCase());
                tables.values().removeIf(x -> x.creator.equals(me));
                Table rematch = tables.values().stream().filter(x -> t.invited.contains(x.creator) && x.invited.contains(me) && online.containsKey(x.creator)).findFirst().orElse(null);
                if (rematch != null) join(rematch, me); // both asked for a game with each other ("more game?"): it starts
                else tables.put(t.id, t);
                break;
            }
            case 836: {
                Table t = tables.get(a.get(0));
                if (t != null && online.containsKey(t.creator)) online.get(t.creator).send(836, me, a.get(1));
                else s.err(4, "The game is not available");
                break;
            }
            case 837: {
                String asker = ((String) a.get(0)).toUpperCase();
                for (Table t : tables.values()) if (t.creator.equals(me) && (Integer) a.get(1) == 824) t.approved.add(asker);
                if (online.containsKey(asker)) online.get(asker).send(837, me, a.get(1));
                break;
            }
            case 806:
                if ((Integer) a.get(2) == 827) {
                    Table t = tables.get(a.get(3));
                    if (t == null || !online.containsKey(t.creator) || !t.approved.contains(me) && !t.invited.contains(me)) {
                        s.err(4, "The game is not available");
                        return;
                    }
                    join(t, me);
                } else {
                    Game x = saved.get(a.get(3));
                    if (x == null || !me.equals(x.side[0]) && !me.equals(x.side[1])) {
                        s.err(4, "The game is not available");
                        return;
                    }
                    x.ready.add(me);
                    if (x.ready.size() == 2 && online.containsKey(x.side[0]) && online.containsKey(x.side[1])) {
                        saved.remove(x.id);
                        start(x, true);
                    }
                }
                break;
            case 18: {
                byte[] move = (byte[]) a.get(0);
                if (g == null || g.turn != mine || g.suspendedUntil != 0) {
                    System.out.println("not " + me + "'s move");
                    return;
                }
                if (g.timeMs > 0 && (g.left[mine] -= now - g.lastMoveAt) <= 0) {
                    end(g, 833, 1 - mine);
                    return;
                }
                g.plies.add(move);
                g.turn = 1 - mine;
                g.lastMoveAt = now;
                if (other != null) other.send(18, move);
                clocks(g);
                int result = g.judge == null ? -2 : g.judge.play(move);
                if (result == -3) System.out.println("the rules do not know the move " + Arrays.toString(move));
                if (result >= -1) end(g, 834, result);
                break;
            }
            case 811: {
                byte control = ((byte[]) a.get(0))[0];
                if (g == null) return;
                if (control == 100) end(g, 835, 1 - mine);
                else if (control == 102 && g.side[1 - mine].equals(g.drawOffer)) end(g, 834, -1);
                else if (control == 101 || control == 103) {
                    g.drawOffer = control == 101 ? me : null;
                    if (other != null) other.send(811, a.get(0));
                }
                break;
            }
            case 815:
                tables.values().removeIf(x -> x.creator.equals(me));
                if (g != null) {
                    g.blob = (byte[]) pending.get(802);
                    adjourn(g, me);
                }
                break;
            case 818:
                if (g != null && g.suspendedUntil != 0) {
                    g.suspendedUntil = 0;
                    g.lastMoveAt = now;
                    if (other != null) other.send(818, me);
                    clocks(g);
                }
                break;
            case 15:
                s.close();
                break;
        }
    }

    static boolean validNick(String nick) {
        return nick.matches("[A-Za-z0-9-]{1,8}");
    }

    /** The joiner plays the waiting game t as black. */
    static void join(Table t, String joiner) {
        tables.remove(t.id);
        Game n = new Game();
        n.side = new String[] {t.creator, joiner};
        n.mode = t.mode;
        n.timeMs = t.timeMs;
        n.left = new long[] {t.timeMs, t.timeMs};
        start(n, false);
    }

    /** Starts a new game (the joiner gets 831 {2}) or resumes an adjourned one (831 {3 or 2} and the saved game). */
    static void start(Game g, boolean resume) {
        g.lastMoveAt = System.currentTimeMillis();
        g.ready.clear();
        if (!resume) {
            try {
                g.judge = new Judge();
            } catch (Throwable e) {
                System.out.println("no chess rules on the class path: " + e);
            }
        }
        for (int i = 0; i < 2; i++) {
            playing.put(g.side[i], g);
            byte[] blob = g.blob == null ? new byte[0] : g.blob;
            byte[] start = new byte[1 + blob.length];
            start[0] = (byte) (i == 0 ? 3 : 2);
            System.arraycopy(blob, 0, start, 1, blob.length);
            if (resume || i == 1) online.get(g.side[i]).send(831, start);
        }
        for (int i = 0; i < 2; i++) online.get(g.side[i]).send(818, g.side[1 - i]);
        clocks(g);
        for (int i = 0; i < 4; i++) online.get(g.side[i / 2]).send(901, accounts.get(g.side[i % 2]).rating, g.side[i % 2]);
        System.out.println("game " + g.side[0] + " - " + g.side[1] + (resume ? " resumed" : " started"));
    }

    static void clocks(Game g) {
        if (g.timeMs <= 0) return;
        for (String name : g.side) if (online.containsKey(name)) online.get(name).send(830, 2, g.side[0], g.left[0], g.side[1], g.left[1]);
    }

    /** Ends the game: winner is the side that won, -1 for a draw. Sends 832 {type, first, second, k, scores}. */
    static void end(Game g, int status, int winner) throws IOException {
        int first = winner < 0 ? 0 : winner;
        Account f = accounts.get(g.side[first]), o = accounts.get(g.side[1 - first]);
        f.games++;
        o.games++;
        if (winner < 0) {
            f.draws++;
            o.draws++;
        } else {
            f.wins++;
            o.losses++;
        }
        int delta = (int) Math.round(16 * ((winner < 0 ? 0.5 : 1) - 1 / (1 + Math.pow(10, (o.rating - f.rating) / 400.0))));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(winner < 0 ? 2 : 1);
        d.writeUTF(g.side[first]);
        d.writeUTF(g.side[1 - first]);
        d.writeByte(g.mode == 1 ? 2 : 0);
        if (g.mode == 1) {
            f.rating += delta;
            o.rating -= delta;
            d.writeInt(f.rating);
            d.writeInt(delta);
            d.writeInt(o.rating);
            d.writeInt(-delta);
        }
        for (String name : g.side) {
            playing.remove(name);
            if (online.containsKey(name)) online.get(name).send(832, status, bytes.toByteArray());
        }
        System.out.println("game over " + g.side[0] + " - " + g.side[1] + ": " + status + (winner < 0 ? " draw" : " won by " + g.side[first]));
    }

    /** Keeps the game (clocks stopped) among the saved games and tells the opponent. */
    static void adjourn(Game g, String by) {
        if (g.suspendedUntil == 0 && g.timeMs > 0) g.left[g.turn] -= System.currentTimeMillis() - g.lastMoveAt;
        g.suspendedUntil = 0;
        g.savedAt = System.currentTimeMillis();
        g.id = nextId++;
        saved.put(g.id, g);
        for (String name : g.side) {
            playing.remove(name);
            if (!name.equals(by) && online.containsKey(name)) online.get(name).send(815, by);
        }
        System.out.println("adjourned " + g.side[0] + " - " + g.side[1] + " as " + g.id);
    }

    /** A closed socket: a logout unless a second login replaced it; a running game waits 180 s for its player. */
    static void gone(Session s) {
        s.close();
        if (s.name == null || online.get(s.name) != s) return;
        System.out.println("gone " + s.name);
        online.remove(s.name);
        tables.values().removeIf(x -> x.creator.equals(s.name));
        Game g = playing.get(s.name);
        if (g == null) return;
        if (g.suspendedUntil == 0 && g.timeMs > 0) g.left[g.turn] -= System.currentTimeMillis() - g.lastMoveAt;
        g.suspendedUntil = System.currentTimeMillis() + 180000;
        for (String name : g.side) if (online.containsKey(name)) online.get(name).send(15, s.name);
    }

    static void clock() {
        while (true) {
            try {
                Thread.sleep(1000);
                synchronized (GameServer.class) {
                    long now = System.currentTimeMillis();
                    for (Game g : new HashSet<>(playing.values())) {
                        if (g.suspendedUntil != 0 && now > g.suspendedUntil) adjourn(g, online.containsKey(g.side[0]) ? g.side[1] : g.side[0]);
                        else if (g.suspendedUntil == 0 && g.timeMs > 0 && g.left[g.turn] - (now - g.lastMoveAt) <= 0) {
                            g.left[g.turn] = 0;
                            end(g, 833, 1 - g.turn);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("clock: " + e);
            }
        }
    }

    static void console() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (GameServer.class) {
                    Session s = line.startsWith("drop ") ? online.get(line.substring(5).trim().toUpperCase()) : null;
                    System.out.println(s == null ? "usage: drop NAME (of a user online)" : "dropping " + s.name);
                    if (s != null) s.close();
                }
            }
        } catch (IOException e) {
        }
    }

    /** The game's own rules follow the relayed moves {7, from, to[, piece]} and judge the end of the game. */
    static class Judge {
        ChessBoard pos = new ChessBoard();
        UndoHistory history = new UndoHistory();
        MoveGenerator moves = new MoveGenerator(history);
        Evaluator check = new Evaluator(history, moves);
        boolean white = true;
        int quiet;
        Map<String, Integer> seen = new HashMap<>();

        Judge() throws Exception {
            Method init = ChessBoard.class.getDeclaredMethod("initStartPosition");
            init.setAccessible(true);
            init.invoke(pos);
            moves.checker = check;
        }

        /** -2 the game goes on, -1 draw, 0 white won, 1 black won, -3 a move the rules do not know. */
        int play(byte[] m) {
            for (Connection2 c : moves.generate(pos, white)) {
                if (c.first.index != m[1] || c.second.index != m[2] || c instanceof ByteEntry && m.length > 3 && ((ByteEntry) c).kind != m[3]) continue;
                quiet = c.crossed || (pos.bitsMatching(white ? 9 : 8) >>> m[1] & 1) != 0 ? 0 : quiet + 1;
                pos = pos.withMove(c);
                history.push(c);
                white = !white;
                StringBuilder key = new StringBuilder(white ? "w" : "b");
                for (int piece = 2; piece < 14; piece++) key.append(',').append(pos.bitsMatching(piece));
                int times = seen.merge(key.toString(), 1, Integer::sum);
                if (moves.generate(pos, white).length == 0) return check.isInCheck(pos, white) ? (white ? 1 : 0) : -1;
                return times >= 3 || quiet >= 100 || pos.isDrawByMaterial(true) && pos.isDrawByMaterial(false) ? -1 : -2;
            }
            return -3;
        }
    }
}
