package migration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * The key shared with the other app of the key migration: this app's signing certificate (both
 * apps are signed with the same one), as MigrationCipher takes it.
 */
public class MigrationKeyStore {
    private static MigrationKeyStore instance;

    public byte[] key;

    private MigrationKeyStore(byte[] key) {
        this.key = key;
    }

    public static synchronized MigrationKeyStore getInstance(Context context) {
        if (instance == null) {
            instance = new MigrationKeyStore(signingCertificate(context));
        }
        return instance;
    }

    private static byte[] signingCertificate(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return signatures[0].toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
