// Stand-in for Firebase Firestore, which no registry serves: its database is a folder of JSON files,
// one a collection, each an array of documents; the setting firestore.dir names the folder.
package com.google.firebase.firestore;

import java.io.File;

public class FirebaseFirestore
{
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final File folder = new File(System.getProperty("firestore.dir", "stubs/firestore"));

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(new File(folder, collectionPath + ".json"));
    }
}
