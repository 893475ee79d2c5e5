/*
 * The app's start. onStartCommand runs VehicleDiscovery over the ENET networks; once the car
 * answers, a worker thread runs the checks over the car's network and sets going each relay whose
 * setting the Intent carries: IdentProxy and TcpRelay on every VPN address for the allowed peers,
 * the reverse SSH tunnel, and the ZeroTier node with its responder, relay and diagnostics pages.
 * Every log line goes to android.util.Log and to DiagnosticsHttpServer. onDestroy closes it all.
 */
package ro.solvefen.remoteenet

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import ro.solvefen.remoteenet.network.DiscoveredVehicle
import ro.solvefen.remoteenet.network.EnetNetwork
import ro.solvefen.remoteenet.network.IdentProxy
import ro.solvefen.remoteenet.network.Ipv4
import ro.solvefen.remoteenet.network.MguReader
import ro.solvefen.remoteenet.network.NetDiag
import ro.solvefen.remoteenet.network.NetworkRouteProbe
import ro.solvefen.remoteenet.network.SshTunnel
import ro.solvefen.remoteenet.network.SshTunnelConfig
import ro.solvefen.remoteenet.network.TcpRelay
import ro.solvefen.remoteenet.network.TunnelForward
import ro.solvefen.remoteenet.network.VehicleDiscovery
import ro.solvefen.remoteenet.zt.ZtDiagnosticsServer
import ro.solvefen.remoteenet.zt.ZtIdentProxy
import ro.solvefen.remoteenet.zt.ZtNode
import ro.solvefen.remoteenet.zt.ZtTcpRelay
import java.io.Closeable
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Shared between the main thread, which runs onStartCommand and onDestroy, and the single worker
 * thread, which runs onVehicle.
 */
