/*
 * Turns a ScanSnapshot into a short text payload for protocol versions 1 and 2. encode validates
 * the version and API field and copies OK fields into an ordered wire map. It then loops: it
 * serializes the map as a keyed JSON object for version 1 or as a positional array from compact
 * for version 2. Each pass deflates, Base64-encodes and appends a CRC, and if a size limit is
 * exceeded it removes the next DROP entry and retries. Failures come back as error codes in an
 * EncodeResult.
 */
package com.mibetor.sdk;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProtocolEncoder {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Order in which OK fields are copied into the wire map, and so into the version 1 JSON
     * object.
     */
    private static final String[] FIELDS = { "api", "os", "mf", "md", "dev", "abi", "abis", "hw", "board", "build", "ram", "freeRam", "st", "sf", "sw", "sh", "dpi", "orientation", "wifi", "wfd", "bt", "ble", "gps", "usb", "pk", "sv" };
    /**
     * Fields removed, first to last, when a payload is too large; api is absent, so it is never
     * dropped.
     */
    private static final String[] DROP = { "build", "freeRam", "sf", "st", "board", "hw", "dev", "orientation", "abis", "sv", "pk", "dpi", "sh", "sw", "ram", "gps", "usb", "ble", "bt", "wfd", "wifi", "mf", "md", "abi", "os" };

    static EncodeResult encode(ScanSnapshot snapshot) {
        return encode(snapshot, 1);
    }

    static EncodeResult encode(ScanSnapshot snapshot, int protocolVersion) {
        if (protocolVersion != 1 && protocolVersion != 2) {
            return fail("UNSUPPORTED_VERSION", "supported versions: 1, 2");
        }
        if (snapshot == null) return fail("INVALID_ARGUMENT", "snapshot is required");
        Field<?> api = snapshot.get("api");
        // A snapshot without a positive numeric API level is rejected outright.
        if (api.status != Field.Status.OK || !(api.value instanceof Number) || ((Number)api.value).intValue() <= 0) {
            return fail("INVALID_API", "valid API level required");
        }
        try {
            LinkedHashMap<String, Object> wire = new LinkedHashMap<>();
            wire.put("v", Integer.valueOf(1));
            for (String key : FIELDS) {
                Field<?> f = snapshot.get(key);
                // UNAVAILABLE, ERROR and NOT_COLLECTED keys are left out of the wire entirely.
                if (f.status != Field.Status.OK) continue;
                Object value = f.value;
                if ("pk".equals(key)) {
                    JSONArray pk = new JSONArray();
                    for (Object item : (List<?>) value) {
                        PackageResult pkg = (PackageResult) item;
                        JSONObject row = new JSONObject();
                        row.put("package", pkg.packageName);
                        row.put("status", pkg.status);
                        if (pkg.version != null && !pkg.version.isEmpty()) {
                            row.put("version", pkg.version);
                        }
                        pk.put(row);
                    }
                    if (pk.length() > 0) wire.put(key, pk);
                }
                else if (value instanceof List) {
                    wire.put(key, new JSONArray((List<?>) value));
                }
                else if ("ram".equals(key) || "freeRam".equals(key) || "st".equals(key) || "sf".equals(key)) {
                    // Byte counts are sent as whole MiB, truncated: 3221225472 bytes gives 3072,
                    // and anything under 1048576 bytes gives 0, so the key is left out.
                    long mb = ((Number) value).longValue() / 1048576L;
                    if (mb > 0) wire.put(key, Long.valueOf(mb));
                }
                else {
                    wire.put(key, value);
                }
            }
            List<String> omitted = new ArrayList<>();
            String result = null;
            int dropIndex = 0;
            // Each pass serializes the current wire map; if it fails either size check, one more
            // field or package row is dropped and the loop retries.
            while (true) {
                JSONObject v1 = new JSONObject();
                for (Map.Entry<String, Object> e : wire.entrySet()) v1.put(e.getKey(), e.getValue());
                if (!omitted.isEmpty()) v1.put("omitted", new JSONArray(omitted));
                // The 4096-byte limit applies to the uncompressed UTF-8 JSON, before deflation.
                byte[] json = (protocolVersion == 1 ? v1.toString() : compact(wire, omitted).toString()).getBytes(UTF8);
                if (json.length <= 4096) {
                    // The CRC is taken over the uncompressed JSON bytes, not the deflated output.
                    CRC32 crc = new CRC32(); crc.update(json);
                    Deflater d = new Deflater(); d.setInput(json); d.finish();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    while (!d.finished()) {
                        int count = d.deflate(buffer);
                        // A deflate call that returns no bytes before finishing would otherwise
                        // make this loop spin forever.
                        if (count <= 0) throw new IllegalStateException("deflate stalled");
                        out.write(buffer, 0, count);
                    }
                    d.end();
                    // Format is MIBETOR:<version>:<unpadded URL-safe Base64 of the deflated
                    // JSON>:<CRC as 8 lowercase hex digits>, e.g. 0x1a2b becomes 00001a2b.
                    String candidate = "MIBETOR:" + protocolVersion + ":" + Base64.encodeToString(out.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) + ":" + String.format(Locale.US, "%08x", crc.getValue());
                    if (candidate.length() <= 900) { result = candidate; break; }
                }
                boolean dropped = false;
                while (dropIndex < DROP.length && !dropped) {
                    String key = DROP[dropIndex];
                    if (!wire.containsKey(key)) { dropIndex++; continue; }
                    if ("pk".equals(key)) {
                        JSONArray pk = (JSONArray) wire.get(key);
                        JSONArray reduced = new JSONArray();
                        // pk loses one row per pass from the end; three rows take three passes,
                        // and then the key is removed and dropIndex advances.
                        for (int i = 0; i < pk.length() - 1; i++) reduced.put(pk.get(i));
                        if (reduced.length() == 0) { wire.remove(key); dropIndex++; }
                        else wire.put(key, reduced);
                    } else {
                        wire.remove(key); dropIndex++;
                    }
                    // omitted lists each key once, even though pk may be trimmed over several
                    // passes.
                    if (!omitted.contains(key)) omitted.add(key);
                    dropped = true;
                }
                // Once DROP is exhausted the wire holds only v and api; if even that does not fit,
                // encoding fails with no included keys.
                if (!dropped) return new EncodeResult(null, "CAPACITY_EXCEEDED", "Required fields exceed protocol limits", Collections.<String>emptyList(), omitted);
            }
            return new EncodeResult(result, null, null, new ArrayList<>(wire.keySet()), omitted);
        } catch (Exception e) {
            // Wrong value types, JSON errors and similar exceptions become ENCODING_ERROR with the
            // exception's simple class name.
            return fail("ENCODING_ERROR", e.getClass().getSimpleName());
        }
    }

    /**
     * Version 2 body: a positional array in fixed key order, with JSON null for absent keys so
     * positions keep their meaning; any omitted list is appended last.
     */
    private static JSONArray compact(Map<String, Object> wire, List<String> omitted) throws JSONException {
        String[] order = { "api", "os", "mf", "md", "dev", "abi", "abis", "hw", "board", "build", "ram", "freeRam", "st", "sf", "sw", "sh", "dpi", "orientation", "wifi", "wfd", "bt", "ble", "gps", "usb", "pk", "sv" };
        JSONArray array = new JSONArray();
        for (String key : order) {
            Object value = wire.get(key);
            if ("pk".equals(key) && value instanceof JSONArray) {
                JSONArray pkg = (JSONArray) value, compact = new JSONArray();
                for (int i = 0; i < pkg.length(); i++) {
                    JSONObject row = pkg.getJSONObject(i);
                    JSONArray item = new JSONArray();
                    item.put(row.getString("package"));
                    String state = row.getString("status");
                    // installed is 1, not_installed is 0, and anything else, such as unknown, is
                    // 2; a present version becomes a third element.
                    item.put("installed".equals(state) ? Integer.valueOf(1) : "not_installed".equals(state) ? Integer.valueOf(0) : Integer.valueOf(2));
                    if (row.has("version")) item.put(row.getString("version"));
                    compact.put(item);
                }
                value = compact;
            }
            array.put(value == null ? JSONObject.NULL : value);
        }
        if (!omitted.isEmpty()) array.put(new JSONArray(omitted));
        return array;
    }

    /**
     * Failures carry no payload and empty included and omitted lists.
     */
    private static EncodeResult fail(String code, String message) {
        return new EncodeResult(null, code, message, Collections.<String>emptyList(), Collections.<String>emptyList());
    }
}
