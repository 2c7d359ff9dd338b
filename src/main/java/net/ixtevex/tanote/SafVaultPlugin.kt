/*
 * Lets the web layer read and write files inside one user-chosen Storage Access Framework document
 * tree, using "/"-separated paths relative to that tree. The tree URI comes from the system folder
 * picker or from an already-granted URI, is saved in SharedPreferences, and is held in treeUri;
 * path operations need it set before they run. Each path is turned into a document id by
 * resolveId, which walks the path one segment at a time through child queries and stores what it
 * finds in idCache. Writes create missing files and parent folders on demand, and rename moves
 * documents across folders with a copy-and-delete fallback. idCache is shared mutable state,
 * cleared whenever the tree changes or a listing, rename or delete could leave entries stale.
 */
package net.ixtevex.tanote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Base64

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Exposes a vault (a content:// tree the user picked via the Storage
 * Access Framework) to the WebView. Paths handed to JS are vault-relative,
 * "/"-separated; we map relative path <-> SAF document id on the fly
 * (cached in idCache).
 */
@CapacitorPlugin(name = "SafVault")
class SafVaultPlugin : Plugin() {

    /**
     * Keys and lookup tables shared by every instance; the ready flag lives here, at class level,
     * so isAppReady can read it without a plugin reference.
     */
    companion object {
        /**
         * SharedPreferences file and key holding the chosen tree URI string, so load and hasVault
         * can recover it after a restart.
         */
        private const val PREFS = "saf_vault"
        private const val KEY_TREE_URI = "treeUri"

        // Cleared on process death, set once the WebView reports it is running.
        @Volatile
        private var appReadyFlag = false

        @JvmStatic
        fun isAppReady(): Boolean = appReadyFlag
        /**
         * Exact names skipped by walk, along with any dot-prefixed name; a skipped folder is not
         * descended into, so nothing beneath it is listed or cached by listTree.
         */
        private val IGNORED = setOf(".git", ".obsidian", "node_modules", ".trash")

        /**
         * Projection order matters: cursor code reads index 0 as the document id, 1 as the display
         * name, 2 as the MIME type, 3 as last-modified millis and 4 as the size.
         */
        private val COLS = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE
        )
    }

    /**
     * Current vault root; null until it is picked, opened, restored by load or adopted by
     * hasVault. rootId and docUri dereference it with !!, so path operations need it set.
     */
    private var treeUri: Uri? = null
    /**
     * Maps a vault-relative path such as "notes/a.md" to its SAF document id. Filled by walk,
     * resolveId, mkdirs and createFileDoc. Cleared when the tree changes, when listTree starts,
     * and after rename and delete, since moved or removed documents would leave stale ids for
     * their paths and descendants.
     */
    private val idCache = HashMap<String, String>()

    /**
     * Restores the saved tree without checking that its grant still exists; hasVault performs that
     * check.
     */
    override fun load() {
        getSavedTreeUri()?.let { treeUri = it }
    }

    // ---------- folder picker ----------

    @PluginMethod
    fun pickVaultTree(call: PluginCall) {
        // The flags ask for read, write and persistable grants, so the returned URI can be kept
        // through takePersistableUriPermission.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
        // The string must match the @ActivityCallback method name; Capacitor routes the picker
        // result there together with this call.
        startActivityForResult(call, intent, "onFolderPicked")
    }

    /**
     * A cancel or an empty result rejects. Otherwise the grant is made persistent so access
     * survives restarts, the tree is saved and made current, and cached ids from any earlier tree
     * are dropped.
     */
    @ActivityCallback
    fun onFolderPicked(call: PluginCall?, result: ActivityResult) {
        // Without a saved call there is nothing to answer, so no state is changed.
        if (call == null) return
        if (result.resultCode != Activity.RESULT_OK) {
            call.reject("cancelled")
            return
        }
        val uri = result.data?.data
        if (uri == null) {
            call.reject("no folder selected")
            return
        }
        val rw = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        context.contentResolver.takePersistableUriPermission(uri, rw)
        saveTreeUri(uri)
        treeUri = uri
        idCache.clear()
        call.resolve(
            JSObject()
                .put("root", uri.toString())
                .put("name", treeName(uri))
        )
    }

    // ---------- tree lifecycle ----------

    /**
     * Bind the JS layer to a tree URI that already holds a persisted read/write
     * grant. Unlike pickVaultTree, this does *not* launch the system folder picker.
     */
    @PluginMethod
    fun openVaultTree(call: PluginCall) {
        val root = call.getString("uri")
        if (root == null) {
            call.reject("uri required")
            return
        }
        val uri = Uri.parse(root)
        // Both read and write grants must already be persisted; a URI held only for reading is
        // rejected rather than bound.
        if (!hasPersistedPermission(uri)) {
            call.reject("no permission for $root")
            return
        }
        saveTreeUri(uri)
        treeUri = uri
        idCache.clear()
        call.resolve(
            JSObject()
                .put("root", uri.toString())
                .put("name", treeName(uri))
        )
    }

    /**
     * Gives up the persisted grant for any given URI without touching treeUri, the saved
     * preference or idCache. It resolves even when the release throws, so calling it twice is
     * harmless.
     */
    @PluginMethod
    fun releaseTree(call: PluginCall) {
        val root = call.getString("uri")
        if (root == null) {
            call.reject("uri required")
            return
        }
        try {
            val rw = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            context.contentResolver.releasePersistableUriPermission(Uri.parse(root), rw)
        } catch (_: Exception) {
            // Already released or not granted — nothing to release.
        }
        call.resolve()
    }

    /**
     * Prefers the in-memory tree and falls back to the saved one, adopting it only while both
     * grants remain. An invalid saved URI is left in preferences, so a later call checks it again.
     */
    @PluginMethod
    fun hasVault(call: PluginCall) {
        val uri = treeUri ?: getSavedTreeUri()
        val valid = uri != null && hasPersistedPermission(uri)
        if (valid) treeUri = uri
        val out = JSObject().put("has", valid)
        if (valid && uri != null) {
            out.put("root", uri.toString()).put("name", treeName(uri))
        }
        call.resolve(out)
    }

    /** Revoke the vault and forget the saved tree so we ask again next time. */
    @PluginMethod
    fun forgetVault(call: PluginCall) {
        // Releasing the grant is best effort; the saved key and in-memory state are cleared even
        // if the grant was already gone.
        treeUri?.let {
            try {
                val rw = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                context.contentResolver.releasePersistableUriPermission(it, rw)
            } catch (_: Exception) {
            }
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TREE_URI).apply()
        treeUri = null
        idCache.clear()
        call.resolve()
    }

    /** JS reports it finished booting; see appReadyFlag. */
    @PluginMethod
    fun appReady(call: PluginCall) {
        appReadyFlag = true
        call.resolve()
    }

    /** The user's system M3 accent (dynamic color) as "#RRGGBB", or null pre-12. */
    @PluginMethod
    fun getSystemAccent(call: PluginCall) {
        val out = JSObject()
        // system_accent1_500 exists only from API 31 (S); older versions send an explicit null
        // "accent".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val c = context.resources.getColor(android.R.color.system_accent1_500, context.theme)
            // Masking drops the alpha byte, so a color int 0xFF336699 prints as "#336699"; %06X
            // zero-pads, so 0x00A0FF gives "#00A0FF".
            out.put("accent", String.format("#%06X", 0xFFFFFF and c))
        } else {
            out.put("accent", null)
        }
        call.resolve(out)
    }

    // ---------- listing ----------

    /** Full vault listing (relative paths). */
    @PluginMethod
    fun listTree(call: PluginCall) {
        // The cache is cleared first so it holds only paths seen in this walk. A failure part way
        // leaves a partly filled cache and rejects without any of the collected entries.
        val root = treeUri
        if (root == null) {
            call.reject("no vault open")
            return
        }
        val entries = JSArray()
        idCache.clear()
        try {
            walk(root, DocumentsContract.getTreeDocumentId(root), "", entries)
        } catch (e: Exception) {
            call.reject("listTree failed: ${e.message}")
            return
        }
        call.resolve(JSObject().put("entries", entries))
    }

    /**
     * Returns raw child display names with no hidden-name filtering, unlike walk. A path that does
     * not resolve gives an empty list rather than an error, and an empty path lists the root.
     */
    @PluginMethod
    fun listDir(call: PluginCall) {
        val root = treeUri
        if (root == null) {
            call.reject("no vault open")
            return
        }
        val path = call.getString("path")
        if (path == null) {
            call.reject("path required")
            return
        }
        val docId = resolveId(path)
        if (docId == null) {
            call.resolve(JSObject().put("names", JSArray()))
            return
        }
        val names = JSArray()
        try {
            val uri = DocumentsContract.buildChildDocumentsUriUsingTree(root, docId)
            context.contentResolver.query(uri, COLS, null, null, null)?.use { cur ->
                while (cur.moveToNext()) {
                    // Rows without a display name are skipped.
                    val name = cur.getString(1) ?: continue
                    names.put(name)
                }
            }
        } catch (e: Exception) {
            call.reject("listDir failed: ${e.message}")
            return
        }
        call.resolve(JSObject().put("names", names))
    }

    /**
     * Depth-first pre-order: each entry is appended before its children, so a folder always
     * precedes its contents. For example, a root holding "a/b.md" yields "a" and then "a/b.md",
     * and both paths are cached.
     */
    private fun walk(treeUri: Uri, parentDocId: String, parentRel: String, out: JSArray) {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        context.contentResolver.query(childrenUri, COLS, null, null, null)?.use { cur ->
            while (cur.moveToNext()) {
                val docId = cur.getString(0)
                val name = cur.getString(1) ?: continue
                val mime = cur.getString(2)
                // Providers may leave mtime or size null; these become 0 in the entry rather than
                // null.
                val mtime = if (cur.isNull(3)) 0L else cur.getLong(3)
                val size = if (cur.isNull(4)) 0L else cur.getLong(4)
                // The filter runs after the row is read but before caching, so hidden items never
                // enter idCache from here.
                if (name.startsWith(".") || name in IGNORED) continue
                val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR
                val rel = if (parentRel.isEmpty()) name else "$parentRel/$name"
                idCache[rel] = docId
                out.put(
                    JSObject()
                        .put("name", name)
                        .put("path", rel)
                        .put("dir", isDir)
                        .put("mtime", mtime)
                        .put("size", size)
                )
                if (isDir) walk(treeUri, docId, rel, out)
            }
        }
    }

    /**
     * Missing paths, and documents that return no row, resolve with both fields null. Existing
     * documents with null columns report 0, so callers can tell "absent" from "unknown".
     */
    @PluginMethod
    fun stat(call: PluginCall) {
        val path = call.getString("path")
        if (path == null) {
            call.reject("path required")
            return
        }
        val out = JSObject()
        val docId = resolveId(path)
        if (docId == null) {
            call.resolve(out.put("mtime", null).put("size", null))
            return
        }
        try {
            context.contentResolver.query(docUri(docId), COLS, null, null, null)?.use { cur ->
                if (cur.moveToNext()) {
                    out.put("mtime", if (cur.isNull(3)) 0L else cur.getLong(3))
                    out.put("size", if (cur.isNull(4)) 0L else cur.getLong(4))
                    call.resolve(out)
                    // This returns out of stat from inside use, which still closes the cursor, and
                    // it skips the null fallback at the end.
                    return
                }
            }
        } catch (e: Exception) {
            call.reject("stat failed: ${e.message}")
            return
        }
        call.resolve(out.put("mtime", null).put("size", null))
    }

    // ---------- read ----------

    @PluginMethod
    fun readFile(call: PluginCall) {
        // Bytes are decoded as UTF-8, and malformed sequences become replacement characters
        // instead of failing the call.
        val path = call.getString("path")
        if (path == null) {
            call.reject("path required")
            return
        }
        try {
            val bytes = readBytes(path)
            call.resolve(JSObject().put("content", String(bytes, Charsets.UTF_8)))
        } catch (e: Exception) {
            call.reject("read failed: ${e.message}")
        }
    }

    /** Batch read — one bridge crossing for many files. */
    @PluginMethod
    fun readFiles(call: PluginCall) {
        // The output holds only files that were read successfully, in input order. Null entries
        // and failures are dropped silently, so callers detect a missing file by its absence.
        val paths = call.getArray("paths")
        if (paths == null) {
            call.reject("paths required")
            return
        }
        val results = JSArray()
        for (i in 0 until paths.length()) {
            val path = paths.getString(i) ?: continue
            try {
                val bytes = readBytes(path)
                results.put(JSObject().put("path", path).put("content", String(bytes, Charsets.UTF_8)))
            } catch (_: Exception) {
                // Skip unreadable files.
            }
        }
        call.resolve(JSObject().put("files", results))
    }

    /**
     * The MIME type comes from the provider's getType for the document and defaults to
     * application/octet-stream; NO_WRAP keeps the Base64 on one line.
     */
    @PluginMethod
    fun readBinary(call: PluginCall) {
        val path = call.getString("path")
        if (path == null) {
            call.reject("path required")
            return
        }
        try {
            val bytes = readBytes(path)
            val docId = resolveId(path)
            if (docId == null) {
                call.reject("not found: $path")
                return
            }
            val mime = context.contentResolver.getType(docUri(docId)) ?: "application/octet-stream"
            call.resolve(
                JSObject()
                    .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    .put("mime", mime)
            )
        } catch (e: Exception) {
            call.reject("readBinary failed: ${e.message}")
        }
    }

    /**
     * Resolves the path through the cache or a segment walk and reads the whole stream into
     * memory. An unresolved path throws, which callers turn into rejections.
     */
    private fun readBytes(path: String): ByteArray {
        val docId = resolveId(path) ?: throw IllegalStateException("not found: $path")
        val input = context.contentResolver.openInputStream(docUri(docId))
            ?: throw IllegalArgumentException("cannot open $path")
        return input.use { it.readBytes() }
    }

    // ---------- write (create-on-demand) ----------

    @PluginMethod
    fun writeFile(call: PluginCall) {
        val path = call.getString("path")
        if (path == null) {
            call.reject("path required")
            return
        }
        // An absent content writes an empty file. "text/markdown" applies only when the document
        // has to be created; an existing one keeps its type.
        val content = call.getString("content") ?: ""
        try {
            writeBytes(path, content.toByteArray(Charsets.UTF_8), "text/markdown")
            call.resolve()
        } catch (e: Exception) {
            call.reject("write failed: ${e.message}")
        }
    }

    @PluginMethod
    fun writeBinary(call: PluginCall) {
        val path = call.getString("path")
        if (path == null) {
            call.reject("path required")
            return
        }
        val b64 = call.getString("base64")
        if (b64 == null) {
            call.reject("base64 required")
            return
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into a rejection.
            writeBytes(path, Base64.decode(b64, Base64.NO_WRAP), "application/octet-stream")
            call.resolve()
        } catch (e: Exception) {
            call.reject("writeBinary failed: ${e.message}")
        }
    }

    /**
     * Creates the document and any missing parent folders when the path does not resolve. Mode
     * "wt" truncates, so writing 3 bytes over a 10-byte file leaves 3 bytes, not 3 new ones
     * followed by 7 old ones.
     */
    private fun writeBytes(path: String, bytes: ByteArray, mime: String) {
        val docId = resolveId(path) ?: createFileDoc(path, mime)
        val out = context.contentResolver.openOutputStream(docUri(docId), "wt")
            ?: throw IllegalArgumentException("cannot open $path for write")
        out.use { it.write(bytes) }
    }

    /**
     * For "a/b/c.md" the parent is "a/b", made through mkdirs if needed, and the name is "c.md"; a
     * path with no slash is created directly under the root. The final id is cached under the full
     * path.
     */
    private fun createFileDoc(path: String, mime: String): String {
        val parentPath = dirname(path)
        val name = basename(path)
        val parentId = if (parentPath.isEmpty()) rootId() else mkdirs(parentPath)
        val created =
            DocumentsContract.createDocument(context.contentResolver, docUri(parentId), mime, name)
                ?: throw IllegalStateException("createDocument failed: $path")
        var docId = DocumentsContract.getDocumentId(created)
        // Some providers alter the display name on create; force the requested one.
        if (nameOf(docId) != name) {
            val renamed = DocumentsContract.renameDocument(context.contentResolver, docUri(docId), name)
            // If the rename returns null, the id from createDocument is kept.
            if (renamed != null) docId = DocumentsContract.getDocumentId(renamed)
        }
        idCache[path] = docId
        return docId
    }

    // ---------- mkdir ----------

    @PluginMethod
    fun mkdir(call: PluginCall) {
        val path = call.getString("path")
        if (path == null) {
            call.reject("path required")
            return
        }
        try {
            mkdirs(path)
            call.resolve()
        } catch (e: Exception) {
            call.reject("mkdir failed: ${e.message}")
        }
    }

    /**
     * Walks each segment, reusing a cached or found child and creating a folder where none
     * matches, then caches every prefix. For "a/b" with "a" present, only "b" is created, and both
     * "a" and "a/b" are cached. Empty segments from "//" or a leading slash are skipped, and an
     * empty path returns the root id.
     */
    private fun mkdirs(path: String): String {
        var currentId = rootId()
        var currentRel = ""
        for (seg in path.split("/")) {
            if (seg.isEmpty()) continue
            currentRel = if (currentRel.isEmpty()) seg else "$currentRel/$seg"
            val existing = idCache[currentRel] ?: findChild(currentId, seg)
            currentId = if (existing != null) {
                existing
            } else {
                val created = DocumentsContract.createDocument(
                    context.contentResolver, docUri(currentId),
                    DocumentsContract.Document.MIME_TYPE_DIR, seg
                ) ?: throw IllegalStateException("mkdir failed: $currentRel")
                DocumentsContract.getDocumentId(created)
            }
            idCache[currentRel] = currentId
        }
        return currentId
    }

    // ---------- exists / rename / delete ----------

    @PluginMethod
    fun exists(call: PluginCall) {
        val path = call.getString("path")
        if (path == null) {
            call.reject("path required")
            return
        }
        // True when the path resolves through the cache or a live child walk; an empty path
        // resolves to the root, so it always reports true.
        call.resolve(JSObject().put("exists", resolveId(path) != null))
    }

    @PluginMethod
    fun rename(call: PluginCall) {
        val from = call.getString("from")
        if (from == null) {
            call.reject("from required")
            return
        }
        val to = call.getString("to")
        if (to == null) {
            call.reject("to required")
            return
        }
        try {
            renameOrMove(from, to)
            // After a rename or move, cached ids for the old path and its descendants no longer
            // match, so the whole cache is dropped.
            idCache.clear()
            call.resolve()
        } catch (e: Exception) {
            call.reject("rename failed: ${e.message}")
        }
    }

    /**
     * With the same parent, this is a plain rename, skipped when the name is unchanged. Otherwise
     * the destination folders are created, the document is moved or copied, and it is renamed
     * last. For "a/x.md" to "b/y.md", x.md moves into b and is then renamed to y.md.
     */
    private fun renameOrMove(from: String, to: String) {
        val docId = resolveId(from) ?: throw IllegalStateException("not found: $from")
        val fromParent = dirname(from)
        val toParent = dirname(to)
        val toName = basename(to)
        if (fromParent == toParent) {
            if (basename(from) != toName) {
                DocumentsContract.renameDocument(context.contentResolver, docUri(docId), toName)
            }
        } else {
            val destParentId = if (toParent.isEmpty()) rootId() else mkdirs(toParent)
            // moveDocument needs the current parent; if that path does not resolve, the root is
            // used.
            val srcParentId = if (fromParent.isEmpty()) rootId() else resolveId(fromParent) ?: rootId()
            // Providers without move support fall back to copy + delete.
            val moved = try {
                DocumentsContract.moveDocument(
                    context.contentResolver, docUri(docId), docUri(srcParentId), docUri(destParentId)
                )
            } catch (_: Exception) {
                null
            }
            val finalId = if (moved != null) {
                DocumentsContract.getDocumentId(moved)
            } else {
                val fromName = basename(from)
                // The copy keeps the source name, so the shared rename step below applies to both
                // the move and the copy.
                val copied = copyRecursive(docId, destParentId, fromName)
                DocumentsContract.deleteDocument(context.contentResolver, docUri(docId))
                copied
            }
            if (basename(from) != toName) {
                DocumentsContract.renameDocument(context.contentResolver, docUri(finalId), toName)
            }
        }
    }

    /**
     * Recreates a folder under destParentId and copies its children into it depth first. Files are
     * created with the source MIME type, or application/octet-stream, and streamed across. Returns
     * the id of the top-level copy. Unlike walk, hidden names are copied too.
     */
    private fun copyRecursive(srcId: String, destParentId: String, name: String): String {
        val mime = mimeOf(srcId)
        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
            val created = DocumentsContract.createDocument(
                context.contentResolver, docUri(destParentId),
                DocumentsContract.Document.MIME_TYPE_DIR, name
            ) ?: throw IllegalStateException("copy mkdir failed")
            val newId = DocumentsContract.getDocumentId(created)
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri!!, srcId)
            context.contentResolver.query(childrenUri, COLS, null, null, null)?.use { cur ->
                while (cur.moveToNext()) {
                    val childId = cur.getString(0)
                    val childName = cur.getString(1)
                    copyRecursive(childId, newId, childName)
                }
            }
            return newId
        } else {
            val created = DocumentsContract.createDocument(
                context.contentResolver, docUri(destParentId), mime ?: "application/octet-stream", name
            ) ?: throw IllegalStateException("copy create failed")
            val newId = DocumentsContract.getDocumentId(created)
            // Both streams are closed by use; if either one is null, the new document stays empty.
            context.contentResolver.openInputStream(docUri(srcId)).use { input ->
                context.contentResolver.openOutputStream(docUri(newId), "wt").use { out ->
                    if (input != null && out != null) input.copyTo(out)
                }
            }
            return newId
        }
    }

    /**
     * A path that does not resolve still resolves the call, so deleting twice succeeds. The cache
     * is cleared because descendants of a deleted folder would otherwise stay cached.
     */
    @PluginMethod
    fun delete(call: PluginCall) {
        val path = call.getString("path")
        if (path == null) {
            call.reject("path required")
            return
        }
        try {
            val docId = resolveId(path)
            if (docId != null) DocumentsContract.deleteDocument(context.contentResolver, docUri(docId))
            idCache.clear()
            call.resolve()
        } catch (e: Exception) {
            call.reject("delete failed: ${e.message}")
        }
    }

    // ---------- tree/path helpers ----------

    private fun rootId(): String = DocumentsContract.getTreeDocumentId(treeUri!!)

    /**
     * Builds a tree-scoped document URI so access is checked against the tree grant; it needs
     * treeUri to be set.
     */
    private fun docUri(docId: String): Uri =
        DocumentsContract.buildDocumentUriUsingTree(treeUri!!, docId)

    /**
     * Only an exact cached path string skips the walk: "/a" misses an "a" entry, but it walks to
     * the same id and caches it as "a". Each segment costs one child query. The walk returns null
     * at the first missing segment and keeps the prefixes already found in the cache.
     */
    private fun resolveId(path: String): String? {
        if (path.isEmpty()) return rootId()
        idCache[path]?.let { return it }
        var currentId = rootId()
        var currentRel = ""
        for (seg in path.split("/")) {
            if (seg.isEmpty()) continue
            currentId = findChild(currentId, seg) ?: return null
            currentRel = if (currentRel.isEmpty()) seg else "$currentRel/$seg"
            idCache[currentRel] = currentId
        }
        return currentId
    }

    /**
     * Scans the parent's children one by one, comparing display names exactly and
     * case-sensitively; when names repeat, the first row returned wins.
     */
    private fun findChild(parentId: String, name: String): String? {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri!!, parentId)
        context.contentResolver.query(
            childrenUri,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null
        )?.use { cur ->
            while (cur.moveToNext()) {
                if (cur.getString(1) == name) return cur.getString(0)
            }
        }
        return null
    }

    private fun nameOf(docId: String): String? = queryString(docId, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
    private fun mimeOf(docId: String): String? = queryString(docId, DocumentsContract.Document.COLUMN_MIME_TYPE)

    /**
     * Reads column 0 of the first row; a null cursor or an empty result gives null.
     */
    private fun queryString(docId: String, column: String): String? {
        context.contentResolver.query(docUri(docId), arrayOf(column), null, null, null)?.use { cur ->
            if (cur.moveToFirst()) return cur.getString(0)
        }
        return null
    }

    // ---------- persisted tree uri ----------

    private fun saveTreeUri(uri: Uri) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TREE_URI, uri.toString()).apply()
    }

    private fun getSavedTreeUri(): Uri? {
        val s = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TREE_URI, null)
        return s?.let { Uri.parse(it) }
    }

    /** True only if Android still holds BOTH the read and write persisted grants for this tree. */
    private fun hasPersistedPermission(uri: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any {
            // Uri equality compares the string forms, so the saved URI must match the granted one
            // character for character.
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }

    /**
     * For a tree id like "primary:Notes/Vault" this returns "Vault". An id with no '/' gives the
     * part after ':', so "primary:Vault" gives "Vault" too.
     */
    private fun treeName(uri: Uri): String {
        // An id with neither '/' nor ':' is returned whole.
        val docId = DocumentsContract.getTreeDocumentId(uri)
        val lastSegment = docId.substringAfterLast('/', "")
        return if (lastSegment.isNotEmpty()) lastSegment else docId.substringAfterLast(':')
    }

    /**
     * "a/b/c.md" gives dirname "a/b" and basename "c.md"; "c.md" gives "" and "c.md"; a trailing
     * slash, as in "a/", gives basename "".
     */
    private fun dirname(path: String): String {
        val i = path.lastIndexOf('/')
        return if (i == -1) "" else path.substring(0, i)
    }

    private fun basename(path: String): String {
        val i = path.lastIndexOf('/')
        return if (i == -1) path else path.substring(i + 1)
    }
}
