/*
 * Checks that the app is signed by exactly one certificate whose SHA-256 digest equals a fixed hex
 * constant, and ends the process when it isn't. verifyOrExit calls checkSignature, which reads the
 * signers through PackageManager using the API that fits the SDK level and passes the single
 * certificate's bytes to matchesSignatureHash.
 */
package cn.callebex.n2ping.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

abstract class SignatureVerifier {
    private static final String EXPECTED_SHA256 = "77ef1701dea91e85e1dd1de3e36ee4da684474174d78f3cbf293e8e89a89318f";

    static void verifyOrExit(Context context) {
        if (checkSignature(context)) {
            return;
        }
        // Killing the process normally ends execution here; System.exit and the throw run only if
        // it returns, so the method never returns normally after a failed check.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
        throw new SecurityException("Application signature verification failed");
    }

    static boolean checkSignature(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures = null;
            // From API 28 the signers come from signingInfo; older levels use the deprecated
            // signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo != null) {
                    signatures = info.signingInfo.getApkContentsSigners();
                }
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = pm.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            // No signer, more than one signer or a null entry all count as failure, as does any
            // lookup exception caught below.
            if (signatures == null || signatures.length != 1 || signatures[0] == null) {
                return false;
            }
            return matchesSignatureHash(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean matchesSignatureHash(byte[] certBytes) {
        if (certBytes == null || certBytes.length == 0) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] actual = digest.digest(certBytes);
            // The 64-character hex constant is parsed two characters per byte into 32 bytes, e.g.
            // i = 3 reads characters 6 and 7.
            byte[] expected = new byte[32];
            for (int i = 0; i < 32; i++) {
                int hi = i * 2;
                expected[i] = (byte) Integer.parseInt(
                        EXPECTED_SHA256.substring(hi, hi + 2), 16);
            }
            return MessageDigest.isEqual(expected, actual);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
