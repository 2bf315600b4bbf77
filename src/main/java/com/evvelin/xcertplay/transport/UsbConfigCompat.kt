/*
 * Builds a uniform list of a USB device's configurations and interfaces and applies a chosen
 * configuration or alternate setting. On API 21+ without the legacy override, the framework
 * UsbConfiguration and UsbInterface objects are wrapped directly and later passed back to the
 * connection. Otherwise raw descriptors are read from sysfs or through a short-lived connection
 * and parsed by hand, and selection goes through LegacyUsbfs on the connection's file descriptor.
 * setConfiguration and setInterface branch on the same condition as configurations, so views must
 * be built and applied under the same mode.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

import com.evvelin.xcertplay.compat.LegacyWiredOverride
import com.evvelin.xcertplay.compat.RealApi

import java.io.File

/**
 * USB configuration/interface enumeration and selection. Uses the
 * framework API on API 21+ and falls back to raw descriptors plus
 * usbfs ioctls on older devices or when legacy wired mode is forced.
 */
internal object UsbConfigCompat {

    /**
     * Returns an empty list on the legacy path when sysfs has no matching entry and the device has
     * no permission or cannot be opened.
     */
    fun configurations(device: UsbDevice, manager: UsbManager?): List<UsbConfigView> {
        if (RealApi.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !LegacyWiredOverride.getForced()) {
            return (0 until device.configurationCount).map { index ->
                val configuration = device.getConfiguration(index)
                val interfaces = (0 until configuration.interfaceCount).map { interfaceIndex ->
                    val linuxIface = configuration.getInterface(interfaceIndex)
                    UsbInterfaceView(
                        linuxIface.id,
                        linuxIface.alternateSetting,
                        linuxIface.interfaceClass,
                        linuxIface.interfaceSubclass,
                        linuxIface.interfaceProtocol,
                        linuxIface,
                    )
                }
                UsbConfigView(configuration.id, interfaces, configuration)
            }
        }
        // Preferred path: the kernel's own sysfs mirror of the raw
        // descriptors, located by matching bus and device numbers.
        val sysfsRaw = try {
            // Android device names have the form /dev/bus/usb/001/002, giving bus 1 and address 2;
            // a name that doesn't fit throws and is caught below as null.
            val path = device.deviceName.split('/')
            val bus = path[path.size - 2].toInt()
            val address = path.last().toInt()
            val sysDevice = File("/sys/bus/usb/devices")
                .listFiles()
                ?.firstOrNull { entry ->
                    try {
                        // Entries without readable busnum or devnum files are skipped through the
                        // catch rather than aborting the search.
                        File(entry, "busnum").readText().trim().toInt() == bus &&
                            File(entry, "devnum").readText().trim().toInt() == address
                    } catch (ignored: Exception) {
                        false
                    }
                }
            // Yields null when no entry matches, which falls through to the connection-based read.
            sysDevice?.let { File(it, "descriptors").readBytes() }
        } catch (e: Exception) {
            Log.i("xcertplay-usb", "sysfs descriptors unavailable (${e.javaClass.simpleName})")
            null
        }
        if (sysfsRaw != null) {
            return descriptorViews(sysfsRaw, device)
        }
        // Fallback: read descriptors through a temporary framework
        // connection, if permission has been granted.
        if (manager == null || !manager.hasPermission(device)) return emptyList()
        val connection = manager.openDevice(device) ?: return emptyList()
        // The connection is closed in finally even if reading throws; the exception still
        // propagates to the caller, while a null result gives an empty list.
        val raw = try {
            connection.rawDescriptors
        } finally {
            connection.close()
        } ?: return emptyList()
        return descriptorViews(raw, device)
    }

