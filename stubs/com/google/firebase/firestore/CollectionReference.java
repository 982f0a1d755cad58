// Stand-in for Firestore's collection: it reads the collection's JSON file and calls the listener
// on the main thread, with the file's documents or the error, unless it is removed first.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

public class CollectionReference
{
    private final File file;

    CollectionReference(File file) {
        this.file = file;
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        QuerySnapshot value = null;
        FirebaseFirestoreException error = null;
        try (Reader reader = new FileReader(file)) {
            value = new QuerySnapshot(JsonParser.parseReader(reader).getAsJsonArray());
        } catch (Exception e) {
            error = new FirebaseFirestoreException(file + ": " + e);
        }
        QuerySnapshot snapshot = value;
        FirebaseFirestoreException exception = error;
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable event = () -> listener.onEvent(snapshot, exception);
        handler.post(event);
        return () -> handler.removeCallbacks(event);
    }
}
