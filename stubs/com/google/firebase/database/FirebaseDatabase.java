// Stand-in for the Firebase Realtime Database: a local, read-only database serving a JSON
// document of its own. The document is the class-path resource /firebase-database.json, or the
// file named by the system property "firebase.database.document" when that is set. It is read
// afresh for every query.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class FirebaseDatabase {

    /**
     * System property naming a JSON file to serve instead of the class-path document.
     */
    public static final String DOCUMENT_PROPERTY = "firebase.database.document";

    static final String DEFAULT_DOCUMENT = "/firebase-database.json";

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        // Needs no FirebaseApp here, while Firebase throws IllegalStateException when the default
        // app has not been initialised.
        return INSTANCE;
    }

    /**
     * A path like "a/b" names the member b of the object at a.
     */
    public DatabaseReference getReference(String path) {
        // Any string is accepted here, while Firebase throws DatabaseException for a path
        // containing '.', '#', '$', '[' or ']'.
        return new DatabaseReference(path);
    }

    /**
     * Reads the whole document; an empty document is JSON null.
     */
    static JsonElement readDocument() throws IOException {
        String file = System.getProperty(DOCUMENT_PROPERTY);
        InputStream in = file != null
                ? new FileInputStream(file)
                : FirebaseDatabase.class.getResourceAsStream(DEFAULT_DOCUMENT);
        if (in == null) {
            throw new IOException("No database document: class-path resource " + DEFAULT_DOCUMENT + " is missing");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement document = new Gson().fromJson(reader, JsonElement.class);
            return document != null ? document : JsonNull.INSTANCE;
        } catch (RuntimeException e) {
            throw new IOException("Unreadable database document: " + e.getMessage(), e);
        }
    }
}