    private fun descriptorViews(raw: ByteArray, device: UsbDevice): List<UsbConfigView> {
        // Walk the descriptor list collecting configuration and interface
        // descriptors, then match each interface to the device's framework
        // UsbInterface. The flat index (descriptor order) is tried first,
        // otherwise the first matching interface is used.
        val allInterfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        val parsed = mutableListOf<UsbDescriptorParser.Configuration>()
        var pending: ArrayList<UsbDescriptorParser.Interface>? = null
        var pendingValue = 0
        var flatIndex = 0
        var offset = 0
        // Each descriptor starts with its length byte and then its type byte, so the walk hops
        // from one descriptor to the next by length.
        while (offset + 2 <= raw.size) {
            val length = raw[offset].toInt() and 0xFF
            val type = raw[offset + 1].toInt() and 0xFF
            // A length below 2 would never advance the offset, and a truncated descriptor would
            // read past the end; either stops the walk, and configurations already collected are
            // still flushed below.
            if (length < 2 || offset + length > raw.size) break
            when {
                // A configuration descriptor (type 2) closes the previous configuration and starts
                // a new one; byte 5 is its configuration value.
                type == 0x02 && length >= 9 -> {
                    pending?.let { parsed += UsbDescriptorParser.Configuration(pendingValue, it) }
                    pending = ArrayList()
                    pendingValue = raw[offset + 5].toInt() and 0xFF
                }
                // Interface descriptor (type 4): bytes 2 and 3 are interface number and alternate
                // setting, bytes 5 to 7 class, subclass and protocol; one seen before any
                // configuration is dropped because pending is null.
                type == 0x04 && length >= 9 -> {
                    pending?.add(
                        UsbDescriptorParser.Interface(
                            raw[offset + 2].toInt() and 0xFF,
                            raw[offset + 3].toInt() and 0xFF,
                            raw[offset + 5].toInt() and 0xFF,
                            raw[offset + 6].toInt() and 0xFF,
                            raw[offset + 7].toInt() and 0xFF,
                            flatIndex,
                        ),
                    )
                    // Counts every interface descriptor in the blob, alternates included, so the
                    // third one found is first compared with device.getInterface(2).
                    flatIndex++
                }
            }
            offset += length
        }
        // Flushes the last configuration, which has no following type-2 descriptor to close it.
        pending?.let { parsed += UsbDescriptorParser.Configuration(pendingValue, it) }
        // Interfaces with no matching framework object are omitted, and configuration views carry
        // no framework object on this path.
        return parsed.map { descriptor ->
            UsbConfigView(
                id = descriptor.value,
                interfaces = descriptor.interfaces.mapNotNull { descriptorInterface ->
                    val framework = allInterfaces.getOrNull(descriptorInterface.flatIndex)
                        ?.takeIf { matches(it, descriptorInterface) }
                        ?: allInterfaces.firstOrNull { matches(it, descriptorInterface) }
                        ?: return@mapNotNull null
                    UsbInterfaceView(
                        descriptorInterface.number,
                        descriptorInterface.alternateSetting,
                        descriptorInterface.interfaceClass,
                        descriptorInterface.interfaceSubclass,
                        descriptorInterface.interfaceProtocol,
                        framework,
                    )
                },
                framework = null,
            )
        }
    }

    /**
     * The alternate setting is not compared, so the firstOrNull fallback can pick another
     * alternate's object when classes agree.
     */
    fun matches(linux: UsbInterface, descriptor: UsbDescriptorParser.Interface): Boolean =
        linux.id == descriptor.number &&
            linux.interfaceClass == descriptor.interfaceClass &&
            linux.interfaceSubclass == descriptor.interfaceSubclass &&
            linux.interfaceProtocol == descriptor.interfaceProtocol

    fun setConfiguration(connection: UsbDeviceConnection, view: UsbConfigView): Boolean {
        val value = view.id
        if (RealApi.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !LegacyWiredOverride.getForced()) {
            // Relies on the framework object stored by configurations under this same mode.
            return connection.setConfiguration(view.framework as UsbConfiguration)
        }
        // A return of 0 counts as success; any other value is logged as an errno.
        val result = LegacyUsbfs.setConfiguration(connection.fileDescriptor, value)
        if (result != 0) {
            Log.w("xcertplay-usb", "usbfs set configuration $value errno=$result")
        }
        return result == 0
    }

    fun setInterface(connection: UsbDeviceConnection, view: UsbInterfaceView): Boolean {
        val alternate = view.alternateSetting
        val id = view.id
        if (RealApi.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !LegacyWiredOverride.getForced()) {
            return connection.setInterface(view.framework)
        }
        // Uses the interface number and alternate setting from the parsed descriptor rather than
        // the framework object.
        val result = LegacyUsbfs.setInterface(connection.fileDescriptor, id, alternate)
        if (result != 0) {
            Log.w("xcertplay-usb", "usbfs set interface $id/$alternate errno=$result")
        }
        return result == 0
    }
}
