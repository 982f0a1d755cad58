// Stand-in for Firestore's listener registration.
package com.google.firebase.firestore;

public interface ListenerRegistration
{
    void remove();
}
