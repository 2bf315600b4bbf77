/*
 * Builds a "wired_transport" JSON snapshot of the wired CarPlay link by reading public fields
 * reflectively from the service's controller, its nested objects and static fields of named
 * classes. field and global return null on any lookup failure, and copy records only numbers,
 * booleans and atomic values, so an absent object or field appears as JSON null instead of
 * stopping the sample. Wireless results get only a not-applicable marker. Fields are read one at a
 * time without locking, hence the non-atomic status; an exception or linkage error replaces that
 * status with its class name and keeps the fields already written.
 */
package com.renbedor.v11;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransportEvidence {

    private TransportEvidence() {
    }

    /**
     * getField finds public fields only, inherited ones included; any failure, including a null
     * field value, gives null.
     */
    private static Object field(Object target, String name) {
        if (target == null) return null;
        try {
            return target.getClass().getField(name).get(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * LinkageError is caught apart because Class.forName can throw errors such as
     * ExceptionInInitializerError, which are not Exceptions.
     */
    private static Object global(String className, String name) {
        try {
            return Class.forName(className).getField(name).get(null);
        } catch (Exception ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        }
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            // A null becomes JSONObject.NULL so the key is still present in the output.
            target.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Atomics are unwrapped to their current value; anything that is not a number or boolean
     * becomes null, so object references are never serialized.
     */
    private static Object scalar(Object value) {
        if (value instanceof AtomicLong) return ((AtomicLong) value).get();
        if (value instanceof AtomicInteger) return ((AtomicInteger) value).get();
        if (value instanceof AtomicBoolean) return ((AtomicBoolean) value).get();
        if (value instanceof Number || value instanceof Boolean) return value;
        return null;
    }

    /**
     * Field names double as JSON keys.
     */
    private static void copy(JSONObject target, Object source, String... fields) {
        for (String field : fields) put(target, field, scalar(field(source, field)));
    }

    public static void append(JSONObject result, Object service) {
        JSONObject out = new JSONObject();
        if (result.optBoolean("wireless")) {
            put(out, "applicable", false);
            put(out, "sample_status", "not_applicable_wireless");
            put(result, "wired_transport", out);
            return;
        }
        put(out, "applicable", true);
        try {
            Object controller = field(service, "controller");
            if (controller == null) {
                // Falls back to the static controller when the service has none or is null.
                controller = global("com.evvelin.xcertplay.CarPlayBackgroundSession", "controller");
            }
            put(out, "controller_present", controller != null);
            copy(out, controller, "closed", "wiredRunGeneration", "wiredAcceptBaseline",
                    "airPlayPortInUse");
            put(out, "phase", DiagnosticPolicy.token(field(controller, "phase")));
            Object iap2 = field(controller, "wiredControl");
            put(out, "control_present", iap2 != null);
            JSONObject reconnect = new JSONObject();
            copy(reconnect, iap2, "looping", "carPlayAnnounced", "resendAsked");
            put(out, "iap2", reconnect);
            Object data = field(controller, "wiredAttachedService");
            put(out, "service_present", data != null);
            copy(out, data, "active", "attachGeneration");
            put(out, "tun_present", field(data, "tun") != null);
            Object serverSocket = field(data, "serverSocket");
            put(out, "listener_present", serverSocket instanceof ServerSocket);
            // Listener details are read only when the field really holds a ServerSocket.
            if (serverSocket instanceof ServerSocket) {
                ServerSocket listener = (ServerSocket) serverSocket;
                put(out, "listener_bound", listener.isBound());
                put(out, "listener_closed", listener.isClosed());
                put(out, "listener_port", listener.getLocalPort());
            }
            Object bridge = field(data, "bridge");
            put(out, "bridge_present", bridge != null);
            JSONObject ncm = new JSONObject();
            copy(ncm, bridge, "running");
            copy(ncm, field(bridge, "counters"), "inbound", "outbound", "inboundTcpSyn",
                    "inboundTcpSynAck", "inboundTcpRst", "outboundTcpSyn", "outboundTcpSynAck",
                    "outboundTcpRst", "icmp6In", "icmp6Out", "deferredNoPeer");
            put(out, "ncm", ncm);

            String vpn = "com.evvelin.xcertplay.network.CarPlayVpnService";
            put(out, "accepted_connections", scalar(global(vpn, "acceptedConnections")));
            put(out, "last_accept_at_elapsed", scalar(global(vpn, "lastAcceptAtElapsed")));
            put(out, "last_accept_family", DiagnosticPolicy.token(global(vpn, "lastAcceptFamily")));
            // Without a controller the shared recovery is not read, and every recovery key is
            // written as null.
            Object recovery = controller == null ? null : global(
                    "com.evvelin.xcertplay.orchestration.WiredNoTcpRecovery", "shared");
            JSONObject recoveryOut = new JSONObject();
            copy(recoveryOut, recovery, "nextStep", "retries", "runEnded", "firstStallAt",
                    "startSentAt", "actedAt", "lastActivity");
            put(recoveryOut, "last_step", DiagnosticPolicy.token(field(recovery, "lastStep")));
            put(out, "recovery", recoveryOut);
            // Written last, so this status means every read above completed.
            put(out, "sample_status", "field_sample_non_atomic");
        } catch (Exception e) {
            put(out, "sample_status", e.getClass().getSimpleName());
        } catch (LinkageError e) {
            put(out, "sample_status", e.getClass().getSimpleName());
        }
        put(result, "wired_transport", out);
    }
}
