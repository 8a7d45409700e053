/*
 * Makes a random UUID for the install on first use and stores it under the key "uuid" in the
 * private preferences file "uuid".
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id per install, made on first use and kept in SharedPreferences. The context is read
 * only then, so the provider may be made before the activity is attached.
 */
public class UuidProvider {
    private Context context;

    public UuidProvider(Context context) {
        this.context = context;
    }

    public String getUuid() {
        SharedPreferences sp = context.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        // Only the first call on an install finds no value. Every later call returns the stored
        // id, so it stays the same across restarts until app data is cleared.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
