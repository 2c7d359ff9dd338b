/*
 * The host's part of a start, and no more: launches MainActivity under Robolectric with the real
 * bridge, as the app starts, with StorageProvider as the device's storage, then plays the
 * web app's side, posting each call through the bridge's "androidBridge" interface as its JS does,
 * and the system folder picker's, answering as the user would.
 * It also gives the WebView a package version, which Robolectric lacks.
 * mvn -q test -Dtest=Start -Dcalls=FILE -Dvault=DIR [-Dpick=cancel]: FILE holds one call a
 * line, {"pluginId": "SafVault", "methodName": "...", "options": {...}}.
 */
package net.ixtevex.tanote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private static int callbackId;

    /** Launches MainActivity with the parent folder of the vault as the device's primary storage. */
    static MainActivity launch(File vault) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        StorageProvider.primary = vault.getAbsoluteFile().getParentFile();
        ProviderInfo storage = new ProviderInfo();
        storage.authority = DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY;
        storage.exported = true;
        storage.grantUriPermissions = true;
        storage.readPermission = storage.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageProvider.class).create(storage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The tree URI that the folder picker returns for the vault. */
    static Uri tree(File vault) {
        return DocumentsContract.buildTreeDocumentUri(
            DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY, "primary:" + vault.getName());
    }

    /** The picker's result for the vault, with the grant that Android hands over with it. */
    static Intent picked(File vault) {
        return new Intent().setData(tree(vault)).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /** Whether the system splash is still held: it cancels the next draw. */
    static boolean splashHeld(Activity activity) {
        return activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
    }

    /** Posts one call as the web app's JS does; returns the bridge's answer, or null before it has one. */
    static String call(MainActivity activity, String call) throws Exception {
        JSObject message = new JSObject(call).put("callbackId", String.valueOf(++callbackId));
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return answer(activity);
    }

    /** Answers the folder picker that the last call launched; returns that call's answer. */
    static String pick(MainActivity activity, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, data);
        return answer(activity);
    }

    private static String answer(MainActivity activity) {
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        if (js == null || !js.startsWith(prefix) || !js.contains("\"callbackId\":\"" + callbackId + "\"")) return null;
        return js.substring(prefix.length(), js.length() - 1);
    }

    @Test
    public void start() throws Exception {
        File vault = new File(System.getProperty("vault"));
        MainActivity activity = launch(vault);
        System.out.println("splash held: " + splashHeld(activity));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            String answer = call(activity, line);
            if (answer == null && shadowOf(activity).peekNextStartedActivity() != null) {
                answer = "cancel".equals(System.getProperty("pick"))
                    ? pick(activity, Activity.RESULT_CANCELED, null)
                    : pick(activity, Activity.RESULT_OK, picked(vault));
            }
            System.out.println(new JSObject(line).getString("methodName") + " " + answer);
        }
        System.out.println("splash held: " + splashHeld(activity));
    }
}
