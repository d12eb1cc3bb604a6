/*
 * Drives HomeRepository end to end against a StubServer, checking both sides: the local rows
 * reached through AppModules.db's entry DAO and the settings' folder map, and what the server
 * itself now holds. setUp follows the app's startup order. AppModules.init and ApiClient.init with
 * a persistent cookie jar come first, then the server starts and ApiClient.baseUrl is pointed at
 * its address. Each test then calls repository methods, sometimes with the server switched offline
 * or changed behind the repository's back. It asserts on the Resource or Result returned, on DAO
 * rows and on the server's entries, folders, shares, records and profiles. tearDown stops the
 * server, so every test begins with a new one.
 */
package com.bradelor.app.data.repository

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.DeleteEntriesRequest
import com.bradelor.app.data.model.HealthProfile
import com.bradelor.app.data.model.MedItem
import com.bradelor.app.data.model.ReminderRecord
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.remote.PersistentCookieJar
import com.bradelor.app.data.sync.RealtimeSync
import com.bradelor.app.util.Resource
import com.bradelor.stub.StubServer
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The repository as the app calls it, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class HomeRepositoryTest {
    private lateinit var server: StubServer
    private val repo = HomeRepository()
    private val dao get() = AppModules.db.entryDao()

    @Before fun setUp() {
        // as HomeApplication.onCreate does
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppModules.init(app)
        ApiClient.init(app, PersistentCookieJar(app))
        server = StubServer.start()
        // The server's address is only known once it has started, so baseUrl is set after
        // StubServer.start.
        ApiClient.baseUrl = server.baseUrl
    }

    @After fun tearDown() = server.stop()

    /**
     * Asserts success here, so a failed login stops the test at this point rather than at some
     * later, less obvious assertion.
     */
    private suspend fun login() = assertTrue(repo.login("admin", "admin123") is Resource.Success)

    /**
     * The cast throws for a Resource.Error, which fails the test at the call site, so the rest of
     * a test can read results directly.
     */
    private fun <T> Resource<T>.data(): T = (this as Resource.Success).data

    @Test fun loginWrongPasswordAndLogout() = runBlocking {
        // A rejected password returns Error with the server's message, keeps no session cookie and
        // does not set sessionExpired.
        assertEquals("用户名或密码错误", (repo.login("admin", "nope") as Resource.Error).message)
        assertFalse(ApiClient.hasSession())
        assertFalse(HomeRepository.sessionExpired)

        assertEquals("admin", repo.login("admin", "admin123").data().role)
        assertEquals("admin", repo.me().data()?.username)
        // The stub is expected to hold exactly two accounts.
        assertEquals(2, repo.listUsers().data().size)

        repo.logout()
        assertFalse(ApiClient.hasSession())
        // the server no longer knows the session: a 401 marks it expired
        assertTrue(repo.me() is Resource.Error)
        assertTrue(HomeRepository.sessionExpired)

        // another account: the previous account's local data is wiped
        repo.createMetaEntry("diary", "管理员的日记", null, emptyMap(), null)
        assertTrue(repo.login("mom", "mom123") is Resource.Success)
        // A successful login clears the expired flag that the 401 set above.
        assertFalse(HomeRepository.sessionExpired)
        assertTrue(dao.unsynced().isEmpty())
    }

    @Test fun entriesSyncBothWaysWithDeleteAndMove() = runBlocking {
        login()
        // While the stub is offline, the entry is still created locally and returned as Success.
        // Only sync fails, and that failure flips RealtimeSync.offline to true.
        server.offline = true
        val local = repo.createMetaEntry("diary", "离线日记", "今天下雨", mapOf("mood" to "ok"), null).data()
        assertTrue(repo.sync() is Resource.Error)
        assertTrue(RealtimeSync.offline.value)

        server.offline = false
        // Added on the server after the local entry, so the next sync has to push one entry and
        // pull the other.
        server.addEntry("admin", "doc", "服务端文档")
        assertTrue(repo.sync() is Resource.Success)
        assertFalse(RealtimeSync.offline.value)
        assertEquals("今天下雨", server.entries().single { it.title == "离线日记" }.content)
        val pulled = repo.entriesFlow("doc", null).first().single { it.title == "服务端文档" }
        // an entry in no folder is listed under the default folder
        assertEquals(1, repo.listFolders("doc").data().folders.single { it.isDefault }.count)

        val folder = repo.createFolder("doc", "归档").data()
        assertTrue(repo.moveEntries(listOf(pulled.id), folder.id) is Resource.Success)
        assertEquals(folder.id, dao.getEntry(pulled.id)?.folderId)
        // folder.id is the local id. folderMap maps it to the server's folder id, and the server's
        // copy of the entry must carry that remote id, so moveEntries both pushed the move and
        // resolved the folder mapping.
        assertEquals(AppModules.settings.folderMap()[folder.id], server.entries().single { it.title == "服务端文档" }.folder_id)

        // No sync runs between delete and the checks, so the row and the server copy are both gone
        // as soon as deleteEntry returns.
        assertTrue(repo.deleteEntry(local.id) is Resource.Success)
        assertNull(dao.getEntry(local.id))
        assertTrue(server.entries().none { it.title == "离线日记" })
    }

    @Test fun entryWithAttachmentCreatedOfflineIsUploadedWithIt() = runBlocking {
        // A three-byte file in the cache dir is staged under draft key "draft-1" and the entry is
        // created before login. Both therefore stay local until the sync after login uploads the
        // entry together with its file.
        val src = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "发票.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val (staged, err) = repo.stageAttachments("draft-1", "doc", 0, listOf(Uri.fromFile(src)))
        assertNull(err)
        repo.createFilesEntry("doc", "发票", null, staged, null, emptyMap(), "draft-1").data()
        login()
        repo.sync()
        // The server entry's metadata lists the attachment with its original name and a path, and
        // the bytes stored at that path must equal the three written above.
        val att = server.entries().single().metadata.getAsJsonArray("attachments").single().asJsonObject
        assertEquals("发票.jpg", att.get("name").asString)
        assertArrayEquals(byteArrayOf(1, 2, 3), server.fileBytes(att.get("path").asString))
    }

    /**
     * The entry starts on the server, is pulled, and is then deleted straight through
     * ApiClient.api, bypassing the repository. The next sync must notice it is gone and drop the
     * local row.
     */
    @Test fun entryDeletedOnServerIsPrunedOnPull() = runBlocking {
        val gone = server.addEntry("admin", "item", "旧台灯")
        login()
        repo.sync()
        // byRemoteId finds the local row for a server id. That row has its own local id, which is
        // used for the final lookup.
        val local = dao.byRemoteId(gone.id)!!
        ApiClient.api.deleteEntries(DeleteEntriesRequest(listOf(gone.id)))
        repo.sync()
        assertNull(dao.getEntry(local.id))
    }

    /**
     * createFolder only makes the folder locally. The sync gives it a remote id in folderMap,
     * while the rename and delete that follow reach the server without a further sync.
     */
    @Test fun folderCreateRenameDelete() = runBlocking {
        login()
        val f = repo.createFolder("item", "工具").data()
        repo.sync()
        val remoteId = AppModules.settings.folderMap().getValue(f.id)
        assertEquals("工具", server.folders().single { it.id == remoteId }.name)

        assertTrue(repo.renameFolder(f.id, "五金") is Resource.Success)
        // single() also proves that the rename did not create a second folder on the server.
        assertEquals("五金", server.folders().single().name)
        assertEquals("五金", repo.listFolders("item").data().folders.single().name)

        assertTrue(repo.deleteFolder(f.id) is Resource.Success)
        assertTrue(server.folders().isEmpty())
        assertTrue(repo.listFolders("item").data().folders.isEmpty())
    }

    @Test fun shareCreatedAndListed() = runBlocking {
        login()
        val f = repo.createFolder("doc", "证件").data()
        // The local folder id is turned into a server folder id, which createShare needs. The !!
        // fails the test if none is returned.
        val remoteId = repo.ensureRemoteFolderFor("doc", f.id)!!
        assertTrue(repo.createShare(null, remoteId, listOf("u-mom"), 7) is Resource.Success)
        val share = repo.listShares("mine").data().single()
        assertEquals(remoteId, share.folderId)
        assertEquals("u-mom", share.sharedWith)
    }

    @Test fun reminderRecordSavedListedDeleted() = runBlocking {
        login()
        val due = LocalDate.now().plusDays(3).toString()
        // For this memo, the effective due date read back is the stored dueDate itself.
        val saved = repo.saveReminderRecord(ReminderRecord(kind = "memo", title = "交水费", dueDate = due, remindDays = 5)).data()
        assertEquals(saved.id, server.reminderRecords().single().id)
        // getReminders returns a Kotlin Result and reminders() a Resource, so the two are
        // unwrapped differently.
        assertEquals(listOf("交水费"), repo.getReminders().getOrThrow().map { it.title })
        assertEquals(due, repo.reminders().data().single().effectiveDue)

        assertTrue(repo.deleteReminder(saved.id).isSuccess)
        assertTrue(server.reminderRecords().isEmpty())
        assertTrue(repo.getReminders().getOrThrow().isEmpty())
    }

    @Test fun healthProfileSavedReadBackAndSynced() = runBlocking {
        login()
        val p = HealthProfile(member = "奶奶", age = "75", bloodType = "A", meds = listOf(MedItem("降压药")))
        // The saved profile is readable straight from the repository, while the server copy is
        // only checked after an explicit sync.
        assertTrue(repo.saveHealthProfile(p) is Resource.Success)
        assertEquals(listOf("奶奶"), repo.healthMembers())
        assertEquals("A", repo.healthProfile("奶奶").bloodType)
        repo.sync()
        assertEquals("75", server.profiles().getValue("奶奶").get("age").asString)
    }

    @Test fun fileEntryBytesDownloadedForViewing() = runBlocking {
        val bytes = "%PDF-1.4 体检报告".toByteArray()
        // A server entry with a PDF body and extension, so the client sees one attachment.
        server.addEntry("admin", "doc", "体检报告", file = bytes, ext = "pdf")
        login()
        repo.sync()
        val e = repo.entriesFlow("doc", null).first().single()
        // on-demand sync (the default) pulls no file body
        assertNull(e.localFile)
        // ensureLocalAttachment downloads the body on demand and returns the local file path,
        // whose contents must equal the bytes sent.
        val path = repo.ensureLocalAttachment(e.id, e.attachments.single()).data()
        assertArrayEquals(bytes, File(path).readBytes())
    }
}
