package ru.renteria.exitonleave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import example.ExampleHost;
import launchercontrol.ControlServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LeaseTest {
    private ExampleHost host;

    @AfterEach
    void stopServer() {
        host.stop();
    }

    private static boolean kicked(ServerPlayer player) {
        return !player.f_8906_.m_6198_();
    }

    private ServerPlayer connect(UUID uuid) {
        return host.connect(host.player("Steve", uuid));
    }

    @Test
    void leaseFileIsReadDeletedAndItsTokenSentOnEveryLogin() throws Exception {
        host = Fixture.hostWithListedLease('h');
        var uuid = UUID.randomUUID();
        var player = connect(uuid);
        // The file is already gone once the client connects, yet the reconnect below is admitted,
        // so the client resends the token it read.
        assertFalse(Files.exists(Fixture.leaseFile()));
        Fixture.tickUntil(host, () -> Fixture.admitted(player));
        host.logout(player);

        var reconnected = connect(uuid);
        Fixture.tickUntil(host, () -> Fixture.admitted(reconnected));
    }

    @Test
    void unlistedLeaseIsKickedAsRevoked() throws Exception {
        host = Fixture.host(Fixture.leaseJson(Fixture.token('u')));
        var player = connect(UUID.randomUUID());
        Fixture.tickUntil(host, () -> kicked(player));
        // A well-formed token that leases.txt does not list is answered as revoked.
        assertEquals(AdmissionState.MESSAGE_REVOKED, Fixture.kickMessage(player));
    }

    @Test
    void malformedLeaseIsKicked() throws Exception {
        host = Fixture.host(Fixture.leaseJson("too-short"));
        var player = connect(UUID.randomUUID());
        Fixture.tickUntil(host, () -> kicked(player));
        // A token of the wrong form is kicked as lacking the launcher, not as revoked.
        assertEquals(AdmissionState.MESSAGE_REQUIRES_LAUNCHER, Fixture.kickMessage(player));
    }

    @Test
    void noAnswerOrAnotherStatusKeepsThePlayerQuarantinedAndIsRetried() throws Exception {
        host = Fixture.hostWithListedLease('r');
        int port = Fixture.control.getAddress().getPort();
        Fixture.control.stop(0);
        ServerPlayer player;
        try {
            player = connect(UUID.randomUUID());
            for (int tick = 0; tick < 10; tick++) {
                host.tick();
                Thread.sleep(10);
            }
            var answered = new AtomicInteger();
            var failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            failing.createContext("/", exchange -> {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                answered.incrementAndGet();
            });
            failing.start();
            Fixture.tickUntil(host, () -> answered.get() == 1);
            failing.stop(0);
            // Neither a missing answer nor a 503 decides the session: the player stays
            // quarantined.
            assertFalse(Fixture.admitted(player) || kicked(player));
        } finally {
            Fixture.control = ControlServer.start(port, Fixture.LEASES, null, null);
        }
        Fixture.tickUntil(host, () -> Fixture.admitted(player));
        assertNull(Fixture.kickMessage(player));
    }

    @Test
    void admittedLeaseKicksAnyOtherPlayerButLetsItsOwnRejoin() throws Exception {
        host = Fixture.hostWithListedLease('p');
        var owner = UUID.randomUUID();
        var first = connect(owner);
        Fixture.tickUntil(host, () -> Fixture.admitted(first));

        var other = connect(UUID.randomUUID());
        Fixture.tickUntil(host, () -> kicked(other));
        // The same token sent for a second UUID is refused as replayed, while the owning UUID may
        // still rejoin with it.
        assertEquals(AdmissionState.MESSAGE_REPLAYED, Fixture.kickMessage(other));

        var rejoined = connect(owner);
        Fixture.tickUntil(host, () -> Fixture.admitted(rejoined));
        // A different, unlisted token sent during the admitted owner's session gets that session
        // kicked.
        LauncherLeaseNetwork.sendLeaseToServer(Fixture.token('x'));
        Fixture.tickUntil(host, () -> kicked(rejoined));
    }
}
