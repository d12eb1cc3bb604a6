package com.bradelor.app.ui.modules

import com.bradelor.app.ui.RegisterComponentActivity
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.data.vault.VaultCrypto
import com.bradelor.app.data.vault.VaultKeyHolder
import com.bradelor.app.data.vault.VaultPayload
import com.bradelor.app.util.Resource
import com.bradelor.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The vault: master password, an encrypted entry on the stub, the unlock gate, and an admin reset. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class VaultTest {
    @get:Rule(order = 0) val register = RegisterComponentActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private lateinit var stub: StubServer
    private val repo = HomeRepository()

    @Before fun setUp() { stub = loginToStub() }
    @After fun tearDown() { VaultKeyHolder.lock(); stub.stop() }

    @Test fun encryptedEntryUnlockAndAdminReset() {
        assertTrue(runBlocking { VaultKeyHolder.setup("correct-horse") }.isSuccess)
        val folder = runBlocking { repo.createFolder("vault", "网站", null) } as Resource.Success
        // What the vault editor saves: the payload encrypted with the unlocked key.
        val blob = VaultCrypto.encrypt(VaultKeyHolder.encKeyOrNull()!!,
            vaultPayloadToJson(VaultPayload(name = "邮箱", user = "alice", pass = "s3cret-pass")))
        assertTrue(runBlocking { repo.createVaultEntry(blob, folder.data.id) } is Resource.Success)
        assertTrue(eventually { stub.entries().any { it.type == "vault" } })
        val onServer = stub.entries().single { it.type == "vault" }
        val stored = "${onServer.title} ${onServer.content} ${onServer.metadata}"
        assertTrue(stored.contains(blob))
        assertFalse(stored.contains("邮箱") || stored.contains("alice") || stored.contains("s3cret-pass"))

        // Locked: a wrong password is refused and the right one unlocks.
        VaultKeyHolder.lock()
        assertTrue(runBlocking { VaultKeyHolder.unlockWithPassword("wrong-horse") }.isFailure)
        assertTrue(runBlocking { VaultKeyHolder.unlockWithPassword("correct-horse") }.isSuccess)

        // Locked again, the folder's list sits behind the unlock form; unlocking there shows the name.
        VaultKeyHolder.lock()
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "v") {
                composable("v") { ContentListScreen("vault", folder.data.id, "网站", true, emptyList(), nav) }
            }
        }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("解锁密码本").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("correct-horse")
        rule.onNodeWithText("解锁").performClick()
        rule.dumpOnFailure { rule.waitUntil(60_000) { rule.onAllNodesWithText("邮箱").fetchSemanticsNodes().isNotEmpty() } }

        // A failed vault-auth fetch leaves cached params without a verifier: the old password is still checked.
        stub.failOnce += "GET /api/vault/auth"
        assertTrue(runBlocking { VaultKeyHolder.changeMasterPassword("wrong-horse", "stolen") }.isFailure)
        assertTrue(stub.failOnce.isEmpty())

        // After an admin reset a new master password is set and the same key still opens the entry.
        stub.resetVault("admin")
        VaultKeyHolder.lock()
        VaultKeyHolder.refreshSetup()
        assertTrue(eventually { VaultKeyHolder.state.value == VaultKeyHolder.State.NeedsNewPassword })
        assertTrue(runBlocking { VaultKeyHolder.resetMasterPassword("battery-staple") }.isSuccess)
        val entry = runBlocking { repo.entriesInFolderSnapshot("vault", folder.data.id) }.single()
        assertEquals("邮箱", decryptVaultPayload(entry.metadata)?.name)
    }
}
