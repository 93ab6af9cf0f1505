package com.brinodex.chat.stubs;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * A plain stand-in for the servers behind the two native libraries, not a real server: a small
 * directory kept in files that ShadowBitTorrentCommunicator and ShadowChatCore share. It holds
 * sign-up codes, ids bound to public keys, summons and invitations waiting for their user,
 * posted images, the users registered (online) and each user's message inbox. Its folder is the
 * system property chat.stub.dir, else one temp folder made once per JVM (and put in that
 * property); two runs given one folder act as two devices.
 */
public class StubDirectory {

    private static final String TAG = StubDirectory.class.getSimpleName();
    public static final String PROPERTY = "chat.stub.dir";

    private static final SecureRandom gRandom = new SecureRandom();
    private static File gRoot;
    private static long gCount = 0;

    /**
     * Issues a new sign-up code for the id and logs it, as the server's text or mail would carry
     * it. Six digits, so that a code also serves as an invite link's token.
     */
    public static String issueCode(String id) {
        String code = String.format("%06d", gRandom.nextInt(1000000));
        write(new File(folder("code"), name(id)), code.getBytes(StandardCharsets.UTF_8));
        Log.i(TAG, "code for " + id + ": " + code);
        System.out.println("code for " + id + ": " + code);
        return code;
    }

    /**
     * For tests: the last code issued for the id, null when none was.
     */
    public static String lastCode(String id) {
        return read(new File(folder("code"), name(id)));
    }

    /**
     * Records a summons for an id (from the summon server's form: to, from_id, from_name, key);
     * the id's verification hands it over in its summons list.
     */
    public static void summon(String toId, String fromId, String fromName, String fromKey) {
        put(list("summons", toId), entry("identity", fromId, "nickname", fromName, "public_key", fromKey));
    }

    /**
     * For tests: a peer with this key, id ("email:..." or "") and nickname invites the user with
     * that key, as the peer's regServerInvite records it; the user's pollInvite hands it over.
     */
    public static void invite(String toKey, String fromKey, String fromId, String fromName) {
        put(list("invite", toKey), entry("custom_message", fromName, "public_key", fromKey, "name", fromId, "is_authenticated", "false"));
    }

    /**
     * For tests: the invitations waiting for the user with this key, handed over once, as that
     * user's pollInvite does.
     */
    public static List<HashMap<String, String>> takeInvites(String key) {
        return take(list("invite", key));
    }

    static boolean checkCode(String id, String code) {
        String issued = lastCode(id);
        return issued != null && issued.equals(code);
    }

    /**
     * Binds the id to the key, as a verification does; also for tests: a peer's account.
     */
    public static void bind(String id, String key) {
        write(new File(folder("id"), name(id)), key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The key bound to the id, null when none is.
     */
    static String keyOf(String id) {
        return read(new File(folder("id"), name(id)));
    }

    static boolean isKey(String s) {
        return s != null && s.matches("[0-9A-Fa-f]{64}");
    }

    /**
     * A registered key is online; also for tests: a peer online or not.
     */
    public static void setOnline(String key, boolean online) {
        File file = new File(folder("online"), key);
        if (online) {
            write(file, new byte[0]);
        } else {
            file.delete();
        }
    }

    public static boolean isOnline(String key) {
        return new File(folder("online"), key).exists();
    }

    static HashMap<String, String> postImage(byte[] blob) {
        HashMap<String, String> result = new HashMap<>();
        result.put("uuid", UUID.randomUUID().toString());
        result.put("secret_key", randomHex(16));
        write(new File(folder("image"), result.get("uuid") + "." + result.get("secret_key")), blob);
        return result;
    }

    static byte[] fetchImage(String uuid, String secretKey) {
        File file = new File(folder("image"), uuid + "." + secretKey);
        try {
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String randomHex(int nBytes) {
        byte[] bytes = new byte[nBytes];
        gRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Properties from key, value pairs; null values are left out.
     */
    static Properties entry(String... keysAndValues) {
        Properties entry = new Properties();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                entry.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return entry;
    }

    /**
     * The list folder of a kind ("summons", "invite", "inbox") for an id or key.
     */
    static String list(String kind, String owner) {
        return kind + "/" + name(owner);
    }

    /**
     * Adds an entry to a list folder, after those already there.
     */
    static synchronized void put(String list, Properties entry) {
        // named by time, then by a count within this run, so a listing comes in order
        save(new File(folder(list), String.format("%013d-%09d-%s", System.currentTimeMillis(), ++gCount, randomHex(4))), entry);
    }

    /**
     * Takes every entry of a list folder, in order, and removes them: each is handed over once.
     */
    static synchronized List<HashMap<String, String>> take(String list) {
        List<HashMap<String, String>> entries = new ArrayList<>();
        File[] files = folder(list).listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".tmp")) {
                Properties entry = load(file);
                file.delete();
                HashMap<String, String> map = new HashMap<>();
                for (String key : entry.stringPropertyNames()) {
                    map.put(key, entry.getProperty(key));
                }
                entries.add(map);
            }
        }
        return entries;
    }

    private static synchronized File folder(String name) {
        if (gRoot == null) {
            String path = System.getProperty(PROPERTY);
            if (path == null) {
                try {
                    path = Files.createTempDirectory("chat-stub").toString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                System.setProperty(PROPERTY, path);
            }
            gRoot = new File(path);
        }
        File folder = new File(gRoot, name);
        folder.mkdirs();
        return folder;
    }

    private static String name(String id) {
        return URLEncoder.encode(id, StandardCharsets.UTF_8);
    }

    static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Properties load(File file) {
        Properties properties = new Properties();
        try {
            if (file.exists()) {
                properties.load(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    static void save(File file, Properties properties) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            properties.store(bytes, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        write(file, bytes.toByteArray());
    }

    /**
     * Writes a whole file at once (through a temp file), so another run never reads half of it.
     */
    static void write(File file, byte[] data) {
        try {
            file.getParentFile().mkdirs();
            File temp = new File(file.getPath() + "." + randomHex(4) + ".tmp");
            Files.write(temp.toPath(), data);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
