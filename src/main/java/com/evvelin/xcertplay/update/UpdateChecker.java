package com.evvelin.xcertplay.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

/**
 * Checks the update server for a newer release.
 */
public final class UpdateChecker {

    /** Result of one update check. */
    public abstract static sealed class Outcome permits Outcome.Available, Outcome.Failed, Outcome.UpToDate {
        /** An update described by the manifest is available for download from apkUrl. */
        public static final class Available extends Outcome {
            public final UpdateManifest manifest;
            public final String apkUrl;

            public Available(UpdateManifest manifest, String apkUrl) {
                Objects.requireNonNull(apkUrl, "apkUrl");
                this.manifest = manifest;
                this.apkUrl = apkUrl;
            }
        }

        /** The check could not complete; reason says why. */
        public static final class Failed extends Outcome {
            public final String reason;

            public Failed(String reason) {
                Objects.requireNonNull(reason, "reason");
                this.reason = reason;
            }
        }

        /**
         * Nothing newer is published than what is installed.
         */
        public static final class UpToDate extends Outcome {
            public UpToDate(UpdateManifest manifest) {}
        }
    }

    /** The manifest is a few hundred bytes; anything above this is not a manifest. */
    private static final int MAX_MANIFEST_BYTES = 256 * 1024;

    /**
     * True for an http or https URL with a host and no query or fragment, which a file name can be
     * appended to: "http://127.0.0.1:8080/updates" passes, "ftp://x/", "example.com" and "" do not.
     */
    public static boolean looksLikeBaseUrl(String s) {
        if (s == null || s.isEmpty() || !s.trim().equals(s)) return false;
        try {
            URI uri = new URI(s);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https"))
                    && uri.getHost() != null && !uri.getHost().isEmpty()
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches url with a GET and returns its body as UTF-8 text. Any answer other than HTTP 200, or
     * a body larger than a manifest can be, throws IOException with the reason.
     */
    public static String fetchText(String url) throws IOException {
        // The same timeouts as the APK download.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    body.write(buffer, 0, read);
                    if (body.size() > MAX_MANIFEST_BYTES) throw new IOException("manifest is larger than " + MAX_MANIFEST_BYTES + " bytes");
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