class RemoteEnetService : Service() {
    /**
     * Holds every part started through own, in start order; the copy-on-write list lets the worker
     * add while onDestroy iterates a snapshot.
     */
    private val started = CopyOnWriteArrayList<Closeable>()
    /**
     * One thread, so queued onVehicle runs, and the start parts inside each, run one after
     * another.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set first in onDestroy; the worker reads it between parts, own reads it after each start,
     * and the ZeroTier waits are given it.
     */
    @Volatile private var destroyed = false
    private var discovery: VehicleDiscovery? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the first start command counts: later Intents and their extras are ignored while a
        // discovery exists.
        if (discovery != null) return START_NOT_STICKY
        // A null Intent or one without extras gives an empty Bundle, so every setting reads as
        // null and each start part returns at once.
        val settings = intent?.extras ?: Bundle()
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        // Each found car is passed to the worker, so the checks and relay starts run off the main
        // thread; an empty round is logged as "no ENET network".
        discovery = own(VehicleDiscovery(
            interfaces = { EnetNetwork.discover(connectivity) },
            onVehicle = { car -> worker.execute { onVehicle(car, settings, connectivity) } },
            onRound = { round ->
                log("ENET_ROUND · " + round.joinToString(", ") {
                    "${it.interfaceName} ${it.address.hostAddress}/${it.prefixLength}"
                }.ifEmpty { "no ENET network" })
            },
            log = ::log,
        )) { it.start() }
        return START_NOT_STICKY
    }

    private fun onVehicle(car: DiscoveredVehicle, settings: Bundle, connectivity: ConnectivityManager) {
        val enet = car.enet
        log("CAR_FOUND · VIN ${car.vin} · MAC ${car.mac} · ${car.ip.hostAddress} via ${enet.interfaceName}")
        // These checks only log; none of their results stops the start parts below.
        NetworkRouteProbe.run(enet.network, enet.address, car.ip, ::log)
        NetDiag.dump(enet.interfaceName, car.ip, ::log)
        val mgu = MguReader.read(enet.network, enet.address, car.ip, log = ::log)
        // A null from read skips the SSH port check.
        if (mgu != null) {
            val open = MguReader.isPortOpen(enet.network, enet.address, mgu, log = ::log)
            log("MGU_IP · ${mgu.hostAddress} · SSH port ${if (open) "open" else "closed"}")
        }
        // The parts run in a fixed order, each in its own try, so an exception in one is logged as
        // START_FAIL and the next part still runs.
        for (part in listOf(::startPeerRelays, ::startSshTunnel, ::startZeroTier)) {
            if (destroyed) return
            try {
                part(car, settings, connectivity)
            } catch (e: Exception) {
                // Once destroyed, failures are not logged: shutdownNow and the closing of parts
                // can make a part that is still running throw.
                if (!destroyed) log("START_FAIL · ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    private fun startPeerRelays(car: DiscoveredVehicle, settings: Bundle, connectivity: ConnectivityManager) {
        val text = settings.getString(EXTRA_PEERS) ?: return
        val invalid = Ipv4.invalidTokens(text)
        if (invalid.isNotEmpty()) log("PEERS_INVALID · ${invalid.joinToString(", ")}")
        val peers = Ipv4.parseList(text).toSet()
        // One identity proxy and one TCP relay per VPN address; if there is no VPN address,
        // nothing starts and nothing is logged.
        for (vpn in EnetNetwork.discoverVpn(connectivity)) {
            own(IdentProxy(vpn.address, peers, car, ::log)) { it.start() }
            // Listens on ENET_PORT at the VPN address and connects to the same port on the car
            // over the ENET network, from the ENET address.
            own(TcpRelay(vpn.address, MguReader.ENET_PORT, peers, car.ip, MguReader.ENET_PORT,
                car.enet.network, car.enet.address, ::log)) { it.start() }
        }
    }

    private fun startSshTunnel(car: DiscoveredVehicle, settings: Bundle, connectivity: ConnectivityManager) {
        val host = settings.getString(EXTRA_SSH_HOST) ?: return
        // Host and user are required, and either missing ends the part. The port defaults to 22,
        // also when the extra was put as another type. The remote bind defaults to 127.0.0.1.
        val config = SshTunnelConfig(host, settings.getInt(EXTRA_SSH_PORT, 22),
            settings.getString(EXTRA_SSH_USER) ?: return, settings.getString(EXTRA_SSH_REMOTE_BIND) ?: "127.0.0.1")
        val keyDir = File(filesDir, "ssh")
        log("SSH_PUBLIC_KEY · ${SshTunnel.publicKey(keyDir)}")
        // The SSH session uses the active network, while the single forward reaches the car's
        // ENET_PORT over the ENET network.
        own(SshTunnel(config, keyDir, connectivity.activeNetwork, car.enet.network, car.enet.address,
            listOf(TunnelForward(MguReader.ENET_PORT, car.ip.hostAddress!!, MguReader.ENET_PORT, true)), ::log)) {
            it.start()
        }
    }

    private fun startZeroTier(car: DiscoveredVehicle, settings: Bundle, connectivity: ConnectivityManager) {
        val text = settings.getString(EXTRA_ZT_NETWORK) ?: return
        // `return log(...)` compiles because log returns Unit, as this function does; a join that
        // gives no address returns with no log line here.
        val network = ZtNode.parseNetworkId(text) ?: return log("ZT_NETWORK_INVALID · $text")
        ZtNode.ensureStarted(File(filesDir, "zerotier"), listOf(car.enet.interfaceName), ::log)
        if (!ZtNode.awaitOnline(60_000) { destroyed }) return log("ZT_OFFLINE · node ${ZtNode.nodeIdHex()}")
        val ip = ZtNode.joinAndAwaitIp(network, 300_000, { destroyed }, ::log) ?: return
        log("ZT_ONLINE · node ${ZtNode.nodeIdHex()} · $ip")
        // These start only after the node has an address; the diagnostics server is started with
        // that address.
        own(ZtIdentProxy(car, ::log)) { it.start() }
        own(ZtTcpRelay(MguReader.ENET_PORT, car.ip, MguReader.ENET_PORT, car.enet.network, car.enet.address, ::log)) {
            it.start()
        }
        own(ZtDiagnosticsServer(log = ::log)) { it.start(ip) }
    }

    /** Starts [part] and keeps it for onDestroy; one that starts after onDestroy is closed at once. */
    private fun <T : Closeable> own(part: T, start: (T) -> Unit): T {
        // start runs before the part is kept, so if start throws, own throws too and the part is
        // not added to started.
        start(part)
        started += part
        // Covers onDestroy running between start and the add: its close loop has already passed,
        // so the part is closed here.
        if (destroyed) part.close()
        return part
    }

    private fun log(line: String) {
        // Each line also goes to DiagnosticsHttpServer, which keeps the last 300 lines for its
        // page.
        Log.i(TAG, line)
        DiagnosticsHttpServer.record(line)
    }

    override fun onDestroy() {
        destroyed = true
        // Interrupts the running onVehicle and drops any queued ones.
        worker.shutdownNow()
        // runCatching lets every part close even if one close throws.
        started.forEach { runCatching { it.close() } }
        started.clear()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RemoteEnet"
        /** Allowed peers: an IPv4 list, separated by commas, semicolons or spaces. */
        const val EXTRA_PEERS = "peers"
        const val EXTRA_SSH_HOST = "ssh_host"
        const val EXTRA_SSH_PORT = "ssh_port"
        const val EXTRA_SSH_USER = "ssh_user"
        const val EXTRA_SSH_REMOTE_BIND = "ssh_remote_bind"
        /** ZeroTier network id, 16 hex digits. */
        const val EXTRA_ZT_NETWORK = "zt_network"
    }
}
