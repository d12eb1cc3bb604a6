/*
 * Declares the server's REST endpoints as suspend Retrofit calls, obtained through ApiClient.api,
 * so every call passes through its interceptor. Paths have no leading slash and resolve under the
 * base URL that ApiClient ends with "/". Nullable @Query arguments left null are omitted from the
 * URL by Retrofit, so a null default means the filter is not sent. JSON bodies go through the Gson
 * converter. Binary uploads take a raw RequestBody and carry their metadata, such as title, ext
 * and folder, as query parameters.
 */
package com.bradelor.app.data.remote

import com.bradelor.app.data.model.AdminShareUpdateRequest
import com.bradelor.app.data.model.CreateEntryRequest
import com.bradelor.app.data.model.CreateFolderRequest
import com.bradelor.app.data.model.CreateShareRequest
import com.bradelor.app.data.model.DeleteEntriesRequest
import com.bradelor.app.data.model.LoginRequest
import com.bradelor.app.data.model.MoveFolderRequest
import com.bradelor.app.data.model.MoveRequest
import com.bradelor.app.data.model.ReminderRecordResponse
import com.bradelor.app.data.model.ReminderRecordsResponse
import com.bradelor.app.data.model.RemindersResponse
import com.bradelor.app.data.model.RenameFolderRequest
import com.bradelor.app.data.model.SharesResponse
import com.bradelor.app.data.model.TagsResponse
import com.bradelor.app.data.model.UpdateEntryRequest
import com.bradelor.app.data.model.UsersResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * A 401 from this path is the one the ApiClient interceptor does not turn into the
     * session-expired flag. The reply carries ok, user or error.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): ApiUserResponse

    @POST("api/auth/logout")
    suspend fun logout(): SimpleResponse

    @GET("api/auth/me")
    suspend fun me(): MeResponse

    /**
     * Every filter is optional. Calling listEntries() with no arguments sends no query at all,
     * while offset pages through the results.
     */
    @GET("api/entries")
    suspend fun listEntries(
        @Query("q") q: String? = null,
        @Query("type") type: String? = null,
        @Query("folder_id") folderId: String? = null,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("offset") offset: Int? = null,
        // 排除指定文件夹下的条目。
        @Query("exclude_folder_id") excludeFolderId: String? = null,
        // 以指定用户身份查看条目。
        @Query("as") asUser: String? = null,
    ): EntriesResponse

    /**
     * The explicit Content-Type header takes precedence over the media type Retrofit would
     * otherwise use for the body.
     */
    @Headers("Content-Type: application/json")
    @POST("api/entries")
    suspend fun createEntry(@Body body: CreateEntryRequest): EntryResponse

    /**
     * The same {id} path is used by replaceFile, and only the Content-Type and body shape differ.
     */
    @Headers("Content-Type: application/json")
    @PUT("api/entries/{id}")
    suspend fun updateEntry(
        @Path("id") id: String,
        @Body body: UpdateEntryRequest,
    ): EntryResponse

    /**
     * Same path as createEntry, but the body is raw bytes sent as octet-stream. Here type, title,
     * ext and folderId are required, and only tags may be null.
     */
    @Headers("Content-Type: application/octet-stream")
    @POST("api/entries")
    suspend fun uploadFile(
        @Query("type") type: String,
        @Query("title") title: String,
        @Query("ext") ext: String,
        @Query("folder_id") folderId: String,
        @Query("tags") tags: String? = null,
        @Body body: RequestBody,
    ): EntryResponse

    // 原始字节以 application/octet-stream 上传，覆盖条目文件。
    @Headers("Content-Type: application/octet-stream")
    @PUT("api/entries/{id}")
    suspend fun replaceFile(
        @Path("id") id: String,
        @Query("type") type: String,
        @Query("title") title: String?,
        @Query("ext") ext: String,
        @Query("folder_id") folderId: String?,
        @Query("tags") tags: String? = null,
        @Body body: RequestBody,
    ): EntryResponse

    @HTTP(method = "DELETE", path = "api/entries/{id}", hasBody = false)
    suspend fun deleteEntry(@Path("id") id: String): SimpleResponse

    /**
     * Bulk deletion is a POST with a JSON id list instead of a DELETE, because it needs a body.
     */
    @Headers("Content-Type: application/json")
    @POST("api/entries/delete")
    suspend fun deleteEntries(@Body body: DeleteEntriesRequest): SimpleResponse

    /**
     * Moves several entries in one request described by MoveRequest.
     */
    @Headers("Content-Type: application/json")
    @POST("api/entries/move")
    suspend fun moveEntries(@Body body: MoveRequest): SimpleResponse

    /**
     * parent defaults to the literal "root". Passing null explicitly drops the parameter from the
     * URL instead.
     */
    @GET("api/folders")
    suspend fun listFolders(
        @Query("type") type: String,
        @Query("parent") parent: String? = "root",
    ): FoldersResponse

    /**
     * Creates a folder from a JSON CreateFolderRequest body.
     */
    @Headers("Content-Type: application/json")
    @POST("api/folders")
    suspend fun createFolder(@Body body: CreateFolderRequest): FolderResponse

    /**
     * Deletes a folder by id with no request body.
     */
    @HTTP(method = "DELETE", path = "api/folders/{id}", hasBody = false)
    suspend fun deleteFolder(@Path("id") id: String): SimpleResponse

    // 移动文件夹与重命名共用 PUT /api/folders/:id，仅请求体不同。
    @Headers("Content-Type: application/json")
    @PUT("api/folders/{id}")
    suspend fun moveFolder(
        @Path("id") id: String,
        @Body body: MoveFolderRequest,
    ): SimpleResponse

    // 重命名文件夹。
    @Headers("Content-Type: application/json")
    @PUT("api/folders/{id}")
    suspend fun renameFolder(
        @Path("id") id: String,
        @Body body: RenameFolderRequest,
    ): SimpleResponse

    /**
     * Takes no parameters.
     */
    @GET("api/users")
    suspend fun listUsers(): UsersResponse

    /**
     * type is required, so tags are always requested for one type.
     */
    @GET("api/tags")
    suspend fun listTags(@Query("type") type: String): TagsResponse

    /**
     * mode is sent verbatim as the only query parameter.
     */
    @GET("api/shares")
    suspend fun listShares(@Query("mode") mode: String): SharesResponse

    /**
     * Only SimpleResponse comes back, so callers reload listShares to see the new share.
     */
    @Headers("Content-Type: application/json")
    @POST("api/shares")
    suspend fun createShare(@Body body: CreateShareRequest): SimpleResponse

    /**
     * Any combination of the three filters may be sent. With all three null, the DELETE carries no
     * query.
     */
    @DELETE("api/shares")
    suspend fun revokeShare(
        @Query("entry_id") entryId: String? = null,
        @Query("folder_id") folderId: String? = null,
        @Query("target") target: String? = null,
    ): SimpleResponse

    // 管理员按共享 ID 修改 / 删除单条共享。
    @Headers("Content-Type: application/json")
    @PUT("api/shares/{id}")
    suspend fun adminUpdateShare(
        @Path("id") id: String,
        @Body body: AdminShareUpdateRequest,
    ): SimpleResponse

    /**
     * Targets one share by its own id, unlike revokeShare, which selects by entry, folder or
     * target.
     */
    @DELETE("api/shares/{id}")
    suspend fun adminDeleteShare(@Path("id") id: String): SimpleResponse

    /**
     * Unless overridden, days=30 and birthdayDays=7 are always sent. Note the camelCase
     * birthdayDays against snake_case names elsewhere.
     */
    @GET("api/reminders")
    suspend fun reminders(
        @Query("days") days: Int = 30,
        @Query("birthdayDays") birthdayDays: Int = 7,
    ): RemindersResponse

    /**
     * Takes no parameters.
     */
    @GET("api/reminders/records")
    suspend fun reminderRecords(): ReminderRecordsResponse

    /**
     * Returns the stored record, unlike most writes here, which return SimpleResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("api/reminders/records")
    suspend fun saveReminderRecord(@Body body: SaveReminderRecordRequest): ReminderRecordResponse

    /**
     * Removes a single record by id with no body.
     */
    @HTTP(method = "DELETE", path = "api/reminders/records/{id}", hasBody = false)
    suspend fun deleteReminderRecord(@Path("id") id: String): SimpleResponse

    /**
     * Reuses SaveReminderRecordRequest as the update body on the record's {id} path.
     */
    @Headers("Content-Type: application/json")
    @PUT("api/reminders/records/{id}")
    suspend fun updateReminderRecord(
        @Path("id") id: String,
        @Body body: SaveReminderRecordRequest,
    ): ReminderRecordResponse

    /**
     * Sends a JSON DismissReminderRequest body and returns only SimpleResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("api/reminders/dismiss")
    suspend fun dismissReminder(@Body body: DismissReminderRequest): SimpleResponse

    // 分页拉取条目的哈希清单。
    @GET("api/entries/hashes")
    suspend fun listEntryHashes(
        @Query("type") type: String,
        @Query("offset") offset: Int = 0,
    ): HashListResponse

    /**
     * asUser maps to the same "as" parameter as listEntries and is omitted when null.
     */
    @GET("api/entries/{id}")
    suspend fun getEntry(
        @Path("id") id: String,
        @Query("as") asUser: String? = null,
    ): EntryResponse

    /**
     * A GET with only the id in the path.
     */
    @GET("api/entries/{id}/preview")
    suspend fun preview(@Path("id") id: String): PreviewResponse

    /**
     * A POST with no body, so the id in the path is the only input.
     */
    @POST("api/entries/{id}/ocr")
    suspend fun ocr(@Path("id") id: String): OcrResponse

    // 原始字节通过 @Body 传递（不是 multipart），文件名与扩展名走 query。
    //   返回值是更新后的条目。
    @Headers("Content-Type: application/octet-stream")
    @POST("api/entries/{id}/attachments")
    suspend fun addAttachment(
        @Path("id") id: String,
        @Query("name") name: String,
        @Query("ext") ext: String,
        @Body body: RequestBody,
        @Query("bucket") bucket: String? = null,
    ): EntryResponse

    // 删除附件接口用 query 传 path，这里用 @HTTP 发出不带 body 的 DELETE。
    @HTTP(method = "DELETE", path = "api/entries/{id}/attachments", hasBody = false)
    suspend fun deleteAttachment(
        @Path("id") id: String,
        @Query("path") path: String,
        @Query("bucket") bucket: String? = null,
    ): EntryResponse

    // -------- 健康工作台 --------

    @GET("api/health/profiles")
    suspend fun healthProfiles(): HealthProfilesResponse

    /**
     * The member path segment identifies the profile, so save and deleteHealthProfile address the
     * same resource.
     */
    @Headers("Content-Type: application/json")
    @PUT("api/health/profiles/{member}")
    suspend fun saveHealthProfile(
        @Path("member") member: String,
        @Body body: SaveHealthProfileRequest,
    ): HealthProfileResponse

    /**
     * Deletes the profile at the same {member} path that saveHealthProfile writes.
     */
    @HTTP(method = "DELETE", path = "api/health/profiles/{member}", hasBody = false)
    suspend fun deleteHealthProfile(@Path("member") member: String): SimpleResponse

    // -------- 自动去重 --------

    @POST("api/dedupe")
    suspend fun dedupe(): DedupeResponse

    // -------- 保险库（服务端统一授权）--------

    @GET("api/vault/auth")
    suspend fun vaultAuth(): VaultAuthResponse

    /**
     * Writes to the same api/vault/auth path that vaultAuth reads with GET.
     */
    @Headers("Content-Type: application/json")
    @PUT("api/vault/auth")
    suspend fun setVaultAuth(@Body body: VaultAuthRequest): SimpleResponse

    // 恢复保险库密钥。
    @POST("api/vault/auth/recover")
    suspend fun recoverVaultKey(): VaultRecoverResponse
}
