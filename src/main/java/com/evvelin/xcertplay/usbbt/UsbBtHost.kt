/*
 * Runs a Bluetooth Classic host over an HCI transport. It initialises the controller, accepts or
 * pages ACL links, answers pairing and link-key events, and publishes a fresh Status snapshot
 * whenever something changes. Control enters through start(), onEvent() for each decoded HCI
 * event, tick() for timeouts, and the public calls such as connectTo, openIap2OnLink and stop.
 * Those public calls are @Synchronized, so they guard the queues, link sets and peer map. HCI
 * commands reach the transport only through flushCommands, paced by controller-granted command
 * credits. L2CAP frames reach it only through aclQueue and flushAcl, paced by ACL credits that
 * NumberOfCompletedPackets returns.
 */
package com.evvelin.xcertplay.usbbt

/**
 * The clock is read in milliseconds: init steps time out after 3000, stalled command credits after
 * 2000, paging after 15000, and auth retries start at 1000 for one second.
 */
class UsbBtHost(
    internal val identity: UsbBtIdentity,
    internal val linkKeys: PreferencesLinkKeyStore,
    private val transport: Transport,
    private val clock: () -> Long,
    /** Further L2CAP services by PSM, served next to SDP. */
    extraServices: Map<Int, L2capService>,
) {
    /**
     * Changed only through publish(). The field is volatile, so readers on other threads see the
     * latest snapshot without taking the host's lock.
     */
    @Volatile var status: Status = Status(Phase.IDLE, identity.name, UsbBtControllerInfo(), null, null, null, 0, false, false)
        private set

    /** Receives every published status. */
    var listener: ((Status) -> Unit)? = null

    /** Invoked with the handle once an outgoing link is encrypted and ready for iAP2. */
    @Volatile var outgoingLinkReady: ((handle: Int) -> Unit)? = null

    /**
     * A numeric-comparison pairing awaiting the user's answer: a pending confirmation for
     * [address]; [number] is shown to the user, whose decision is passed to [answer].
     */
    class PairingRequest(
        val address: BdAddr,
        val number: Int,
        val answer: (Boolean) -> Unit,
    ) {
        /**
         * Zero-pads to six digits and splits after the third, e.g. 4207 becomes "004207" and then
         * "004 207".
         */
        val numberText: String
            get() = "%06d".format(number).let { "${it.substring(0, 3)} ${it.substring(3)}" }
    }

    /** Where the host's packets go: HCI commands and ACL data, each as one whole packet. */
    interface Transport {
        /**
         * Called only from flushCommands, once for each command credit it consumes.
         */
        fun sendCommand(packet: ByteArray)
        /**
         * Called only from flushAcl, after an ACL credit is taken and the handle's outstanding
         * count is raised.
         */
        fun sendAcl(packet: ByteArray)
    }

    /** Asked to confirm numeric-comparison pairing while discoverable; when null,
     *  confirmation requests are refused. */
    @Volatile var pairingConfirmer: ((PairingRequest) -> Unit)? = null

    /** Invoked when the pending confirmation ends. */
    @Volatile var pairingEnded: ((BdAddr) -> Unit)? = null

    /** Diagnostic sink. */
    @Volatile var log: ((String) -> Unit)? = null

    /**
     * Each InitStep has a name, an opcode, a required flag and a builder. Start-up sends them
     * strictly one at a time: a required step that fails or times out fails the host, while an
     * optional one is skipped. The mask sets bit (code - 1) for each enabled event code, e.g.
     * codes 3 and 5 set bits 2 and 4, giving 0x14.
     */
    private val steps: List<UsbBtIdentity.InitStep> = run {
        var eventMask = 0L
        for (code in HciCommands.EVENT_CODES_ENABLED) {
            // A code outside 1..64 would shift past the 64-bit mask, so building the host throws
            // IllegalArgumentException instead.
            require(code in 1..64) { "event code" }
            eventMask = eventMask or (1L shl (code - 1))
        }
        // Event mask, little endian.
        val eventMaskBytes = ByteArray(8) { (eventMask ushr (it * 8) and 0xffL).toByte() }
        // Reset comes first, and the read steps come before the writes, so info is filled before
        // later builders receive it. Scan enable comes last, after the class, name and EIR are
        // written.
        listOf(
            UsbBtIdentity.InitStep("Reset", HciCommands.RESET, true) { HciCommands.command(HciCommands.RESET) },
            UsbBtIdentity.InitStep("ReadLocalVersion", HciCommands.READ_LOCAL_VERSION_INFORMATION, false) {
                HciCommands.command(HciCommands.READ_LOCAL_VERSION_INFORMATION)
            },
            UsbBtIdentity.InitStep("ReadLocalFeatures", HciCommands.READ_LOCAL_SUPPORTED_FEATURES, false) {
                HciCommands.command(HciCommands.READ_LOCAL_SUPPORTED_FEATURES)
            },
            UsbBtIdentity.InitStep("ReadBdAddr", HciCommands.READ_BD_ADDR, true) {
                HciCommands.command(HciCommands.READ_BD_ADDR)
            },
            UsbBtIdentity.InitStep("ReadBufferSize", HciCommands.READ_BUFFER_SIZE, true) {
                HciCommands.command(HciCommands.READ_BUFFER_SIZE)
            },
            UsbBtIdentity.InitStep("SetEventMask", HciCommands.SET_EVENT_MASK, true) {
                HciCommands.command(HciCommands.SET_EVENT_MASK, eventMaskBytes)
            },
            UsbBtIdentity.InitStep("WriteSimplePairingMode", HciCommands.WRITE_SIMPLE_PAIRING_MODE, true) {
                HciCommands.command(HciCommands.WRITE_SIMPLE_PAIRING_MODE, byteArrayOf(0x01)) // enabled
            },
            UsbBtIdentity.InitStep("WriteInquiryMode", HciCommands.WRITE_INQUIRY_MODE, false) {
                HciCommands.command(HciCommands.WRITE_INQUIRY_MODE, byteArrayOf(0x02)) // results with RSSI or EIR
            },
            UsbBtIdentity.InitStep("WriteDefaultLinkPolicy", HciCommands.WRITE_DEFAULT_LINK_POLICY_SETTINGS, false) {
                HciCommands.command(HciCommands.WRITE_DEFAULT_LINK_POLICY_SETTINGS, HciCommands.le16(0x0005))
            },
            UsbBtIdentity.InitStep("WriteClassOfDevice", HciCommands.WRITE_CLASS_OF_DEVICE, true) {
                // The 24-bit class is sent low byte first, e.g. 0x240404 goes out as 04 04 24.
                HciCommands.command(HciCommands.WRITE_CLASS_OF_DEVICE, byteArrayOf(identity.classOfDevice.toByte(), (identity.classOfDevice ushr 8).toByte(), (identity.classOfDevice ushr 16).toByte()))
            },
            UsbBtIdentity.InitStep("WriteLocalName", HciCommands.WRITE_LOCAL_NAME, true) {
                // copyOf(248) zero-pads the name bytes to the fixed 248-byte parameter, and it
                // would cut anything longer.
                HciCommands.command(HciCommands.WRITE_LOCAL_NAME, HciCommands.utf8Prefix(247, identity.name).copyOf(248))
            },
            UsbBtIdentity.InitStep("ReadInquiryResponseTxPower", HciCommands.READ_INQUIRY_RESPONSE_TX_POWER, false) {
                HciCommands.command(HciCommands.READ_INQUIRY_RESPONSE_TX_POWER)
            },
            UsbBtIdentity.InitStep("WriteExtendedInquiryResponse", HciCommands.WRITE_EXTENDED_INQUIRY_RESPONSE, false) {
                // FEC not required, then the complete local name, zero padded.
                val name = HciCommands.utf8Prefix(238, identity.name)
                // The length byte counts the 0x09 type byte plus the name. A 6-byte name gives [0,
                // 7, 0x09, name…], padded to 241 bytes. The 238-byte name limit keeps 3 + 238
                // within that size.
                HciCommands.command(
                    HciCommands.WRITE_EXTENDED_INQUIRY_RESPONSE,
                    (byteArrayOf(0, (name.size + 1).toByte(), 0x09) + name).copyOf(241),
                )
            },
            UsbBtIdentity.InitStep("WriteInquiryScanType", HciCommands.WRITE_INQUIRY_SCAN_TYPE, false) {
                HciCommands.command(HciCommands.WRITE_INQUIRY_SCAN_TYPE, byteArrayOf(0x01)) // interlaced
            },
            UsbBtIdentity.InitStep("WritePageScanType", HciCommands.WRITE_PAGE_SCAN_TYPE, false) {
                HciCommands.command(HciCommands.WRITE_PAGE_SCAN_TYPE, byteArrayOf(0x01)) // interlaced
            },
            UsbBtIdentity.InitStep("WriteScanEnable", HciCommands.WRITE_SCAN_ENABLE, true) {
                HciCommands.command(HciCommands.WRITE_SCAN_ENABLE, byteArrayOf(0x03)) // inquiry + page scan
            },
        )
    }

    /**
     * Valid only while STARTING; onStepResult, sendStep and tick all index steps with it.
     * stepSentAt is when the current step was queued, for tick's 3000 ms timeout.
     */
    private var stepIndex = 0
    private var stepSentAt = 0L

    /**
     * Filled by absorb() from the read steps. Each step builder receives it, and it is published
     * as status.controller.
     */
    internal var info = UsbBtControllerInfo()

    // ---- command and ACL flow control ----

    private var commandCredits = 1
    private val commandQueue = ArrayDeque<ByteArray>()
    /**
     * Time of the last command actually sent; tick() uses it to detect a stall with zero credits.
     */
    private var lastCommandAt = 0L
    /**
     * Stays at 1 during start-up. It is then set from the controller's ACL packet count and
     * changes by one per packet sent or completed.
     */
    private var aclCredits = 1
    /**
     * Raised to the controller's reported ACL data length after init, never below 27.
     */
    internal var aclMaxData = 27
    /**
     * Frames waiting for an ACL credit, paired with their connection handle and sent in FIFO order
     * across all links.
     */
    internal val aclQueue = ArrayDeque<Pair<Int, ByteArray>>()
    /**
     * Packets sent on each handle and not yet reported complete. It caps how many credits a
     * completion report can return.
     */
    private val aclOutstanding = HashMap<Int, Int>()

    /** Live ACL links: handle → remote BD_ADDR. */
    internal val connections = HashMap<Int, BdAddr>()
    /**
     * Handles this host secures itself; only these get encryption turned on after authentication
     * and raise outgoingLinkReady.
     */
    private val outgoing = HashSet<Int>()
    /**
     * Handles for which outgoingLinkReady already fired from an EncryptionChange; add() returning
     * false stops a second call.
     */
    private val outgoingReady = HashSet<Int>()
    /**
     * Handles with an authentication started here. A later failure either disconnects the link
     * (key missing) or schedules a retry.
     */
    private val securing = HashSet<Int>()

    /**
     * At most one outgoing page runs at a time. It is cleared by a failed Create Connection
     * status, by the matching ConnectionComplete, or after 15000 ms in tick().
     */
    private var paging: BdAddr? = null
    private var pagingSince = 0L
    /**
     * The address whose numeric comparison is waiting for the user. lastPeer is the most recently
     * updated peer, republished by stop().
     */
    private var confirming: BdAddr? = null
    private var lastPeer: BdAddr? = null

    /** Per-peer state, keyed by remote BD_ADDR. */
    private val peers = LinkedHashMap<BdAddr, PeerStatus>()

    /** Fragments and queues an L2CAP frame for a live link (UsbBtHostLambda6 case 0). */
    private val aclSend = UsbBtHostLambda6(0, this)

    /** L2CAP reassembly + the served set (SDP + extras). */
    internal val reassembler = L2capReassembler(0)
    /**
     * The served map holds PSM 1 (SDP) first and then the extras, so an extra service registered
     * at PSM 1 replaces SDP. Frames the layer emits go to aclSend for the given handle.
     */
    internal val l2cap = L2capLayer(
        buildMap<Int, L2capService> {
            // PSM 1: SDP, announcing the iAP2 accessory record.
            put(
                1,
                SdpL2capService(
                    arrayListOf(
                        SdpRecord(
                            mapOf(
                                1 to DataElement.Sequence(DataElement.Uuid(UsbBtIdentity.IAP2_ACCESSORY_UUID, 16)),
                                4 to DataElement.Sequence(
                                    DataElement.Sequence(of16(0x0100)),
                                    DataElement.Sequence(
                                        of16(0x0003),
                                        DataElement.UInt(1, identity.iap2RfcommChannel.toLong()),
                                    ),
                                ),
                                5 to DataElement.Sequence(of16(0x1002)),
                                9 to DataElement.Sequence(
                                    DataElement.Sequence(of16(0x1101), DataElement.UInt(2, 0x0100L)),
                                ),
                                0x0100 to DataElement.Text("Wireless iAPv2".toByteArray(Charsets.UTF_8)),
                            ),
                        ),
                    ),
                ),
            )
            // putAll overwrites on equal keys, so the extras win over the SDP entry.
            putAll(extraServices)
        },
        L2capObserver(this),
        { handle: Int, packet: ByteArray -> aclSend(handle, packet) },
    )

    /** Kept links are logged once per reason and handle. */
    private val keptLogged = HashSet<String>()

    /** Re-authentication retry state of a link. */
    private class AuthRetry { var attempts = 0; var nextAt = 0L }

    /** HCI reason of the most recent disconnection, null before the first. */
    @Volatile var lastDisconnectReason: Int? = null

    /** Number of disconnections observed. */
    @Volatile var disconnections: Int = 0

    /** Per-link re-auth retry state. Retries wait 1 s, doubling per attempt,
     *  capped at 10 s. */
    private val authRetries = HashMap<Int, AuthRetry>()

    /** Records controller data from the init sequence's read commands. */
    private fun absorb(complete: HciEvent.CommandComplete) {
        // Byte 0 of the return parameters is the status. Each known opcode replaces one field of
        // info, and only when the status is 0 and the parameters are long enough. Otherwise the
        // old value stays, and any other opcode leaves info untouched.
        info = when (complete.opcode) {
            HciCommands.READ_BD_ADDR -> info.copy(
                address = if (complete.status == 0 && complete.returnParameters.size >= 7) {
                    require(complete.returnParameters.size - 1 >= 6) { "BD_ADDR needs 6 bytes" }
                    // BD_ADDR arrives little endian after the status byte.
                    var value = 0L
                    // Byte 6 ends up most significant, e.g. parameters [0, 11, 22, 33, 44, 55, 66]
                    // (hex) give 0x665544332211.
                    for (i in 5 downTo 0) {
                        value = (value shl 8) or (complete.returnParameters[1 + i].toLong() and 0xffL)
                    }
                    BdAddr(value)
                } else {
                    info.address
                },
            )

            HciCommands.READ_LOCAL_VERSION_INFORMATION -> info.copy(
                version = if (complete.status == 0 && complete.returnParameters.size >= 9) {
                    // Reads fields at offsets 1, 2, 4, 5 and 7 after the status, so 9 bytes are
                    // needed.
                    HciReturnParameters.LocalVersion(
                        u8(1, complete.returnParameters),
                        u16(2, complete.returnParameters),
                        u8(4, complete.returnParameters),
                        u16(5, complete.returnParameters),
                        u16(7, complete.returnParameters),
                    )
                } else {
                    info.version
                },
            )

            HciCommands.READ_LOCAL_SUPPORTED_FEATURES -> info.copy(
                features = if (complete.status == 0 && complete.returnParameters.size >= 9) {
                    // The 8 feature bytes follow the status byte.
                    complete.returnParameters.copyOfRange(1, 9)
                } else {
                    info.features
                },
            )

            HciCommands.READ_BUFFER_SIZE -> info.copy(
                buffer = if (complete.status == 0 && complete.returnParameters.size >= 8) {
                    // Reads offsets 1 (16-bit), 3 (8-bit), 4 and 6 (16-bit); nextStep later
                    // derives aclMaxData and aclCredits from this.
                    HciReturnParameters.BufferSize(
                        u16(1, complete.returnParameters),
                        u8(3, complete.returnParameters),
                        u16(4, complete.returnParameters),
                        u16(6, complete.returnParameters),
                    )
                } else {
                    info.buffer
                },
            )

            HciCommands.READ_INQUIRY_RESPONSE_TX_POWER -> info.copy(
                inquiryTxPower = if (complete.status == 0 && complete.returnParameters.size >= 2) {
                    // Byte.toInt() sign-extends, so 0xFC is stored as -4.
                    complete.returnParameters[1].toInt()
                } else {
                    info.inquiryTxPower
                },
            )

            else -> return
        }
    }

    /** Inquiry scan follows being unconnected and not switched off by the person. */
    internal fun applyAutoScan() {
        // Writes scan enable only when the wanted state differs from status.discoverable, so
        // repeated calls send nothing. The first link drops to page scan only (2), and losing the
        // last link restores 3 unless the person switched discovery off.
        if (status.phase != Phase.DISCOVERABLE) return
        val scannable = !status.discoverableOffByPerson && connections.isEmpty()
        if (scannable != status.discoverable) {
            // 3 = inquiry + page scan, 2 = page scan only.
            val scan = if (scannable) 3 else 2
            enqueueCommand(HciCommands.command(HciCommands.WRITE_SCAN_ENABLE, byteArrayOf(scan.toByte())))
            publish(status.copy(discoverable = scannable))
        }
    }

    @Synchronized fun connectTo(addr: BdAddr): Boolean {
        // Refuses when not discoverable, when a page is already running, or when the address is
        // already connected; it also needs a stored link key.
        if (status.phase != Phase.DISCOVERABLE || paging != null || addr in connections.values) {
            return false
        }
        if (linkKeys.get(addr) == null) return false
        // paging is set before the command is queued, so a second call fails at once even while
        // the command waits for a credit.
        paging = addr
        pagingSince = clock()
        enqueueCommand(
            HciCommands.command(
                HciCommands.CREATE_CONNECTION,
                addr.toLittleEndian() +
                    HciCommands.le16(0xCC18) + // DM1 | DH1 | DM3 | DH3 | DM5 | DH5
                    byteArrayOf(0x01, 0x00) + // page scan repetition mode R1, reserved
                    HciCommands.le16(0x0000) + // clock offset
                    byteArrayOf(0x01), // allow role switch
            ),
        )
        // The identity update still publishes a status with this peer as current.
        setPeer(addr) { it }
        return true
    }

    /** The first live connection, null when there is none. */
    @Synchronized fun currentLink(): LinkInfo? {
        // With several links, which one comes first follows HashMap iteration order.
        val (handle, addr) = connections.entries.firstOrNull() ?: return null
        return LinkInfo(handle, addr, peers[addr]?.encrypted == true)
    }

    @Synchronized fun fail() {
        // Like every failure, this has no effect once the phase is FAILED or STOPPED.
        failWith("usb-transfer-failed")
    }

    /** Runs the init sequence from its first step (HCI_Reset); tick() times out each step. */
    @Synchronized fun start() {
        // Credits are reset to 1 so Reset can go out even if an earlier run left none. The
        // published pairedDevices count comes from the key store.
        stepIndex = 0
        commandCredits = 1
        publish(status.copy(phase = Phase.STARTING, step = steps[0].name, error = null, pairedDevices = linkKeys.count()))
        sendStep()
    }

    @Synchronized fun onEvent(event: HciEvent) {
        when (event) {
            is HciEvent.CommandComplete -> {
                // absorb runs before onStepResult, so when nextStep builds the next step it sees
                // info already updated by this completion.
                absorb(event)
                commandCredits = event.numCommandPackets
                flushCommands()
                if (status.phase == Phase.STARTING) {
                    onStepResult(event.opcode, event.status)
                }
            }

            is HciEvent.CommandStatus -> {
                // A refused page clears paging at once, so connectTo can be tried again without
                // waiting for tick's timeout.
                if (event.opcode == HciCommands.CREATE_CONNECTION && event.status != 0) {
                    val paged = paging
                    if (paged != null) {
                        paging = null
                        pagingSince = 0L
                        setPeer(paged, UsbBtHostLambda8(event, 0))
                    }
                }
                commandCredits = event.numCommandPackets
                flushCommands()
                // A successful Command Status does not advance start-up; steps advance on Command
                // Complete, and only failures are taken from Command Status.
                if (status.phase == Phase.STARTING && event.status != 0) {
                    onStepResult(event.opcode, event.status)
                }
            }

            is HciEvent.ConnectionRequest -> onConnectionRequest(event)

            is HciEvent.ConnectionComplete -> onConnectionComplete(event)

            is HciEvent.DisconnectionComplete -> onDisconnectionComplete(event)

            is HciEvent.RemoteNameRequestComplete -> {
                // A failed name request leaves the peer's name unchanged.
                if (event.status == 0) {
                    setPeer(event.addr) { it.copy(name = event.name) }
                }
            }

            is HciEvent.LinkKeyRequest -> {
                // Replies with the address and the stored 16-byte key. Without a stored key, a
                // negative reply lets the controller proceed without one.
                val linkKey = linkKeys.get(event.addr)
                if (linkKey != null) {
                    val key = linkKey.buffer
                    require(key.size == 16) { "link key is 16 bytes" }
                    enqueueCommand(
                        HciCommands.command(HciCommands.LINK_KEY_REQUEST_REPLY, event.addr.toLittleEndian() + key),
                    )
                    setPeer(event.addr) { it }
                } else {
                    enqueueCommand(
                        HciCommands.command(HciCommands.LINK_KEY_REQUEST_NEGATIVE_REPLY, event.addr.toLittleEndian()),
                    )
                    setPeer(event.addr) { it }
                }
            }

            is HciEvent.PinCodeRequest -> {
                // PIN (legacy) pairing is always refused.
                enqueueCommand(
                    HciCommands.command(HciCommands.PIN_CODE_REQUEST_NEGATIVE_REPLY, event.addr.toLittleEndian()),
                )
                setPeer(event.addr) { it }
            }

            is HciEvent.IoCapabilityRequest -> {
                // The reply carries the address, the IO capability, 0 for out-of-band data, and
                // the auth requirements. 5 differs from 4 only in bit 0.
                val ioCapability = identity.ioCapability
                // NoInputNoOutput (3) cannot offer MITM protection.
                val authRequirements = if (ioCapability == 3) 4 else 5
                enqueueCommand(
                    HciCommands.command(
                        HciCommands.IO_CAPABILITY_REQUEST_REPLY,
                        event.addr.toLittleEndian() +
                            byteArrayOf(ioCapability.toByte(), 0, authRequirements.toByte()),
                    ),
                )
                setPeer(event.addr) { it }
            }

            is HciEvent.IoCapabilityResponse -> setPeer(event.addr, UsbBtHostLambda8(event, 6))

            is HciEvent.UserConfirmationRequest -> {
                // The user is asked only while DISCOVERABLE and with a confirmer set; otherwise
                // the request gets a negative reply at once.
                val confirmer = pairingConfirmer
                setPeer(event.addr, UsbBtHostLambda8(event, 7))
                if (status.phase == Phase.DISCOVERABLE && confirmer != null) {
                    // Only one confirmation is pending at a time: refuse the older one.
                    val parked = confirming
                    // Example: while A waits, B arrives. A gets a negative reply, pairingEnded(A)
                    // fires, and confirming becomes B. If the same address asks again, no refusal
                    // is sent, but pairingEnded still fires before it is asked again.
                    if (parked != null && parked != event.addr) {
                        enqueueCommand(
                            HciCommands.command(
                                HciCommands.USER_CONFIRMATION_REQUEST_NEGATIVE_REPLY,
                                parked.toLittleEndian(),
                            ),
                        )
                        setPeer(parked) { it }
                    }
                    endConfirmation(null)
                    confirming = event.addr
                    val addr = event.addr
                    confirmer(
                        PairingRequest(addr, event.numericValue) { accept ->
                            synchronized(this) {
                                if (confirming == addr) {
                                    enqueueCommand(
                                        HciCommands.command(
                                            if (accept) {
                                                HciCommands.USER_CONFIRMATION_REQUEST_REPLY
                                            } else {
                                                HciCommands.USER_CONFIRMATION_REQUEST_NEGATIVE_REPLY
                                            },
                                            addr.toLittleEndian(),
                                        ),
                                    )
                                }
                            }
                        },
                    )
                } else {
                    enqueueCommand(
                        HciCommands.command(
                            HciCommands.USER_CONFIRMATION_REQUEST_NEGATIVE_REPLY,
                            event.addr.toLittleEndian(),
                        ),
                    )
                }
            }

            is HciEvent.UserPasskeyNotification -> setPeer(event.addr, UsbBtHostLambda8(event, 8))

            is HciEvent.UserPasskeyRequest -> {
                // Passkey entry is always refused.
                enqueueCommand(
                    HciCommands.command(HciCommands.USER_PASSKEY_REQUEST_NEGATIVE_REPLY, event.addr.toLittleEndian()),
                )
            }

            is HciEvent.SimplePairingComplete -> {
                // Ends the pending confirmation only if it belongs to this address.
                endConfirmation(event.addr)
                setPeer(event.addr, UsbBtHostLambda8(event, 1))
            }

            is HciEvent.LinkKeyNotification -> {
                val key = event.key
                require(key.size == 16) { "link key is 16 bytes" }
                // Stored as 32 hex digits, a colon and the key type, under addr.key(). commit()
                // writes synchronously before pairedDevices is recounted.
                linkKeys.prefs.edit()
                    .putString(event.addr.key(), key.joinToString("") { "%02x".format(it) } + ":" + event.keyType)
                    .commit()
                setPeer(event.addr, UsbBtHostLambda8(event, 2))
                publish(status.copy(pairedDevices = linkKeys.count()))
            }

            is HciEvent.AuthenticationComplete -> {
                // Events for handles that are not live are ignored. After success, only links this
                // host secures and that are not yet encrypted get encryption turned on;
                // EncryptionChange then finishes the job.
                val addr = connections[event.handle] ?: return
                if (event.status == 0) {
                    setPeer(addr) { it }
                    if (event.handle in outgoing && peers[addr]?.encrypted != true) {
                        enqueueCommand(
                            HciCommands.command(
                                HciCommands.SET_CONNECTION_ENCRYPTION,
                                HciCommands.le16(event.handle and 0xfff) + byteArrayOf(0x01), // encryption on
                            ),
                        )
                    }
                } else {
                    // 0x06: PIN or key missing — the stored key is no longer valid.
                    if (event.status == 6) {
                        // The stale key is removed before the pairedDevices recount below, so the
                        // count already excludes it.
                        linkKeys.prefs.edit().remove(addr.key()).commit()
                    }
                    setPeer(addr, UsbBtHostLambda8(event, 3))
                    publish(status.copy(pairedDevices = linkKeys.count()))
                    if (event.status == 6) {
                        // A key-missing failure on a link this host was securing ends that link
                        // and its retries. Other failures keep the link and retry with backoff.
                        if (securing.remove(event.handle)) {
                            enqueueCommand(HciCommands.disconnect(event.handle))
                        }
                        authRetries.remove(event.handle)
                    } else if (event.handle in securing) {
                        scheduleAuthRetry(event.handle, "authentication failed 0x%02x".format(event.status))
                    }
                }
            }

            is HciEvent.EncryptionChange -> {
                val addr = connections[event.handle] ?: return
                // The encrypted flag follows the event only when its status is 0; a failure on a
                // link being secured schedules a retry.
                if (event.status == 0) {
                    setPeer(addr) { it.copy(encrypted = event.enabled) }
                }
                if (event.status != 0 && event.handle in securing) {
                    scheduleAuthRetry(event.handle, "encryption refused 0x%02x".format(event.status))
                }
                if (event.status == 0 && event.enabled) {
                    securing.remove(event.handle)
                    authRetries.remove(event.handle)
                }
                // outgoingReady.add is checked last, so the callback fires once per link and only
                // for links this host secures.
                if (event.status == 0 && event.enabled &&
                    event.handle in outgoing && outgoingReady.add(event.handle)
                ) {
                    outgoingLinkReady?.invoke(event.handle)
                }
            }

            is HciEvent.NumberOfCompletedPackets -> {
                // Credits come back only up to the packets outstanding on that handle, so unknown
                // handles or over-counts cannot inflate them. Example: 2 outstanding and a count
                // of 5 returns 2 credits.
                for ((handle, count) in event.completed as Map<Int, Int>) {
                    val outstanding = aclOutstanding[handle] ?: 0
                    val done = minOf(count, outstanding)
                    aclOutstanding[handle] = outstanding - done
                    aclCredits += done
                }
                flushAcl()
            }

            is HciEvent.HardwareError -> failWith("hardware-error:0x%02x".format(event.code))

            else -> Unit
        }
    }

    private fun onStepResult(opcode: Int, result: Int) {
        val step = steps[stepIndex]
        // Results for other opcodes, such as a stray completion, do not advance start-up. An
        // optional step that fails still advances.
        if (opcode != step.opcode) return
        if (result != 0 && step.required) {
            failWith("%s:0x%02x".format(step.name, result))
            return
        }
        nextStep()
    }

    private fun nextStep() {
        stepIndex++
        if (stepIndex >= steps.size) {
            val buffer = info.buffer
            // Example: a buffer of 1021 bytes and 8 packets gives aclMaxData 1021 and 8 credits.
            // Zeros fall back to 27 and 1.
            aclCredits = if (buffer != null && buffer.aclPackets >= 1) buffer.aclPackets else 1
            aclMaxData = if (buffer != null && buffer.aclDataLength >= 27) buffer.aclDataLength else 27
            // discoverable is true because the last step enabled inquiry and page scan.
            publish(status.copy(phase = Phase.DISCOVERABLE, controller = info, step = null, discoverable = true))
            return
        }
        publish(status.copy(controller = info, step = steps[stepIndex].name))
        sendStep()
    }

    private fun sendStep() {
        // The timestamp is taken before queueing, so a step that waits for a credit still counts
        // toward its 3000 ms timeout.
        stepSentAt = clock()
        enqueueCommand(steps[stepIndex].build(info) as ByteArray)
    }

    /** Opens the iAP2 path on a live link: at once when it is encrypted, else after
     *  authenticating with the stored key. False: no link or no key. */
    @Synchronized fun openIap2OnLink(handle: Int): Boolean {
        // Returns false when the handle is not live.
        val addr = connections[handle] ?: return false
        // An already encrypted link is marked ready and reported at once, without authenticating
        // again.
        if (peers[addr]?.encrypted == true) {
            outgoingReady.add(handle)
            outgoingLinkReady?.invoke(handle)
            return true
        }
        if (linkKeys.get(addr) == null) return false
        // If securing already holds the handle, an authentication is in progress, so no second
        // request is sent and the call still returns true.
        if (securing.add(handle)) {
            outgoing.add(handle)
            outgoingReady.remove(handle)
            enqueueCommand(
                HciCommands.command(HciCommands.AUTHENTICATION_REQUESTED, HciCommands.le16(handle and 0xfff)),
            )
        }
        return true
    }

    /** Open an outgoing L2CAP channel on a live link; [onResult] gets -1 when
     *  there is no such link. */
    @Synchronized fun openL2cap(
        handle: Int,
        psm: Int,
        service: L2capService,
        onResult: (Int) -> Unit,
    ) {
        // For a live link, l2cap.connect decides what onResult receives.
        if (handle in connections) l2cap.connect(handle, psm, service, onResult) else onResult(-1)
    }

    private fun onConnectionRequest(request: HciEvent.ConnectionRequest) {
        // Incoming links are taken only while DISCOVERABLE and only for link type 1; anything else
        // is rejected with reason 0x0D.
        if (status.phase != Phase.DISCOVERABLE) {
            enqueueCommand(
                HciCommands.command(HciCommands.REJECT_CONNECTION_REQUEST, request.addr.toLittleEndian() + byteArrayOf(0x0D)), // limited resources
            )
            return
        }

        if (request.linkType != 1) {
            enqueueCommand(
                HciCommands.command(HciCommands.REJECT_CONNECTION_REQUEST, request.addr.toLittleEndian() + byteArrayOf(0x0D)), // limited resources
            )
            return
        }

        enqueueCommand(
            HciCommands.command(HciCommands.ACCEPT_CONNECTION_REQUEST, request.addr.toLittleEndian() + byteArrayOf(0x01)), // remain peripheral
        )
        val addr = request.addr
        // Creates the peer entry if needed and makes it current, like setPeer does.
        val peer = peers[addr]
            ?: PeerStatus(addr, null, false, UsbBtHostPairing.NONE, null, false, null, null, null, emptyList(), emptyList(), 0)
        peers[addr] = peer
        lastPeer = addr
        publish(status.copy(peer = peer))
    }

    private fun onConnectionComplete(complete: HciEvent.ConnectionComplete) {
        val handle = complete.handle
        val addr = complete.addr
        // Other link types are ignored entirely, even when the address matches the page in
        // progress.
        if (complete.linkType != 1) return
        val paged = paging == addr
        if (paged) {
            paging = null
            pagingSince = 0L
        }
        // A failed completion clears paging (above) but adds nothing to connections.
        if (complete.status != 0) {
            setPeer(addr, UsbBtHostLambda4(complete, 0))
            return
        }
        connections[handle] = addr
        if (paged) {
            // Links we paged are secured right away.
            outgoing.add(handle)
            enqueueCommand(
                HciCommands.command(HciCommands.AUTHENTICATION_REQUESTED, HciCommands.le16(handle and 0xfff)),
            )
        }
        // Starting the count at 0 lets NumberOfCompletedPackets return credits for this handle.
        aclOutstanding[handle] = 0
        setPeer(addr, UsbBtHostLambda4(complete, 1))
        enqueueCommand(HciCommands.command(HciCommands.REMOTE_NAME_REQUEST, addr.toLittleEndian() + byteArrayOf(0x01, 0x00, 0x00, 0x00))) // R1, reserved, clock offset
        // The first link switches the controller to page scan only.
        applyAutoScan()
    }

    private fun onDisconnectionComplete(complete: HciEvent.DisconnectionComplete) {
        // A failed disconnection or an unknown handle changes nothing.
        if (complete.status != 0) return
        val addr = connections.remove(complete.handle) ?: return
        outgoing.remove(complete.handle)
        outgoingReady.remove(complete.handle)
        securing.remove(complete.handle)
        authRetries.remove(complete.handle)
        // Kept-link log keys end with their handle.
        keptLogged.removeAll { it.endsWith(":${complete.handle}") }
        lastDisconnectReason = complete.reason
        disconnections++
        // Fail pending outgoing L2CAP connects and close the channels of the lost link.
        val lostOutgoing = l2cap.outgoing.filterValues { it.handle == complete.handle }
        for ((id, pending) in lostOutgoing) {
            l2cap.outgoing.remove(id)
            pending.onFailed(-1)
        }
        // Channels are removed from the map before onClosed runs, so handlers already see them
        // gone.
        val lostChannels = l2cap.channels.filterValues { it.handle == complete.handle }
        for (id in lostChannels.keys) {
            l2cap.channels.remove(id)
        }
        for (channel in lostChannels.values) {
            channel.handler?.onClosed(channel)
        }
        reassembler.partial.remove(complete.handle)
        // The dead link's in-flight packets give their credits back; its queued ones are dropped.
        aclCredits += aclOutstanding.remove(complete.handle) ?: 0
        aclQueue.removeAll { it.first == complete.handle }
        // The peer is kept, marked disconnected and unencrypted.
        setPeer(addr) { it.copy(connected = false, encrypted = false) }
        endConfirmation(addr)
        applyAutoScan()
        // Credits returned by the dead link can now send other links' queued frames.
        flushAcl()
    }

    private fun endConfirmation(addr: BdAddr? = null) {
        // With null, any pending confirmation ends; with an address, only a matching one does.
        // pairingEnded gets the address that was waiting.
        val parked = confirming ?: return
        if (addr != null && addr != parked) return
        confirming = null
        pairingEnded?.invoke(parked)
    }

    internal fun publish(status: Status) {
        // The field is set before the listener runs, and the listener is called while the caller
        // holds the host's lock.
        this.status = status
        listener?.invoke(status)
    }

    private fun failWith(error: String) {
        // FAILED and STOPPED are final: a later failure does not overwrite them.
        if (status.phase == Phase.FAILED || status.phase == Phase.STOPPED) return
        publish(status.copy(phase = Phase.FAILED, controller = info, error = error))
    }

    internal fun setPeer(address: BdAddr, update: (PeerStatus) -> PeerStatus) {
        // An unknown address gets a default PeerStatus. Every call publishes, so setPeer(addr) {
        // it } is used only to make that peer current and republish it.
        val status = update(
            peers[address]
                ?: PeerStatus(address, null, false, UsbBtHostPairing.NONE, null, false, null, null, null, emptyList(), emptyList(), 0),
        )
        peers[address] = status
        lastPeer = address
        publish(this.status.copy(peer = status))
    }

    private fun runAuthRetries(now: Long) {
        if (authRetries.isEmpty()) return
        for ((handle, retry) in authRetries) {
            val nextAt = retry.nextAt
            // Resetting nextAt to 0 makes each scheduled retry fire once. A due retry on a link
            // that is already encrypted, or that has no stored key, is not sent.
            if (now >= nextAt && nextAt != 0L) {
                retry.nextAt = 0L
                if (connections.containsKey(handle)) {
                    val addr = connections[handle]!!
                    if (peers[addr]?.encrypted == true) continue
                    if (linkKeys.get(addr) != null) {
                        // Marking the handle as securing and outgoing means success leads to
                        // encryption and then outgoingLinkReady, and a new failure schedules the
                        // next retry.
                        securing.add(handle)
                        outgoing.add(handle)
                        enqueueCommand(
                            HciCommands.command(HciCommands.AUTHENTICATION_REQUESTED, HciCommands.le16(handle and 0xfff)),
                        )
                    }
                }
            }
        }
        // Pruning happens after the loop; removing entries while iterating the map would throw
        // ConcurrentModificationException.
        authRetries.entries.removeAll { (handle, _) -> !connections.containsKey(handle) }
    }

    private fun scheduleAuthRetry(handle: Int, reason: String) {
        val retry = authRetries.getOrPut(handle) { AuthRetry() }
        // Attempts 0 to 4 give 1, 2, 4, 8 and 16 s before the cap, so the delays are 1, 2, 4, 8,
        // then 10 s for every later retry.
        val delay = (1000L shl retry.attempts.coerceIn(0, 4)).coerceAtMost(10_000L)
        retry.attempts++
        retry.nextAt = clock() + delay
        // Logs only the first retry for a given reason and handle.
        if (keptLogged.add("$reason:$handle")) {
            log?.invoke(
                "link $handle kept (#289): $reason; retrying authentication on the same link in " +
                    "${delay / 1000}s (then backoff, cap 10s)",
            )
        }
    }

    private fun flushCommands() {
        // Each send uses one credit. lastCommandAt feeds tick's stall check.
        while (commandCredits > 0 && commandQueue.isNotEmpty()) {
            commandCredits--
            lastCommandAt = clock()

            val packet = commandQueue.removeFirst()
            transport.sendCommand(packet)
        }
    }

    internal fun enqueueCommand(packet: ByteArray) {
        // Commands go out in FIFO order, immediately if a credit is free and otherwise on the next
        // credit grant.
        commandQueue.addLast(packet)
        flushCommands()
    }

    internal fun flushAcl() {
        // Each frame sent raises its handle's outstanding count, which completion reports later
        // reduce.
        while (aclCredits > 0 && aclQueue.isNotEmpty()) {
            val (handle, packet) = aclQueue.removeFirst()
            aclCredits--
            aclOutstanding[handle] = (aclOutstanding[handle] ?: 0) + 1

            transport.sendAcl(packet)
        }
    }

    @Synchronized fun stop() {
        // A failed host stays FAILED. In DISCOVERABLE, a disconnect for every link and a scan-off
        // command are queued; they still wait for command credits.
        if (status.phase == Phase.FAILED) return
        if (status.phase == Phase.DISCOVERABLE) {
            for (handle in connections.keys) {
                enqueueCommand(HciCommands.disconnect(handle))
            }
            enqueueCommand(HciCommands.command(HciCommands.WRITE_SCAN_ENABLE, byteArrayOf(0x00))) // scans off
        }
        // The last peer is republished as unencrypted. Any pending confirmation ends after the
        // STOPPED status is published.
        val peer = lastPeer?.let { peers[it] }?.copy(encrypted = false)
        publish(status.copy(phase = Phase.STOPPED, peer = peer, discoverable = false))
        endConfirmation(null)
    }

    /** Periodic timeouts: init steps, stalled command credits, auth retries and paging. */
    @Synchronized fun tick() {
        val now = clock()
        when (status.phase) {
            // An optional step that gets no answer is skipped. Its credit is restored because no
            // completion will return it.
            Phase.STARTING -> if (now - stepSentAt > 3000L) {
                val step = steps[stepIndex]
                if (step.required) {
                    failWith("timeout:${step.name}")
                } else {
                    commandCredits = 1
                    nextStep()
                }
            }

            Phase.DISCOVERABLE -> {
                // With no credit, queued commands and nothing sent for 2000 ms, one credit is
                // assumed so the queue can move again.
                if (commandCredits == 0 && commandQueue.isNotEmpty() && now - lastCommandAt > 2000L) {
                    commandCredits = 1
                    flushCommands()
                }
                runAuthRetries(now)
                val paged = paging
                // A page unanswered for 15000 ms is dropped, and the peer is republished.
                if (paged != null && now - pagingSince > 15000L) {
                    paging = null
                    pagingSince = 0L
                    setPeer(paged) { it }
                }
            }

            else -> Unit
        }
    }

    /**
     * Both getters take the host's lock, so they can be read from any thread.
     */
    val connectedPeers: Int get() = synchronized(this) { connections.size }
    val isPaging: Boolean get() = synchronized(this) { paging != null }

    /**
     * secure is true only when the peer's encrypted flag is set.
     */
    data class LinkInfo(val handle: Int, val peer: BdAddr, val secure: Boolean)
}
