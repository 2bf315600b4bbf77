package com.evvelin.xcertplay.usbbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * An HCI event decoded from the controller's event endpoint; one nested type per event code the
 * host handles, and Other for the rest.
 */
public abstract sealed class HciEvent {

    /**
     * Holds the result of an authentication for one handle; two instances are equal exactly when both
     * status and handle match.
     */
    public static final class AuthenticationComplete extends HciEvent {
        public final int status;
        public final int handle;

        public AuthenticationComplete(int status, int handle) {
            this.status = status;
            this.handle = handle;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof AuthenticationComplete)) return false;
            AuthenticationComplete o = (AuthenticationComplete) other;
            if (this.status != o.status) return false;
            if (this.handle != o.handle) return false;
            return true;
        }

        /**
         * Integer.hashCode returns the int itself, so status 0 and handle 1 hash to 0*31 + 1 = 1.
         */
        public final int hashCode() {
            int result = Integer.hashCode(this.status);
            result = result * 31 + Integer.hashCode(this.handle);
            return result;
        }

        public final String toString() {
            return "AuthenticationComplete(status=" + this.status + ", handle=" + this.handle + ")";
        }
    }

    public static final class CommandComplete extends HciEvent {
        public final int numCommandPackets;
        public final int opcode;
        public final byte[] returnParameters;

        /**
         * The parameter order differs from the field order: the array comes second and opcode comes
         * last.
         */
        public CommandComplete(int numCommandPackets, byte[] returnParameters, int opcode) {
            this.numCommandPackets = numCommandPackets;
            this.opcode = opcode;
            // The caller's array is stored as given, so changing it later changes equals, hashCode and
            // getStatus.
            this.returnParameters = returnParameters;
        }

        public final int getStatus() {
            // Reads the first return byte as unsigned, so (byte) 0xFF gives 255; an empty array gives
            // 0.
            return (this.returnParameters.length == 0 ? 1 : 0) != 0 ? 0 : this.returnParameters[0] & 255;
        }

        public final boolean equals(Object other) {
            if (other instanceof CommandComplete) {
                return ((CommandComplete) other).numCommandPackets == this.numCommandPackets &&
                        ((CommandComplete) other).opcode == this.opcode &&
                        Arrays.equals(((CommandComplete) other).returnParameters, this.returnParameters);
            }
            return false;
        }

        public final int hashCode() {
            // numCommandPackets is left out of the hash; this is allowed because equals still checks
            // it, and equal objects still hash alike.
            return this.opcode * 31 + Arrays.hashCode(this.returnParameters);
        }

        public final String toString() {
            return "CommandComplete(numCommandPackets=" + this.numCommandPackets + ", opcode=" + this.opcode
                    + ", returnParameters=" + Arrays.toString(this.returnParameters) + ")";
        }
    }

    public static final class CommandStatus extends HciEvent {
        public final int status;
        public final int numCommandPackets;
        public final int opcode;

        /**
         * Arguments follow the field order, unlike the CommandComplete constructor.
         */
        public CommandStatus(int status, int numCommandPackets, int opcode) {
            this.status = status;
            this.numCommandPackets = numCommandPackets;
            this.opcode = opcode;
        }

        /**
         * Two instances are equal only when status, numCommandPackets and opcode all match.
         */
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof CommandStatus) {
                    CommandStatus o = (CommandStatus) other;
                    if (this.status != o.status) return false;
                    if (this.numCommandPackets != o.numCommandPackets) return false;
                    if (this.opcode != o.opcode) return false;
                    return true;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            // Example: status 1, numCommandPackets 2 and opcode 3 give (1*31 + 2)*31 + 3 = 1026.
            return this.opcode + ((this.status * 31 + this.numCommandPackets) * 31);
        }

        public final String toString() {
            return "CommandStatus(status=" + this.status + ", numCommandPackets=" + this.numCommandPackets
                    + ", opcode=" + this.opcode + ")";
        }
    }

    public static final class ConnectionComplete extends HciEvent {
        public final int status;
        public final int handle;
        public final BdAddr addr;
        public final int linkType;
        public final boolean encrypted;

        public ConnectionComplete(int status, int handle, BdAddr addr, int linkType, boolean encrypted) {
            this.status = status;
            this.handle = handle;
            this.addr = addr;
            this.linkType = linkType;
            this.encrypted = encrypted;
        }

        /**
         * addr is compared through its own equals, so this instance's addr must be non-null; every
         * other field is a plain value compare.
         */
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ConnectionComplete) {
                    ConnectionComplete o = (ConnectionComplete) other;
                    if (this.status != o.status) return false;
                    if (this.handle != o.handle) return false;
                    if (!this.addr.equals(o.addr)) return false;
                    if (this.linkType != o.linkType) return false;
                    if (this.encrypted != o.encrypted) return false;
                    return true;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            // Every field feeds the hash. Example: status 0 and handle 1 give (0*31 + 1)*31 = 31
            // before addr is added.
            int result = (this.status * 31 + this.handle) * 31;
            result = (result + this.addr.hashCode()) * 31 + this.linkType;
            // The boolean hashes as 1231 or 1237, the same values Boolean.hashCode uses.
            return result * 31 + (this.encrypted ? 1231 : 1237);
        }

        public final String toString() {
            return "ConnectionComplete(status=" + this.status + ", handle=" + this.handle + ", addr="
                    + this.addr + ", linkType=" + this.linkType + ", encrypted=" + this.encrypted + ")";
        }
    }

    public static final class ConnectionRequest extends HciEvent {
        public final BdAddr addr;
        public final int classOfDevice;
        public final int linkType;

        public ConnectionRequest(BdAddr addr, int classOfDevice, int linkType) {
            this.addr = addr;
            this.classOfDevice = classOfDevice;
            this.linkType = linkType;
        }

        /**
         * addr must be non-null here. classOfDevice and linkType are compared as plain ints.
         */
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ConnectionRequest) {
                    ConnectionRequest o = (ConnectionRequest) other;
                    if (!this.addr.equals(o.addr)) return false;
                    if (this.classOfDevice != o.classOfDevice) return false;
                    if (this.linkType != o.linkType) return false;
                    return true;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            // Example: an addr hash of 5, classOfDevice 2 and linkType 1 give (5*31 + 2)*31 + 1 =
            // 4868.
            return (this.addr.hashCode() * 31 + this.classOfDevice) * 31 + this.linkType;
        }

        public final String toString() {
            return new StringBuilder("ConnectionRequest(addr=").append(this.addr)
                    .append(", classOfDevice=").append(this.classOfDevice)
                    .append(", linkType=").append(this.linkType)
                    .append(")").toString();
        }
    }

    public static final class DisconnectionComplete extends HciEvent {
        public final int status;
        public final int handle;
        public final int reason;

        public DisconnectionComplete(int status, int handle, int reason) {
            this.status = status;
            this.handle = handle;
            this.reason = reason;
        }

        /**
         * Two instances are equal only when status, handle and reason all match.
         */
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof DisconnectionComplete) {
                    DisconnectionComplete o = (DisconnectionComplete) other;
                    if (this.status != o.status) return false;
                    if (this.handle != o.handle) return false;
                    if (this.reason != o.reason) return false;
                    return true;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            // Example: status 0, handle 2 and reason 3 give (0*31 + 2)*31 + 3 = 65.
            return (this.status * 31 + this.handle) * 31 + this.reason;
        }

        public final String toString() {
            return "DisconnectionComplete(status=" + this.status + ", handle=" + this.handle
                    + ", reason=" + this.reason + ")";
        }
    }

    public static final class EncryptionChange extends HciEvent {
        public final int status;
        public final int handle;
        public final boolean enabled;

        public EncryptionChange(int status, int handle, boolean enabled) {
            this.status = status;
            this.handle = handle;
            this.enabled = enabled;
        }

        /**
         * Two instances are equal only when status, handle and enabled all match.
         */
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof EncryptionChange) {
                    EncryptionChange o = (EncryptionChange) other;
                    if (this.status != o.status) return false;
                    if (this.handle != o.handle) return false;
                    if (this.enabled != o.enabled) return false;
                    return true;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            int result = (this.status * 31 + this.handle) * 31;
            // Example: status 0, handle 2 and enabled true give (0*31 + 2)*31 + 1231 = 1293.
            return result + (this.enabled ? 1231 : 1237);
        }

        public final String toString() {
            return "EncryptionChange(status=" + this.status + ", handle=" + this.handle + ", enabled="
                    + this.enabled + ")";
        }
    }

    public static final class HardwareError extends HciEvent {
        public final int code;

        public HardwareError(int code) {
            this.code = code;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof HardwareError)) return false;
            HardwareError o = (HardwareError) other;
            if (this.code != o.code) return false;
            return true;
        }

        public final int hashCode() {
            // Integer.hashCode returns the code itself, so code 3 hashes to 3. Equal codes make equal
            // events.
            return Integer.hashCode(this.code);
        }

        public final String toString() {
            return "HardwareError(code=" + this.code + ")";
        }
    }

    public static final class IoCapabilityRequest extends HciEvent {
        public final BdAddr addr;

        public IoCapabilityRequest(BdAddr addr) {
            this.addr = addr;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof IoCapabilityRequest)) return false;
            IoCapabilityRequest o = (IoCapabilityRequest) other;
            if (!Objects.equals(this.addr, o.addr)) return false;
            return true;
        }

        public final int hashCode() {
            // The hash uses only addr, the single field that equals checks. A null addr throws
            // NullPointerException here.
            return this.addr.hashCode();
        }

        public final String toString() {
            return "IoCapabilityRequest(addr=" + this.addr + ")";
        }
    }

    public static final class IoCapabilityResponse extends HciEvent {
        public final BdAddr addr;
        public final int ioCapability;
        public final boolean oobPresent;
        public final int authRequirements;

        public IoCapabilityResponse(BdAddr addr, int ioCapability, boolean oobPresent, int authRequirements) {
            this.addr = addr;
            this.ioCapability = ioCapability;
            this.oobPresent = oobPresent;
            this.authRequirements = authRequirements;
        }

        /**
         * addr must be non-null here. All four fields must match for two responses to be equal.
         */
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof IoCapabilityResponse) {
                    IoCapabilityResponse o = (IoCapabilityResponse) other;
                    if (!this.addr.equals(o.addr)) return false;
                    if (this.ioCapability != o.ioCapability) return false;
                    if (this.oobPresent != o.oobPresent) return false;
                    if (this.authRequirements != o.authRequirements) return false;
                    return true;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            int result = (this.addr.hashCode() * 31 + this.ioCapability) * 31;
            // Example: an addr hash of 1, ioCapability 0, oobPresent false and authRequirements 0 give
            // ((31 + 0)*31 + 1237)*31 + 0 = 68138.
            return (result + (this.oobPresent ? 1231 : 1237)) * 31 + this.authRequirements;
        }

        public final String toString() {
            return "IoCapabilityResponse(addr=" + this.addr + ", ioCapability=" + this.ioCapability +
                    ", oobPresent=" + this.oobPresent + ", authRequirements=" + this.authRequirements + ")";
        }
    }

    public static final class LinkKeyNotification extends HciEvent {
        public final BdAddr addr;
        public final byte[] key;
        public final int keyType;

        public LinkKeyNotification(BdAddr addr, byte[] key, int keyType) {
            this.addr = addr;
            this.key = key;
            this.keyType = keyType;
        }

        public final String toString() {
            // The key bytes never appear in this string. The address is printed only through
            // redacted().
            return "LinkKeyNotification(" + this.addr.redacted() + ", type=" + this.keyType + ")";
        }
    }

    public static final class LinkKeyRequest extends HciEvent {
        public final BdAddr addr;

        public LinkKeyRequest(BdAddr addr) {
            this.addr = addr;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LinkKeyRequest)) return false;
            LinkKeyRequest o = (LinkKeyRequest) other;
            if (!Objects.equals(this.addr, o.addr)) return false;
            return true;
        }

        public final int hashCode() {
            // The hash covers only addr, matching what equals compares. A null addr throws here.
            return this.addr.hashCode();
        }

        public final String toString() {
            return "LinkKeyRequest(addr=" + this.addr + ")";
        }
    }

    public static final class NumberOfCompletedPackets extends HciEvent {
        public final LinkedHashMap completed;

        /**
         * The caller's map is kept, not copied, so later changes to it alter equality and hash.
         */
        public NumberOfCompletedPackets(LinkedHashMap completed) {
            this.completed = completed;
        }

        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof NumberOfCompletedPackets) {
                    NumberOfCompletedPackets o = (NumberOfCompletedPackets) other;
                    // Map equality compares entries, so the LinkedHashMap's insertion order does not
                    // affect equals or hashCode.
                    if (!this.completed.equals(o.completed)) return false;
                    return true;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            return this.completed.hashCode();
        }

        public final String toString() {
            return "NumberOfCompletedPackets(completed=" + this.completed + ")";
        }
    }

    public static final class Other extends HciEvent {
        public final int code;
        public final byte[] parameters;

        public Other(int code, byte[] parameters) {
            this.code = code;
            this.parameters = parameters;
        }

        public final String toString() {
            // The code prints as at least two hex digits. Example: code 255 with 3 bytes gives
            // "Other(0xff, 3 bytes)". parameters must be non-null.
            return String.format("Other(0x%02x, %d bytes)", Arrays.copyOf(new Object[]{
                Integer.valueOf(this.code),
                Integer.valueOf(this.parameters.length)
            }, 2));
        }
    }

    public static final class PinCodeRequest extends HciEvent {
        public final BdAddr addr;

        public PinCodeRequest(BdAddr addr) {
            this.addr = addr;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PinCodeRequest)) return false;
            PinCodeRequest o = (PinCodeRequest) other;
            if (!Objects.equals(this.addr, o.addr)) return false;
            return true;
        }

        public final int hashCode() {
            // The hash uses addr alone, the only field equals compares. A null addr throws
            // NullPointerException.
            return this.addr.hashCode();
        }

        public final String toString() {
            return "PinCodeRequest(addr=" + this.addr + ")";
        }
    }

    public static final class RemoteNameRequestComplete extends HciEvent {
        public final int status;
        public final BdAddr addr;
        public final String name;

        /**
         * name and addr must be non-null, or hashCode throws.
         */
        public RemoteNameRequestComplete(int status, BdAddr addr, String name) {
            this.status = status;
            this.addr = addr;
            this.name = name;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RemoteNameRequestComplete)) return false;
            RemoteNameRequestComplete o = (RemoteNameRequestComplete) other;
            if (this.status != o.status) return false;
            if (!Objects.equals(this.addr, o.addr)) return false;
            if (!Objects.equals(this.name, o.name)) return false;
            return true;
        }

        public final int hashCode() {
            // Example: status 1, an addr hash of 2 and name "a" (hash 97) give (2 + 31)*31 + 97 =
            // 1120.
            return this.name.hashCode() + ((this.addr.hashCode() + (this.status * 31)) * 31);
        }

        public final String toString() {
            return new StringBuilder("RemoteNameRequestComplete(status=").append(this.status)
                    .append(", addr=").append(this.addr)
                    .append(", name=").append(this.name)
                    .append(")").toString();
        }
    }

    public static final class SimplePairingComplete extends HciEvent {
        public final int status;
        public final BdAddr addr;

        public SimplePairingComplete(int status, BdAddr addr) {
            this.status = status;
            this.addr = addr;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SimplePairingComplete)) return false;
            SimplePairingComplete o = (SimplePairingComplete) other;
            if (this.status != o.status) return false;
            if (!Objects.equals(this.addr, o.addr)) return false;
            return true;
        }

        public final int hashCode() {
            // Example: status 1 and an addr hash of 4 give 4 + 1*31 = 35. addr must be non-null.
            return this.addr.hashCode() + (this.status * 31);
        }

        public final String toString() {
            return "SimplePairingComplete(status=" + this.status + ", addr=" + this.addr + ")";
        }
    }

    public static final class UserConfirmationRequest extends HciEvent {
        public final BdAddr addr;
        public final int numericValue;

        /**
         * numericValue comes first in the parameters, before addr, which is the reverse of the field
         * order.
         */
        public UserConfirmationRequest(int numericValue, BdAddr addr) {
            this.addr = addr;
            this.numericValue = numericValue;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof UserConfirmationRequest)) return false;
            UserConfirmationRequest o = (UserConfirmationRequest) other;
            if (!Objects.equals(this.addr, o.addr)) return false;
            if (this.numericValue != o.numericValue) return false;
            return true;
        }

        public final int hashCode() {
            // Example: an addr hash of 2 and numericValue 7 give 2*31 + 7 = 69.
            return this.numericValue + (this.addr.hashCode() * 31);
        }

        public final String toString() {
            return "UserConfirmationRequest(addr=" + this.addr + ", numericValue=" + this.numericValue + ")";
        }
    }

    public static final class UserPasskeyNotification extends HciEvent {
        public final BdAddr addr;
        public final int passkey;

        /**
         * passkey comes first in the parameters, before addr, which is the reverse of the field order.
         */
        public UserPasskeyNotification(int passkey, BdAddr addr) {
            this.addr = addr;
            this.passkey = passkey;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof UserPasskeyNotification)) return false;
            UserPasskeyNotification o = (UserPasskeyNotification) other;
            if (!Objects.equals(this.addr, o.addr)) return false;
            if (this.passkey != o.passkey) return false;
            return true;
        }

        public final int hashCode() {
            // Example: an addr hash of 3 and passkey 5 give 3*31 + 5 = 98.
            return this.passkey + (this.addr.hashCode() * 31);
        }

        public final String toString() {
            return "UserPasskeyNotification(addr=" + this.addr + ", passkey=" + this.passkey + ")";
        }
    }

    public static final class UserPasskeyRequest extends HciEvent {
        public final BdAddr addr;

        public UserPasskeyRequest(BdAddr addr) {
            this.addr = addr;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof UserPasskeyRequest)) return false;
            UserPasskeyRequest o = (UserPasskeyRequest) other;
            if (!Objects.equals(this.addr, o.addr)) return false;
            return true;
        }

        public final int hashCode() {
            // The hash covers only addr, the field equals checks. A null addr throws
            // NullPointerException.
            return this.addr.hashCode();
        }

        public final String toString() {
            return "UserPasskeyRequest(addr=" + this.addr + ")";
        }
    }
}
