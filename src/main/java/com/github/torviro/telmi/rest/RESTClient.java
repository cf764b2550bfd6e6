/*
 * Wraps the server's HTTP API. Each public method picks an HTTP method and a path and hands them
 * to send, which adds the optional JSON body and the activation key header and enqueues the call
 * on one shared OkHttp client. addWord and updateWord build their body with toJson, which turns a
 * Word and an optional Bitmap into JSON. The server address is read once per instance, in the
 * constructor.
 */
package com.github.torviro.telmi.rest;

import android.graphics.Bitmap;
import android.util.Base64;

import com.github.torviro.telmi.model.Word;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Talks to the server. Every call is asynchronous: the callback runs on OkHttp's thread, and every
 * call but login sends the activation key.
 */
public class RESTClient {
    /**
     * The only setting: the server's address, this machine unless the system property says other.
     */
    public static final String SERVER_URL_PROPERTY = "server.url";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080";
    private static final String ACTIVATION_KEY_HEADER = "Activation-Key";
    /**
     * RequestBody.create encodes the string body in the charset this type names.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by every instance, so its connection pool and dispatcher threads serve all calls.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final String serverUrl;

    public RESTClient() {
        // Read at construction, so a changed property only reaches clients created afterward; the
        // tests set it before any screen builds its client.
        serverUrl = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    /**
     * On success the body is the new activation key; refused credentials get 401.
     */
    public void login(String login, String password, Callback callback) {
        JsonObject credentials = new JsonObject();
        credentials.addProperty("login", login);
        credentials.addProperty("password", password);
        // A null key sends no header, since no key exists before the first login.
        send("POST", "/login", credentials, null, callback);
    }

    public void getAllCategories(String activationKey, Callback callback) {
        send("GET", "/categories", null, activationKey, callback);
    }

    public void getCategory(String id, String activationKey, Callback callback) {
        send("GET", "/categories/" + id, null, activationKey, callback);
    }

    public void getAllWordsByCategory(String categoryId, String activationKey, Callback callback) {
        send("GET", "/categories/" + categoryId + "/words", null, activationKey, callback);
    }

    public void getWord(String id, String activationKey, Callback callback) {
        send("GET", "/words/" + id, null, activationKey, callback);
    }

    public void addWord(Word word, Bitmap picture, String activationKey, Callback callback) {
        send("POST", "/words", toJson(word, picture), activationKey, callback);
    }

    /**
     * A null picture leaves the word's picture as it is on the server.
     */
    public void updateWord(Word word, Bitmap picture, String activationKey, Callback callback) {
        // The path's id chooses the word to replace, because toJson puts only the name, the
        // category id and the picture in the body.
        send("PUT", "/words/" + word.getId(), toJson(word, picture), activationKey, callback);
    }

    public void deleteWord(String id, String activationKey, Callback callback) {
        send("DELETE", "/words/" + id, null, activationKey, callback);
    }

    private void send(String method, String path, JsonObject body, String activationKey, Callback callback) {
        // OkHttp refuses a body on GET and requires one on POST and PUT; addWord and updateWord
        // always pass one and the others pass null, so every call meets that rule.
        Request.Builder request = new Request.Builder()
                .url(serverUrl + path)
                .method(method, body == null ? null : RequestBody.create(JSON, body.toString()));
        // Without a stored key the request goes without one, and the server answers 401.
        if (activationKey != null) {
            request.header(ACTIVATION_KEY_HEADER, activationKey);
        }
        // enqueue returns at once; onFailure gets network errors and onResponse gets every HTTP
        // status, so callers check the status code themselves.
        HTTP_CLIENT.newCall(request.build()).enqueue(callback);
    }

    /**
     * The word's name and category id, and the picture as a Base64 PNG when there is one.
     */
    private static JsonObject toJson(Word word, Bitmap picture) {
        JsonObject json = new JsonObject();
        json.addProperty("name", word.getName());
        // Requires the word to have a category, which both word screens set from the form before
        // sending.
        json.addProperty("categoryId", word.getCategory().getId());
        if (picture != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect; the whole image is buffered in
            // memory first.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            // NO_WRAP leaves out line breaks, so the picture is one unbroken JSON string.
            json.addProperty("picture", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }
        return json;
    }
}
