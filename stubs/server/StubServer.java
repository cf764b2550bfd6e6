package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the app's REST server, for the tests and the start; not part of the app. It
 * listens on localhost, seeds its categories, words, pictures and its one account from
 * stubs/server/data.json and keeps every change in memory. Signing in is a plain stand-in: the
 * data file's account gets a fresh key at each login, and every other call but the pictures
 * needs an issued key.
 */
public class StubServer {
    private static final String DATA_DIR = "stubs/server";
    private static final String ACTIVATION_KEY_HEADER = "Activation-Key";

    public static class Category {
        public String id;
        public String name;
        public String picturePath;
    }

    public static class Word {
        public String id;
        public String name;
        public String picturePath;
        public Category category;
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String url;
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<String, Word> words = new LinkedHashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Set<String> keys = new HashSet<>();
    private final JsonObject account;
    private int lastId = 0;
    private int failureStatus = 0;

    /**
     * Port 0 takes any free port; url() tells which.
     */
    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        JsonObject data;
        try (Reader reader = new InputStreamReader(Files.newInputStream(new File(DATA_DIR, "data.json").toPath()),
                StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        account = data.getAsJsonObject("account");
        for (JsonElement categoryElement : data.getAsJsonArray("categories")) {
            JsonObject categoryJson = categoryElement.getAsJsonObject();
            Category category = new Category();
            category.id = nextId();
            category.name = categoryJson.get("name").getAsString();
            category.picturePath = seedPicture(categoryJson.get("picture").getAsString());
            categories.put(category.id, category);
            for (JsonElement wordElement : categoryJson.getAsJsonArray("words")) {
                JsonObject wordJson = wordElement.getAsJsonObject();
                Word word = new Word();
                word.id = nextId();
                word.name = wordJson.get("name").getAsString();
                word.picturePath = seedPicture(wordJson.get("picture").getAsString());
                word.category = category;
                words.put(word.id, word);
            }
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The key that a login would give, for a caller that needs one without logging in.
     */
    public synchronized String issueKey() {
        String key = UUID.randomUUID().toString();
        keys.add(key);
        return key;
    }

    public synchronized List<Category> categories() {
        return new ArrayList<>(categories.values());
    }

    public synchronized List<Word> words(String categoryId) {
        List<Word> found = new ArrayList<>();
        for (Word word : words.values()) {
            if (word.category.id.equals(categoryId)) {
                found.add(word);
            }
        }
        return found;
    }

    public synchronized Word word(String id) {
        return words.get(id);
    }

    /**
     * From now on every call but the pictures answers this status, as a failing server would.
     */
    public synchronized void failWith(int status) {
        failureStatus = status;
    }

    public synchronized void deleteCategory(String id) {
        categories.remove(id);
        words.values().removeIf(word -> word.category.id.equals(id));
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private String seedPicture(String file) throws IOException {
        pictures.put(file, Files.readAllBytes(new File(DATA_DIR + "/pictures", file).toPath()));
        return url + "/pictures/" + file;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        JsonObject body = null;
        if (method.equals("POST") || method.equals("PUT")) {
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                body = gson.fromJson(reader, JsonObject.class);
            }
        }

        if (path[0].equals("pictures")) {
            byte[] picture = path.length == 2 ? pictures.get(path[1]) : null;
            if (picture == null) {
                sendText(exchange, 404, "");
            } else {
                send(exchange, 200, picture, "image/png");
            }
        } else if (failureStatus != 0) {
            sendText(exchange, failureStatus, "Server error");
        } else if (path[0].equals("login") && method.equals("POST")) {
            boolean known = account.get("login").equals(body.get("login"))
                    && account.get("password").equals(body.get("password"));
            sendText(exchange, known ? 200 : 401, known ? issueKey() : "");
        } else if (!keys.contains(exchange.getRequestHeaders().getFirst(ACTIVATION_KEY_HEADER))) {
            sendText(exchange, 401, "");
        } else if (path[0].equals("categories")) {
            answerCategories(exchange, path);
        } else if (path[0].equals("words")) {
            answerWords(exchange, method, path, body);
        } else {
            sendText(exchange, 404, "");
        }
    }

    private void answerCategories(HttpExchange exchange, String[] path) throws IOException {
        if (path.length == 1) {
            sendJson(exchange, 200, categories.values());
        } else if (!categories.containsKey(path[1])) {
            // The words of an unknown category are a conflict, the category itself is not found.
            sendText(exchange, path.length == 2 ? 404 : 409, "");
        } else if (path.length == 2) {
            sendJson(exchange, 200, categories.get(path[1]));
        } else {
            sendJson(exchange, 200, words(path[1]));
        }
    }

    private void answerWords(HttpExchange exchange, String method, String[] path, JsonObject body) throws IOException {
        if (path.length == 1 && method.equals("POST")) {
            Word word = new Word();
            word.id = nextId();
            if (saveWord(exchange, word, body)) {
                words.put(word.id, word);
                sendJson(exchange, 201, word);
            }
            return;
        }
        Word word = path.length == 2 ? words.get(path[1]) : null;
        if (word == null) {
            sendText(exchange, 404, "");
        } else if (method.equals("GET")) {
            sendJson(exchange, 200, word);
        } else if (method.equals("PUT")) {
            if (saveWord(exchange, word, body)) {
                sendJson(exchange, 200, word);
            }
        } else if (method.equals("DELETE")) {
            words.remove(word.id);
            sendText(exchange, 204, "");
        } else {
            sendText(exchange, 405, "");
        }
    }

    /**
     * Sets the word's name, category and, when the body has one, its picture; answers 409 for an
     * unknown category and changes nothing then.
     */
    private boolean saveWord(HttpExchange exchange, Word word, JsonObject body) throws IOException {
        Category category = categories.get(body.get("categoryId").getAsString());
        if (category == null) {
            sendText(exchange, 409, "");
            return false;
        }
        word.name = body.get("name").getAsString();
        word.category = category;
        if (body.has("picture")) {
            // A new file name at each change, so that no cache shows the old picture.
            String file = "word" + word.id + "-" + nextId() + ".png";
            pictures.put(file, Base64.getDecoder().decode(body.get("picture").getAsString()));
            word.picturePath = url + "/pictures/" + file;
        }
        return true;
    }

    private void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, gson.toJson(value).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // 204 has no body, which the length -1 tells.
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes.length > 0 && status != 204) {
                out.write(bytes);
            }
        }
    }
}
