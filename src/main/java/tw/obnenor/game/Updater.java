/*
 * Serves game files from an app-private update directory and falls back to assets bundled under
 * "play/". It also refreshes that directory from a server. update fetches a manifest and checks
 * its ECDSA signature from a response header against the embedded key. It then compares each
 * file's hash with the local manifest (the applied one, or else the bundled one), downloads only
 * the entries that differ, and saves the merged manifest. The constructor wipes all applied files
 * when the app version code changes, so the bundled manifest becomes the baseline again. update
 * does blocking network I/O, while open can be called at any time.
 */
package tw.obnenor.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 檔案更新器（熱更）：下載 manifest → 驗簽章（內建公鑰）→ 逐檔比對雜湊 →
 * 只拉有變的檔案。遊戲檔載入時優先讀這裡，沒有就用 APK 內建的 assets。
 *
 * - 只有簽章與內建公鑰相符的 manifest 才會被套用；驗證失敗＝忽略整批更新。
 * - APK 版本變更時本機更新檔一律作廢（deleteTree）。
 */
public final class Updater {

    /**
     * Base64 X.509 encoding of the EC public key that verify uses for manifest signatures.
     */
    private static final String PUB = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEMtNJ0P5SaOSSl09MdIi0ocRZnZplrUXMJGcJn0naKCj8ow/s+xaMolZM6H0yL/an/II5Ia9Daw5SL/ybrVjbxQ==";

    private static final String TAG = "ObnenorUpdater";
    /**
     * The system property "updates.base" can override the server root used for both the manifest
     * and file downloads.
     */
    private static final String BASE = System.getProperty("updates.base", "https://game-updates.example");
    /**
     * Accepts a relative path made of letter, digit, underscore and hyphen segments that ends in
     * an extension: "img/a.png" matches, while "a" and "/img/a.png" do not.
     */
    private static final Pattern SAFE_PATH = Pattern.compile("^[A-Za-z0-9_\\-]+(/[A-Za-z0-9_\\-.]+)*\\.[A-Za-z0-9]+$");

    private final Context ctx;
    private final File root;          //更新檔目錄
    private final File manifestFile;  //已套用的 manifest
    private final File versionFile;   //更新檔所屬 APK 版本

    public Updater(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        root = new File(this.ctx.getFilesDir(), "play");
        manifestFile = new File(this.ctx.getFilesDir(), "play_manifest.json");
        versionFile = new File(this.ctx.getFilesDir(), "play_version");
        String av = String.valueOf(BuildConfig.VERSION_CODE);
        // On first run readText returns null, which never equals the version string, so the
        // wipe-and-record branch also runs for fresh installs.
        if (!av.equals(readText(versionFile))) { //APK 升版 → 舊基準全作廢
            deleteTree(root);
            manifestFile.delete();
            writeText(versionFile, av);
        }
    }

    /** 開一個遊戲檔：優先用更新檔，沒有就用 APK 內建的。 */
    public InputStream open(String path) {
        // A rejected path returns null, the same as a missing asset, so callers must handle null.
        if (!SAFE_PATH.matcher(path).matches()) return null;
        File f = new File(root, path);
        try {
            // A downloaded file under root always wins over the bundled asset at the same relative
            // path.
            return f.isFile() ? new FileInputStream(f) : ctx.getAssets().open("play/" + path, AssetManager.ACCESS_STREAMING);
        } catch (IOException e) { return null; }
    }

    /**
     * error is null even when some downloads failed, so callers must also check failed.
     */
    public static final class Result {
        public final int changed, failed;
        public final String error; //null=成功；offline/signature/http/manifest
        Result(int changed, int failed, String error) { this.changed = changed; this.failed = failed; this.error = error; }
    }

    public interface Progress { void onProgress(int done, int total); }

    /** 同步呼叫（背景執行緒用）。 */
    public Result update(Progress prog) {
        byte[] mb; String sig;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/app/manifest").openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "ObnenorApp/" + BuildConfig.VERSION_NAME);
            // Non-200 responses give errors such as "http 404" and skip any comparison or
            // download.
            if (c.getResponseCode() != 200) { String e = "http " + c.getResponseCode(); c.disconnect(); return new Result(0, 0, e); }
            sig = c.getHeaderField("X-Manifest-Sig");
            try (InputStream is = c.getInputStream()) { mb = readAll(is); }
        } catch (IOException e) { return new Result(0, 0, "offline"); }

        // The signature is checked over the raw body bytes before parsing, so nothing from an
        // unverified manifest is used.
        if (sig == null || !verify(mb, sig)) {
            Log.w(TAG, "manifest signature missing or wrong: update skipped");
            return new Result(0, 0, "signature");
        }
        final Map<String, String> remote, local;
        try {
            // Only the "files" object is read, as a map from relative path to hash value.
            remote = toMap(new JSONObject(new String(mb, StandardCharsets.UTF_8)).getJSONObject("files"));
            local = localManifest();
        } catch (Exception e) { return new Result(0, 0, "manifest"); }

