// Stand-in for Firebase Installations, a cloud service that cannot be reached here: the id is made
// once on this device and kept for the app.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private String id;

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getId() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return Tasks.forResult(id);
    }
}
