package keystore;

import android.content.Context;

import java.security.KeyStore;
import java.util.Collections;

/**
 * Removes this app's keys from the AndroidKeyStore: the one alias given, or every key when alias
 * is null.
 */
public class KeyStoreCleaner {

    public static void clear(Context context, String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (alias != null) {
                keyStore.deleteEntry(alias);
            } else {
                for (String name : Collections.list(keyStore.aliases())) {
                    keyStore.deleteEntry(name);
                }
            }
        } catch (Exception e) {
            // no AndroidKeyStore (or no key): nothing to remove
            e.printStackTrace();
        }
    }
}
