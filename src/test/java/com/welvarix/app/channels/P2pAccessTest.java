/*
 * Checks who may hold a P2P connection through NinjaP2pBackend. Tests create backends through
 * backend(), which records each one so the @After method disconnects all of them and frees any
 * slot a test took. refusal() calls connect and hands back the exception's message, and fails the
 * test if connect is accepted. The first test covers a slot that is already owned, the second
 * covers refused logins and empty catalogues leaving the slot free, and the third drives
 * NinjaTvbusEngine directly to reach its guard errors.
 */
package com.welvarix.app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** Who may connect: the ownership slot, refused accounts and catalogues, the SDK auth guard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class P2pAccessTest {
    /**
     * The tests compare the app's messages by exact text, so any change to the app's wording has
     * to be made here as well.
     */
    private static final String P2P_FAILED = "Não foi possível conectar ao P2P. Confira o acesso e tente novamente.";
    private static final String OTT_FAILED = "Não foi possível conectar ao OTT+. Confira o acesso e tente novamente.";
    /**
     * Raised whenever the slot is already owned by a connected backend, whether the caller is
     * another instance or the owner itself signing in with a different account.
     */
    private static final String SWITCH = "Saia do P2P antes de trocar de conta.";
    /**
     * Every backend created during one test, kept so that disconnect() can release it afterwards.
     */
    private final List<NinjaP2pBackend> backends = new ArrayList<>();

    @BeforeClass public static void server() throws Exception { StubServer.start(); }

    /**
     * Runs after each test so that a backend left connected cannot keep its slot into the next
     * test. It also calls disconnect on backends that never connected.
     */
    @After public void disconnect() { for (NinjaP2pBackend backend : backends) backend.disconnect(); }

    private NinjaP2pBackend backend(P2pProviderDescriptor provider) {
        NinjaP2pBackend backend = new NinjaP2pBackend(RuntimeEnvironment.getApplication(), provider);
        backends.add(backend);
        return backend;
    }

    /**
     * The first connect argument is passed as an empty string for every account.
     */
    private static String refusal(NinjaP2pBackend backend, String user, String password) {
        try {
            backend.connect("", user, password);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("connect of " + user + " should fail");
        // fail throws, so this line is never reached, but the compiler still needs a return after
        // the try.
        return null;
    }

    /**
     * Two ninja backends compete for one slot. After the owner disconnects, that instance is
     * finished and refuses to connect with a cancel message, while a freshly created instance can
     * take the slot.
     */
    @Test public void secondAccountIsRefusedWhileTheSlotIsOwned() throws Exception {
        NinjaP2pBackend first = backend(P2pProviderDescriptor.ninja());
        first.connect("", "ana.p2p", "canal2026");
        NinjaP2pBackend second = backend(P2pProviderDescriptor.ninja());
        assertEquals(SWITCH, refusal(second, "sdk.p2p", "canal2026"));
        assertFalse(second.isConnected());
        assertEquals("the same instance cannot switch either", SWITCH, refusal(first, "vazio.p2p", "canal2026"));
        assertTrue(first.isConnected());
        // Two OTT+ backends share the P2SUIT slot.
        backend(P2pProviderDescriptor.ottPlus()).connect("", "ana.ott", "canal2026");
        // The refusal holds even when the second instance uses the same account as the owner.
        assertEquals(SWITCH, refusal(backend(P2pProviderDescriptor.ottPlus()), "ana.ott", "canal2026"));

        first.disconnect();
        assertEquals("a disconnected backend is done", "Conexão P2P cancelada.", refusal(first, "ana.p2p", "canal2026"));
        NinjaP2pBackend third = backend(P2pProviderDescriptor.ninja());
        third.connect("", "ana.p2p", "canal2026");
        assertTrue(third.isConnected());
    }

    /**
     * Wrong passwords, unknown, refused and empty-catalogue accounts all get the provider's
     * generic failure text, and a blank password gets its own prompt. The two connects at the end
     * only succeed if none of those attempts left its slot owned; otherwise they would throw
     * SWITCH.
     */
    @Test public void refusedLoginsAndCataloguesReleaseTheSlot() throws Exception {
        assertEquals(P2P_FAILED, refusal(backend(P2pProviderDescriptor.ninja()), "ana.p2p", "errada"));
        assertEquals(P2P_FAILED, refusal(backend(P2pProviderDescriptor.ninja()), "desconhecido", "canal2026"));
        assertEquals(P2P_FAILED, refusal(backend(P2pProviderDescriptor.ninja()), "recusado.p2p", "canal2026"));
        assertEquals("empty catalogue", P2P_FAILED,
                refusal(backend(P2pProviderDescriptor.ninja()), "vazio.p2p", "canal2026"));
        // A password made only of spaces counts as empty.
        assertEquals("Preencha usuário e senha do P2P.", refusal(backend(P2pProviderDescriptor.ninja()), "ana.p2p", "  "));
        // The OTT+ provider's own refusal reaches the screen as it is.
        assertEquals("O OTT+ recusou este acesso. Fale com o seu provedor.",
                refusal(backend(P2pProviderDescriptor.ottPlus()), "recusado.ott", "canal2026"));
        assertEquals(OTT_FAILED, refusal(backend(P2pProviderDescriptor.ottPlus()), "ana.ott", "errada"));
        assertEquals(OTT_FAILED, refusal(backend(P2pProviderDescriptor.ottPlus()), "vazio.ott", "canal2026"));
        // None of those kept a slot.
        backend(P2pProviderDescriptor.ninja()).connect("", "ana.p2p", "canal2026");
        backend(P2pProviderDescriptor.ottPlus()).connect("", "ana.ott", "canal2026");
    }

    /**
     * Going through the backend, SDK-auth accounts only show the generic text. The engine itself
     * throws SDK_PACKAGE_GUARD_FAILED from configure, and because that configure never completed,
     * open then refuses the engine as not configured.
     */
    @Test public void sdkAuthAccountsAreRefusedByTheAdapterGuard() throws Exception {
        assertEquals(P2P_FAILED, refusal(backend(P2pProviderDescriptor.ninja()), "sdk.p2p", "canal2026"));
        assertEquals(OTT_FAILED, refusal(backend(P2pProviderDescriptor.ottPlus()), "sdk.ott", "canal2026"));

        // The engine is built directly on the ninja transport slot instead of through backend(),
        // so the @After loop never touches it.
        NinjaTvbusEngine engine = new NinjaTvbusEngine(RuntimeEnvironment.getApplication(),
                NinjaTvbusEngine.TransportSlot.NINJA);
        try {
            engine.configure(new NinjaClient.SdkAuth("https://p2p-provider.example/sdk/v1", "00", "01", "02", "", "0a"),
                    "sdk.p2p", "canal2026", "p2p-provider.example", "0b", "0c", "0d");
            fail("guard passed");
        } catch (IllegalStateException e) {
            assertEquals("SDK_PACKAGE_GUARD_FAILED", e.getMessage());
        }
        try {
            engine.open("tvbus://p2pQm2xE4pR9", null);
            fail("an unconfigured engine played");
        } catch (IllegalStateException e) {
            assertEquals("P2P_ENGINE_NOT_CONFIGURED", e.getMessage());
        }
    }
}
