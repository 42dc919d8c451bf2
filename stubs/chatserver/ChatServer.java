/*
 * Stand-in for the chat server: a small working server for trying out and testing the search
 * client. It speaks the client's wire format (serialized base.module.Protocol objects) on the
 * loopback address and answers from the members file and the connected clients.
 */
package chatserver;

import base.module.Protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

/**
 * Stands in for the chat server. Run it with the source launcher
 * ({@code java -cp target/classes stubs/chatserver/ChatServer.java <port> [members file]})
 * or create it in a test and call {@link #start()}.
 */
public class ChatServer {
    /** The client's GroupChat.markingCharSlashM, which marks the sender's nick in a /m notice. */
    private static final char MARKING_CHAR_SLASH_M = '\u00a7';
    /** The nick of the server's helper that answers commands. */
    private static final String JAMES = "James";
    /** The root message that creates all other messages. */
    private static final Protocol ROOT = new Protocol();
    /** SHOW_MEMBERS_NEAR_ME and SHOW_NEW_MEMBERS: 0 show, 1 prefer, 2 don't show. */
    private static final int PREFER = 1;
    private static final int DONT_SHOW = 2;
    /** Members at most this many km away count as near. */
    private static final int NEAR_KM = 50;

    private final ServerSocket serverSocket;
    /** The members of the file, in file order. */
    private final Vector<Member> fileMembers = new Vector<>();
    /** The search options stored with STORE_SEARCH_OPTIONS, by lower-case nick. */
    private final Hashtable<String, Protocol> storedOptions = new Hashtable<>();
    /** The open connections, logged in or not. */
    private final Vector<Client> clients = new Vector<>();

    /**
     * Reads the members file and binds to the loopback address; port 0 picks a free port.
     */
    public ChatServer(int port, String membersFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(membersFile), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                fileMembers.add(Member.parse(line));
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** The port listened on, also when 0 was asked. */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections in a background daemon thread. */
    public void start() {
        Thread thread = new Thread(this::acceptLoop, "chat-server-accept");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops accepting and closes every connection. */
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Client client : new Vector<>(clients)) {
            client.close();
        }
    }

    /** Runs the server until it is killed: {@code <port> [members file]}. */
    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/members.txt");
        System.out.println("Chat server stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getPort());
        server.acceptLoop();
    }