        int changed = 0, failed = 0;
        final List<String> todo = new ArrayList<>();
        // A path is queued when it passes SAFE_PATH and its hash differs from, or is absent from,
        // the local map; local entries missing from remote are kept and never deleted.
        for (Map.Entry<String, String> e : remote.entrySet())
            if (SAFE_PATH.matcher(e.getKey()).matches() && !e.getValue().equals(local.get(e.getKey())))
                todo.add(e.getKey());
        // The progress callback fires once with (0, total) even when nothing needs downloading.
        if (prog != null) prog.onProgress(0, todo.size());
        for (String path : todo) {
            // local takes the new hash only after a successful download, so failed files differ
            // again and are retried on the next update.
            if (download(path, remote.get(path))) { local.put(path, remote.get(path)); changed++; }
            else failed++;
            if (prog != null) prog.onProgress(changed + failed, todo.size());
        }
        // The merged map is saved even after partial failure, and write errors are ignored.
        writeText(manifestFile, new JSONObject(local).toString());
        return new Result(changed, failed, null);
    }

    /** 下載單檔到暫存，SHA-1 前 16 碼相符才搬到 root 下。 */
    private boolean download(String path, String wantSha) {
        // Downloads reuse one fixed temp file, one at a time within the update loop.
        File tmp = new File(ctx.getCacheDir(), "dl.tmp");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/play/" + path).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "ObnenorApp/" + BuildConfig.VERSION_NAME);
            if (c.getResponseCode() != 200) { c.disconnect(); return false; }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384]; int n;
                // Hashing while streaming avoids a second read of the temp file.
                while ((n = is.read(buf)) > 0) { fos.write(buf, 0, n); md.update(buf, 0, n); }
            }
            // The manifest value must equal the first 16 lowercase hex characters (8 bytes) of the
            // SHA-1, so an uppercase value never matches.
            if (!hex(md.digest()).substring(0, 16).equals(wantSha)) { tmp.delete(); return false; }
            File dst = new File(root, path);
            dst.getParentFile().mkdirs();
            // The old file is removed first so that renameTo can replace it; the rename result
            // decides success.
            if (dst.exists()) dst.delete();
            return tmp.renameTo(dst);
        } catch (Exception e) { tmp.delete(); return false; }
    }

    private Map<String, String> localManifest() throws Exception {
        String s = readText(manifestFile);
        // With no applied manifest, the bundled asset is read instead; a parse or read error
        // surfaces in update as "manifest".
        if (s == null) try (InputStream is = ctx.getAssets().open("play_manifest.json")) {
            s = new String(readAll(is), StandardCharsets.UTF_8); //無已套用的 manifest 時，內建 manifest 即本機狀態
        }
        // Top-level keys are read as path-to-hash pairs, the same flat shape that update writes.
        return toMap(new JSONObject(s));
    }

    /**
     * Any decoding or crypto exception returns false, which update treats the same as a wrong
     * signature.
     */
    private static boolean verify(byte[] body, String sigB64) {
        try {
            PublicKey pk = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUB, Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pk); s.update(body);
            return s.verify(Base64.decode(sigB64, Base64.DEFAULT));
        } catch (Exception e) { return false; }
    }

    private static Map<String, String> toMap(JSONObject o) throws Exception {
        var m = new HashMap<String, String>();
        for (var it = o.keys(); it.hasNext();) { String k = it.next(); m.put(k, o.getString(k)); }
        return m;
    }
    /**
     * Reads until read returns 0 or -1.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[16384]; int n;
        while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
        return b.toByteArray();
    }
    /**
     * Two lowercase hex characters per byte, so a 20-byte SHA-1 gives 40 characters.
     */
    private static String hex(byte[] d) { var sb = new StringBuilder(); for (byte b : d) sb.append(String.format("%02x", b)); return sb.toString(); }
    /**
     * Returns null for a missing or unreadable file, which the constructor and localManifest rely
     * on.
     */
    private static String readText(File f) { try (InputStream is = new FileInputStream(f)) { return new String(readAll(is), StandardCharsets.UTF_8); } catch (IOException e) { return null; } }
    private static void writeText(File f, String s) { try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(s.getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { /* 忽略寫入失敗 */ } }
    /**
     * Deletes children before their directory; a missing path is harmless because listFiles
     * returns null.
     */
    private static void deleteTree(File f) { File[] ls = f.listFiles(); if (ls != null) for (File x : ls) deleteTree(x); f.delete(); }
}
