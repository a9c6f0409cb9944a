/*
 * Runs fingerprint authentication through the platform FingerprintManager and uses an
 * AndroidKeyStore AES key that is invalidated when a new fingerprint is enrolled, so a change to
 * the enrolled set is reported instead of a prompt being shown. Callers check readiness with
 * checkSupport, fill in context, texts and callback on the Builder from build(), then call
 * startListener on the created instance. startListener gets a cipher bound to that key, shows a
 * dialog that cannot be dismissed by back or outside taps, starts authentication and routes
 * results to the SimpleFingerCallback. updateFingerData replaces the key so the current enrollment
 * becomes the new baseline.
 */
package rollup.wifiblelockapp.utils.fingerprintutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import rollup.wifiblelockapp.utils.MyLog;

/**
 * 指纹验证（FingerprintManager）。用一把“录入新指纹即失效”的 KeyStore 密钥发现指纹变化。
 */
@SuppressWarnings("deprecation")
public class FingerManager {
    private static final String TAG = "FingerManager";
    private static final String KEY_NAME = "finger_login_key";
    private static final String KEY_STORE = "AndroidKeyStore";

    public enum SupportResult {
        DEVICE_UNSUPPORTED, SUPPORT_WITHOUT_KEYGUARD, SUPPORT_WITHOUT_DATA, SUPPORT
    }

    private final Builder builder;
    /**
     * Replaced on each startListener call, so cancel() acts on whichever signal was created last,
     * not on the one that belongs to the dialog whose button was tapped.
     */
    private CancellationSignal cancellationSignal = null;

    private FingerManager(Builder builder) {
        this.builder = builder;
    }

    /**
     * The checks run in a fixed order and the first failing one wins: a device with no secure lock
     * screen reports SUPPORT_WITHOUT_KEYGUARD even when no fingerprints are enrolled.
     */
    public static SupportResult checkSupport(Context context) {
        FingerprintManager fm = getFingerprintManager(context);
        if (fm == null || !fm.isHardwareDetected()) {
            return SupportResult.DEVICE_UNSUPPORTED;
        }
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null || !km.isKeyguardSecure()) {
            return SupportResult.SUPPORT_WITHOUT_KEYGUARD;
        }
        if (!fm.hasEnrolledFingerprints()) {
            return SupportResult.SUPPORT_WITHOUT_DATA;
        }
        return SupportResult.SUPPORT;
    }

    public static Builder build() {
        return new Builder();
    }

    /** 按当前录入的指纹重新生成密钥，之后不再报告此前的变化 */
    public static void updateFingerData(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            // AndroidKeyStore must be loaded before entries can be read or deleted, and it takes
            // no stream or password.
            keyStore.load(null);
            // Deleting first lets createKey generate a fresh key under the same alias, bound to
            // the fingerprints enrolled now, so later getCipher calls stop reporting earlier
            // changes. A failure is only logged and leaves the key store as it was.
            keyStore.deleteEntry(KEY_NAME);
            createKey();
        } catch (Exception e) {
            MyLog.w(TAG, "updateFingerData: " + e);
        }
    }

    /**
     * A failed lookup yields null rather than an exception; checkSupport reports that as
     * DEVICE_UNSUPPORTED and startListener simply returns.
     */
    private static FingerprintManager getFingerprintManager(Context context) {
        try {
            return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKey createKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // Requiring user authentication and invalidation on biometric enrollment is what makes
        // this key detect changes: after a new fingerprint is enrolled, initializing a cipher with
        // it throws KeyPermanentlyInvalidatedException.
        generator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build());
        return generator.generateKey();
    }

    /**
     * 取得绑定指纹的 Cipher。指纹有变化时抛出 KeyPermanentlyInvalidatedException；
     * 设备没有 KeyStore 时返回 null（此时只做指纹验证，不检测变化）。
     */
    private static Cipher getCipher() throws KeyPermanentlyInvalidatedException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            // A missing key, as on first use or after a failed updateFingerData, is created on
            // demand, so that call cannot report a change.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            if (key == null) {
                key = createKey();
            }
            // The transformation has to match the block mode and padding set in createKey, or init
            // throws and the method falls through to the null result.
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            // Rethrown on its own because it is an Exception too and would otherwise be swallowed
            // by the catch below and turned into a null cipher.
            throw e;
        } catch (Exception e) {
            MyLog.w(TAG, "keystore unavailable: " + e);
            return null;
        }
    }

    /** 显示指纹验证框并开始监听 */
    public void startListener(Activity activity) {
        final SimpleFingerCallback callback = builder.callback;
        // The Application context is preferred for the service lookup when it was set; the dialog
        // always uses the activity.
        FingerprintManager fm = getFingerprintManager(builder.application != null ? builder.application : activity);
        if (fm == null) {
            return;
        }
        Cipher cipher;
        try {
            // When the key was invalidated, no dialog is shown and authentication is not started;
            // the caller must run updateFingerData and then startListener again.
            cipher = getCipher();
        } catch (KeyPermanentlyInvalidatedException e) {
            MyLog.w(TAG, "fingerprints changed");
            if (callback != null) {
                callback.onChange();
            }
            return;
        }
        // Created before the dialog so that the negative button's cancel() always finds a signal.
        cancellationSignal = new CancellationSignal();
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(builder.title)
                .setMessage(builder.des)
                .setCancelable(false)
                .setNegativeButton(builder.negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cancel();
                    }
                })
                .create();
        dialog.show();
        // With a null cipher the finger is still checked, but no key ties the result to the
        // current enrollment. Flags are 0, and the null handler leaves callback delivery to the
        // manager's default.
        fm.authenticate(cipher == null ? null : new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onSucceed();
                        }
                    }

                    // An unrecognized finger leaves the dialog open and listening, so onFailed can
                    // fire several times in one session.
                    @Override
                    public void onAuthenticationFailed() {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }

                    // Help text replaces the dialog message without ending authentication.
                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        dialog.setMessage(helpString);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        MyLog.w(TAG, "onAuthenticationError " + errorCode + " " + errString);
                        // Cancellation, which follows cancel() from the negative button, only
                        // closes the dialog; any other error is shown as the message, and the
                        // callback hears about neither.
                        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                            dialog.dismiss();
                        } else {
                            dialog.setMessage(errString);
                        }
                    }
                }, null);
    }

    private void cancel() {
        // Skips a signal that is missing or already canceled, so tapping twice is harmless.
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
    }

    /**
     * startListener reads these fields directly; strings left unset stay null, and with no
     * callback the results are dropped.
     */
    public static class Builder {
        private Application application;
        private String title;
        private String des;
        private String negativeText;
        private SimpleFingerCallback callback;

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDes(String des) {
            this.des = des;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setFingerCallback(SimpleFingerCallback callback) {
            this.callback = callback;
            return this;
        }

        public FingerManager create() {
            return new FingerManager(this);
        }
    }
}