    /** Starts one thread per accepted connection until the server socket is closed. */
    private void acceptLoop() {
        try {
            while (true) {
                Thread thread = new Thread(new Client(serverSocket.accept()), "chat-server-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // the server socket was closed
        }
    }

    /** The file member or the connected member with this nick (ignoring case), else null. */
    private Member findMember(String nick) {
        for (Member member : allMembers()) {
            if (member.nick.equalsIgnoreCase(nick)) {
                return member;
            }
        }
        return null;
    }

    /** The file members followed by the connected nicks that are not in the file. */
    private Vector<Member> allMembers() {
        Vector<Member> all = new Vector<>(fileMembers);
        for (Client client : clients) {
            if (client.member != null && !all.contains(client.member)) {
                all.add(client.member);
            }
        }
        return all;
    }

    /** The logged-in connections of this nick (ignoring case). */
    private Vector<Client> connectionsOf(String nick) {
        Vector<Client> found = new Vector<>(clients);
        found.removeIf(client -> client.member == null || !client.member.nick.equalsIgnoreCase(nick));
        return found;
    }

    /** Online: simulated by the file or logged in. */
    private boolean isOnline(Member member) {
        return member.online || !connectionsOf(member.nick).isEmpty();
    }

    /** Friendship counts both ways: one of the two listing the other is enough. */
    private static boolean areFriends(Member a, Member b) {
        return a != b && (a.friends.contains(b.nick.toLowerCase()) || b.friends.contains(a.nick.toLowerCase()));
    }

    /** The distance in whole km, -1 when either has no position. */
    private static int distance(Member a, Member b) {
        if (!a.hasPosition || !b.hasPosition) {
            return -1;
        }
        return (int) Math.round(Math.hypot(a.x - b.x, a.y - b.y));
    }

    /** Whether the array of the group (such as SEARCH_OPTION) holds the named constant. */
    private static boolean has(Protocol options, String group, String name) {
        return options.getArray(group).contains(ROOT.getConstOrdinal(group, name));
    }

    /** A new message of this type. */
    private static Protocol message(String type) {
        return ROOT.newProtocol(type);
    }

    /** The default search options, as the JOIN answer gives them when none are stored. */
    private static Protocol defaultOptions() {
        Protocol options = message("SEARCH_REQUEST_PARAMETERS");
        options.addToArray("SEARCH_REASON", Integer.valueOf(0));
        return withDefaults(options);
    }

    /** Fills in the scalar search fields the client reads without a check, when absent. */
    private static Protocol withDefaults(Protocol options) {
        String[] keys = {"AGE_FROM", "AGE_TO", "GENDER", "SHOW_MEMBERS_NEAR_ME", "SHOW_NEW_MEMBERS",
                "SEXUAL_ORIENTATION"};
        byte[] values = {18, 35, 0, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            if (!options.contains(keys[i])) {
                options.setByte(keys[i], values[i]);
            }
        }
        return options;
    }

    /** The options stored for this nick, else the defaults. */
    private Protocol optionsOf(String nick) {
        Protocol stored = storedOptions.get(nick.toLowerCase());
        return stored != null ? stored : defaultOptions();
    }

    /** A result entry: the member as the viewer sees it, matched against the viewer's options. */
    private Protocol entry(Member member, Member viewer, Protocol options) {
        Protocol entry = message("RESULT");
        entry.set("NICK", member.nick);
        entry.setByte("AGE", (byte) member.age);
        entry.setByte("GENDER", (byte) member.gender);
        entry.setShort("DISTANCE", (short) distance(member, viewer));
        entry.setByte("MATCHING_PERCENT", (byte) matchingPercent(member, viewer, options));
        entry.set("SEARCH_TAG", new Vector<>(member.tags));
        entry.setBoolean("IS_ONLINE", isOnline(member));
        entry.setBoolean("SEND_HI_OK", isOnline(member));
        return entry;
    }

    /** Handles one message; all shared state is touched only here, under the server's lock. */
    private synchronized void handle(Client client, Protocol in) {
        if (in.isType("LOGIN")) {
            login(client, in.getString("NICK"));
        } else if (client.member == null) {
            return; // nothing but LOGIN before the login
        } else if (in.isType("JOIN")) {
            String channel = Objects.toString(in.getString("CHANNEL"), "");
            client.channels.add(channel);
            Member me = client.member;
            Protocol answer = message("OPEN_SEARCH_WINDOW");
            answer.set("CHANNEL", channel);
            answer.setBoolean("HOMOSEXUAL_MODE", me.gender == 1);
            answer.setBoolean("SHOW_ADVANCED_SEARCH", me.age >= 18);
            answer.setBoolean("HAS_POSTCODE", me.hasPosition);
            answer.set("SEARCH_REQUEST_PARAMETERS", optionsOf(me.nick));
            client.send(answer);
        } else if (in.isType("LEAVE")) {
            client.channels.remove(in.getString("CHANNEL"));
        } else if (in.isType("STORE_SEARCH_OPTIONS")) {
            storedOptions.put(client.member.nick.toLowerCase(), withDefaults(in.get("SEARCH_REQUEST_PARAMETERS")));
        } else if (in.isType("SEARCH_NEW_REQUEST")) {
            search(client, in);
        } else if (in.isType("SEARCH_UPDATE_REQUEST")) {
            sendResults(client, false, in.getShort("RESULT_COUNT_START_OFFSET"), in.getShort("RESULT_COUNT_MINIMUM_NEEDED"));
        } else if (in.isType("UPDATE_FRIENDS")) {
            Protocol answer = message("FRIEND_RESULT");
            for (Member member : allMembers()) {
                if (areFriends(client.member, member) && isOnline(member)) {
                    answer.addToArray("RESULT", entry(member, client.member, optionsOf(client.member.nick)));
                }
            }
            client.send(answer);
        } else if (in.isType("REQUEST_TOP_SEARCH_TAGS")) {
            topTags(client);
        } else if (in.isType("REQUEST_PROFILE")) {
            whois(client, null, in.getString("NICK"));
        } else if (in.isType("SEND")) {
            command(client, in.getString("CHANNEL"), Objects.toString(in.getString("TEXT"), "").trim());
        }
    }

    /** Gives the connection its member (an empty profile for a nick not in the file). */
    private void login(Client client, String nick) {
        if (client.member != null || nick == null || nick.isBlank()) {
            return;
        }
        Member member = findMember(nick.trim());
        if (member == null) {
            member = new Member(nick.trim());
        }
        boolean wasOnline = isOnline(member);
        client.member = member;
        if (!wasOnline) {
            onlineChanged(member, true);
        }
    }

    /** Forgets a closed connection and tells the others when its member went offline. */
    private synchronized void disconnected(Client client) {
        clients.remove(client);
        if (client.member != null && !isOnline(client.member)) {
            onlineChanged(client.member, false);
        }
    }

    /**
     * Tells every other client that has the member as a friend, and every other client whose
     * kept search list holds the member, that the member came online or went offline.
     */
    private void onlineChanged(Member member, boolean online) {
        for (Client client : new Vector<>(clients)) {
            if (client.member == null || client.member == member) {
                continue;
            }
            if (areFriends(client.member, member)) {
                Protocol change = message("FRIEND_RESULT_CHANGED_ONLINESTATUS");
                Protocol gone = message("NICKS");
                Protocol came = message("RESULTS");
                if (online) {
                    came.addToArray("RESULT", entry(member, client.member, optionsOf(client.member.nick)));
                } else {
                    gone.addToArray("NICK", member.nick);
                }
                change.set("GONE_OFFLINE_NICKS", gone);
                change.set("CAME_ONLINE_RESULTS", came);
                client.send(change);
            }
            for (Protocol kept : client.results) {
                if (kept.getString("NICK").equalsIgnoreCase(member.nick)) {
                    kept.setBoolean("IS_ONLINE", online);
                    kept.setBoolean("SEND_HI_OK", online);
                    Protocol mini = message("MINI_RESULT");
                    mini.set("NICK", member.nick);
                    mini.setBoolean("IS_ONLINE", online);
                    Protocol change = message("SEARCH_RESULTS_CHANGED_ONLINESTATUS");
                    change.addToArray("MINI_RESULT", mini);
                    client.send(change);
                }
            }
        }
    }

    /** Runs a new search, keeps the sorted list for the client and sends its first entries. */
    private void search(Client client, Protocol in) {
        Member me = client.member;
        Protocol options = withDefaults(in.contains("SEARCH_REQUEST_PARAMETERS")
                ? in.get("SEARCH_REQUEST_PARAMETERS") : defaultOptions());
        Vector<Protocol> results = new Vector<>();
        for (Member member : allMembers()) {
            if (member != me && !member.nick.equalsIgnoreCase(me.nick) && passes(member, me, options)
                    && findable(member, me)) {
                results.add(entry(member, me, options));
            }
        }
        results.sort(order(in.contains("SEARCH_SORT_MODE") ? in.getByte("SEARCH_SORT_MODE") : 0));
        client.results = results;
        sendResults(client, true, 0, in.contains("RESULT_COUNT_MINIMUM_NEEDED")
                ? in.getShort("RESULT_COUNT_MINIMUM_NEEDED") : 20);
    }

    /** Sends the kept entries start..end-1 as SEARCH_RESULT. */
    private void sendResults(Client client, boolean clear, int start, int end) {
        Vector<Protocol> results = client.results;
        start = Math.max(0, Math.min(start, results.size()));
        end = Math.max(start, Math.min(end, results.size()));
        Protocol answer = message("SEARCH_RESULT");
        answer.setBoolean("CLEAR_OLD_RESULTS", clear);
        answer.set("RESULT_START_INDEX", Integer.valueOf(start));
        answer.set("ESTIMATED_RESULT_COUNT", Integer.valueOf(results.size()));
        for (int i = start; i < end; i++) {
            answer.addToArray("RESULT", results.get(i));
        }
        client.send(answer);
    }

    /** Whether the member passes the searcher's criteria. */
    private static boolean passes(Member member, Member searcher, Protocol options) {
        int gender = options.getInt("GENDER");
        int distance = distance(member, searcher);
        return member.age >= options.getInt("AGE_FROM") && member.age <= options.getInt("AGE_TO")
                && (gender == 0 || member.gender == gender)
                && (options.getArray("SEARCH_TAG").isEmpty() || matchingTags(member, options) > 0)
                && (member.photo || !has(options, "SEARCH_OPTION", "ONLY_WITH_FOTO"))
                && !(options.getInt("SHOW_MEMBERS_NEAR_ME") == DONT_SHOW && distance >= 0 && distance <= NEAR_KM)
                && !(options.getInt("SHOW_NEW_MEMBERS") == DONT_SHOW && member.isNew);
    }

    /** Whether the member's stored find-me options let the searcher find the member. */
    private boolean findable(Member member, Member searcher) {
        Protocol own = storedOptions.get(member.nick.toLowerCase());
        if (own == null) {
            return true;
        }
        String group = "OTHERS_FIND_ME_WHEN";
        if (has(own, group, "NEVER") || has(own, group, "ONLY_WHILE_I_AM_IN_SEARCH_CHANNEL")
                && connectionsOf(member.nick).stream().allMatch(client -> client.channels.isEmpty())) {
            return false;
        }
        int gender = own.getInt("GENDER");
        return !has(own, group, "THEY_MATCH_MY_SEARCH_CRITERIA") || searcher.age >= own.getInt("AGE_FROM")
                && searcher.age <= own.getInt("AGE_TO") && (gender == 0 || searcher.gender == gender);
    }

    /** How many of the requested tags the member has (a member tag containing or equal to it). */
    private static int matchingTags(Member member, Protocol options) {
        Vector<?> wanted = options.getArray("SEARCH_TAG");
        return (int) wanted.stream()
                .filter(want -> member.tags.stream().anyMatch(tag -> tag.contains((String) want))).count();
    }

    /**
     * The match in percent: points over the points reachable. Up to 30 points for the age (30 in
     * the middle of the range, 0 at its ends); with tags requested, 40 times the share of the
     * requested tags the member has; 10 for each "prefer" option the member fulfils (singles,
     * near within 50 km, new member).
     */
    private static int matchingPercent(Member member, Member searcher, Protocol options) {
        int from = options.getInt("AGE_FROM");
        int to = options.getInt("AGE_TO");
        double half = Math.max(1, (to - from) / 2.0);
        double points = 30 * Math.max(0, 1 - Math.abs(member.age - (from + to) / 2.0) / half);
        double reachable = 30;
        int wanted = options.getArray("SEARCH_TAG").size();
        if (wanted > 0) {
            points += 40.0 * matchingTags(member, options) / wanted;
            reachable += 40;
        }
        int distance = distance(member, searcher);
        boolean[][] prefers = {
                {has(options, "SEARCH_OPTION", "PREFER_SINGLES"), member.single},
                {options.getInt("SHOW_MEMBERS_NEAR_ME") == PREFER, distance >= 0 && distance <= NEAR_KM},
                {options.getInt("SHOW_NEW_MEMBERS") == PREFER, member.isNew}};
        for (boolean[] prefer : prefers) {
            if (prefer[0]) {
                reachable += 10;
                points += prefer[1] ? 10 : 0;
            }
        }
        return (int) Math.round(100 * points / reachable);
    }

    /**
     * The order of SEARCH_SORT_MODE: 0 match (highest first), 1 distance (nearest first, unknown
     * last), 2 age (youngest first), 3 singles first then match; ties by nick.
     */
    private Comparator<Protocol> order(int sortMode) {
        Comparator<Protocol> byMatch = Comparator.comparingInt(entry -> -entry.getByte("MATCHING_PERCENT"));
        Comparator<Protocol> order;
        if (sortMode == 1) {
            order = Comparator.comparingInt(entry -> entry.getShort("DISTANCE") < 0
                    ? Integer.MAX_VALUE : entry.getShort("DISTANCE"));
        } else if (sortMode == 2) {
            order = Comparator.comparingInt(entry -> entry.getByte("AGE"));
        } else if (sortMode == 3) {
            order = Comparator.comparing((Protocol entry) -> !findMember(entry.getString("NICK")).single)
                    .thenComparing(byMatch);
        } else {
            order = byMatch;
        }
        return order.thenComparing(entry -> entry.getString("NICK"), String.CASE_INSENSITIVE_ORDER);
    }

    /** Sends up to 100 tags counted over all members, most frequent first, ties alphabetical. */
    private void topTags(Client client) {
        Hashtable<String, Integer> counts = new Hashtable<>();
        for (Member member : allMembers()) {
            for (String tag : member.tags) {
                counts.merge(tag, 1, Integer::sum);
            }
        }
        Vector<String> tags = new Vector<>(counts.keySet());
        tags.sort(Comparator.comparingInt((String tag) -> -counts.get(tag)).thenComparing(Comparator.naturalOrder()));
        Protocol answer = message("SHOW_TOP_SEARCH_TAGS");
        for (int i = 0; i < Math.min(100, tags.size()); i++) {
            answer.addToArray("SEARCH_TAG", tags.get(i));
        }
        client.send(answer);
    }

    /** Handles a line the user typed: a command, or plain text that James answers. */
    private void command(Client client, String channel, String text) {
        int space = text.indexOf(' ');
        String word = (space < 0 ? text : text.substring(0, space)).toLowerCase();
        String rest = space < 0 ? "" : text.substring(space + 1).trim();
        if (word.equals("/p")) {
            privateMessage(client, channel, rest);
        } else if (word.equals("/w") || word.equals("/wold")) {
            whois(client, channel, rest.replaceFirst("^[-+]+", "").trim());
        } else if (word.equals("/hi") && rest.startsWith("send:")) {
            String nick = rest.substring("send:".length()).trim();
            james(client, channel, notifyIfOnline(nick, client.member.nick + " winkt dir zu!")
                    ? "Dein Hallo an " + nick + " wurde verschickt." : nick + " ist nicht online.");
        } else if (word.equals("/m") && rest.indexOf(':') > 0) {
            String nick = rest.substring(0, rest.indexOf(':')).trim();
            String notice = "Neue /m von " + MARKING_CHAR_SLASH_M + client.member.nick + ": "
                    + rest.substring(rest.indexOf(':') + 1).trim();
            james(client, channel, notifyIfOnline(nick, notice) ? "Deine /m an " + nick + " wurde zugestellt."
                    : nick + " ist nicht online, die /m wurde nicht zugestellt.");
        } else if (word.equals("/quit")) {
            // The client stores its options and leaves before it ends the connection.
            client.send(message("LOGOUT"));
        } else if (word.equals("/help")) {
            james(client, channel, rest.equalsIgnoreCase("search")
                    ? "Im Suchfenster w\u00e4hlst du Alter, Geschlecht und Interessen und klickst auf Suchen. "
                    + "Ein Klick auf einen Nick zeigt sein Profil, mit /p nick:text schreibst du ihm."
                    : "Befehle: /p nick:text, /w nick, /hi send:nick, /m nick:text, /help search, /quit");
        } else if (word.equals("/admincall")) {
            james(client, channel, "Ein Admin wurde gerufen und meldet sich gleich bei dir.");
        } else if (word.equals("/edit")) {
            james(client, channel, "Trage in deinem Profil deine Postleitzahl ein, dann siehst du Entfernungen.");
        } else if (text.startsWith("/")) {
            james(client, channel, "Unbekannter Befehl: " + word);
        } else {
            james(client, channel, "Hier wird nicht \u00f6ffentlich geplaudert. Schreib jemandem mit /p nick:text.");
        }
    }

    /** /p a, b:text: delivers to the online recipients, echoes to the sender, reports the others. */
    private void privateMessage(Client client, String channel, String rest) {
        int colon = rest.indexOf(':');
        if (colon <= 0) {
            james(client, channel, "So geht's: /p nick:text");
            return;
        }
        Vector<String> recipients = parts(rest.substring(0, colon), ",");
        // Each known recipient as the member spells the nick: the client matches partners by it.
        recipients.replaceAll(nick -> findMember(nick) == null ? nick : findMember(nick).nick);
        Protocol out = message("MESSAGE");
        out.set("SENDER", client.member.nick);
        out.set("RECIPIENTS", String.join(", ", recipients));
        out.set("TEXT", rest.substring(colon + 1));
        out.set("CHANNEL", channelOf(client, channel));
        boolean anyOnline = false;
        for (String nick : recipients) {
            Member member = findMember(nick);
            if (member != null && isOnline(member)) {
                anyOnline = true;
                for (Client recipient : connectionsOf(nick)) {
                    recipient.send(out);
                }
            } else {
                james(client, channel, nick + " ist nicht online.");
            }
        }
        if (anyOnline) {
            // The echo writes the recipients as " a, b,": the client takes a lone partner of its
            // own message from between the first character and the trailing comma.
            out.set("RECIPIENTS", " " + String.join(", ", recipients) + ",");
            client.send(out);
        }
    }

    /** Lets James tell an online member something; false when the member is not online. */
    private boolean notifyIfOnline(String nick, String text) {
        Member member = findMember(nick);
        if (member == null || !isOnline(member)) {
            return false;
        }
        for (Client recipient : connectionsOf(nick)) {
            james(recipient, null, text);
        }
        return true;
    }

    /** Answers SHOW_MINIWHOIS with the member's profile in the client's markup. */
    private void whois(Client client, String channel, String nick) {
        Member member = nick == null ? null : findMember(nick);
        if (member == null) {
            james(client, channel, "Einen Nick \"" + nick + "\" gibt es nicht.");
            return;
        }
        int distance = distance(member, client.member);
        String gender = member.gender == 1 ? "weiblich" : member.gender == 2 ? "m\u00e4nnlich" : "Geschlecht unbekannt";
        String content = "\u00b014\u00b0_" + member.nick + "_#\u00b012\u00b0"
                + (member.age > 0 ? member.age + " Jahre, " : "Alter unbekannt, ") + gender
                + "#Entfernung: " + (distance < 0 ? "unbekannt" : distance + " km")
                + "#Interessen: " + (member.tags.isEmpty() ? "keine" : String.join(", ", member.tags))
                + "#" + (member.single ? "Single" : "Nicht single")
                + (member.isNew ? "#Neues Mitglied" : "")
                + "#_" + (isOnline(member) ? "online" : "offline") + "_";
        Protocol answer = message("SHOW_MINIWHOIS");
        answer.set("NICK", member.nick);
        answer.set("WHOIS_CONTENT", content);
        answer.setBoolean("SEND_HI_OK", isOnline(member) && member != client.member);
        client.send(answer);
    }

    /** James's answer to a client, in the given channel, else the client's channel. */
    private void james(Client client, String channel, String text) {
        Protocol out = message("MESSAGE");
        out.set("SENDER", JAMES);
        out.set("RECIPIENTS", client.member.nick);
        out.set("TEXT", text);
        out.set("CHANNEL", channelOf(client, channel));
        client.send(out);
    }

    /** The non-blank parts of the text between the separators (a regex), trimmed. */
    private static Vector<String> parts(String text, String separator) {
        Vector<String> parts = new Vector<>();
        for (String part : text.split(separator)) {
            if (!part.isBlank()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    /** The given channel, else the channel the client joined last, else "". */
    private static String channelOf(Client client, String channel) {
        if (channel != null && !channel.isEmpty()) {
            return channel;
        }
        return client.channels.isEmpty() ? "" : client.channels.lastElement();
    }

    /** A member: from the file, or an empty profile for a nick that is not in it. */
    static class Member {
        final String nick;
        /** Gender: 1 female, 2 male, 0 unknown; x and y: the position in km, if hasPosition. */
        int age, gender, x, y;
        /** online: online without a connection (simulated by the file). */
        boolean hasPosition, photo, single, isNew, online;
        final Vector<String> tags = new Vector<>();
        /** The friends' nicks in lower case. */
        final Vector<String> friends = new Vector<>();

        Member(String nick) {
            this.nick = nick;
        }

        /** Parses {@code nick;age;w/m;x,y;tags;photo;single;new;online;friends}. */
        static Member parse(String line) throws IOException {
            String[] fields = line.split(";", -1);
            if (fields.length < 10) {
                throw new IOException("member line needs 10 fields: " + line);
            }
            Member member = new Member(fields[0].trim());
            member.age = Integer.parseInt(fields[1].trim());
            String gender = fields[2].trim();
            member.gender = gender.equalsIgnoreCase("w") ? 1 : gender.equalsIgnoreCase("m") ? 2 : 0;
            Vector<String> position = parts(fields[3], ",");
            member.hasPosition = position.size() == 2;
            if (member.hasPosition) {
                member.x = Integer.parseInt(position.get(0));
                member.y = Integer.parseInt(position.get(1));
            }
            member.tags.addAll(parts(fields[4].toLowerCase(), ","));
            member.photo = fields[5].trim().equalsIgnoreCase("yes");
            member.single = fields[6].trim().equalsIgnoreCase("yes");
            member.isNew = fields[7].trim().equalsIgnoreCase("yes");
            member.online = fields[8].trim().equalsIgnoreCase("yes");
            member.friends.addAll(parts(fields[9].toLowerCase(), "\\s+"));
            return member;
        }
    }

    /** One connection: reads the client's messages in its own thread and sends answers. */
    class Client implements Runnable {
        private final Socket socket;
        private ObjectOutputStream out;
        /** The logged-in member, null before LOGIN. */
        Member member;
        /** The channels joined and not left, the last joined last. */
        final Vector<String> channels = new Vector<>();
        /** The sorted list of the last search. */
        Vector<Protocol> results = new Vector<>();

        Client(Socket socket) {
            this.socket = socket;
        }

        /** Opens the streams (output first), then handles messages until the connection ends. */
        @Override
        public void run() {
            try {
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                synchronized (ChatServer.this) {
                    clients.add(this);
                }
                while (true) {
                    handle(this, (Protocol) in.readObject());
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // the connection ended or sent something that is not a message
            } finally {
                close();
                disconnected(this);
            }
        }

        /** Writes one message; a failed write closes the connection. */
        void send(Protocol message) {
            synchronized (socket) {
                try {
                    out.writeObject(message);
                    out.reset();
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        /** Closes the socket; the reading thread then ends and reports the disconnect. */
        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
