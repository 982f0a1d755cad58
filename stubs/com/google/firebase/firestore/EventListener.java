// Stand-in for Firestore's snapshot listener.
package com.google.firebase.firestore;

public interface EventListener<T>
{
    void onEvent(T value, FirebaseFirestoreException error);
}
