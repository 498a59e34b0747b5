// Stands in for the MMS half of Android's system Telephony provider (authority "mms"), which
// Robolectric lacks. It keeps the pdu, addr and part tables in SQLite with the platform's column
// names and answers content://mms, content://mms/<id>, content://mms/<id>/addr,
// content://mms/<id>/part and content://mms/part/<id> (whose bytes live in a file, as on a phone).
// Changes notify observers of content://mms. The start and the tests call
// MmsProviderStandIn.install(); the app's main code never does.
package org.fenvirex.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.Telephony.Mms
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MmsProviderStandIn : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        // The null name gives an in-memory database, so rows last only as long as this provider
        // instance. The platform provider keeps its tables in a database file.
        database = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${Mms.THREAD_ID} INTEGER, ${Mms.DATE} INTEGER, " +
                        "${Mms.DATE_SENT} INTEGER DEFAULT 0, ${Mms.MESSAGE_BOX} INTEGER, ${Mms.READ} INTEGER DEFAULT 0, " +
                        "${Mms.SEEN} INTEGER DEFAULT 0, ${Mms.SUBSCRIPTION_ID} INTEGER DEFAULT -1, ${Mms.MESSAGE_TYPE} INTEGER, " +
                        "${Mms.MMS_VERSION} INTEGER, ${Mms.CONTENT_TYPE} TEXT, ${Mms.TRANSACTION_ID} TEXT, ${Mms.MESSAGE_ID} TEXT)"
                )
                db.execSQL(
                    "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${Mms.Addr.MSG_ID} INTEGER, " +
                        "${Mms.Addr.ADDRESS} TEXT, ${Mms.Addr.TYPE} INTEGER, ${Mms.Addr.CHARSET} INTEGER)"
                )
                db.execSQL(
                    "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${Mms.Part.MSG_ID} INTEGER, " +
                        "${Mms.Part.SEQ} INTEGER DEFAULT 0, ${Mms.Part.CONTENT_TYPE} TEXT, ${Mms.Part.NAME} TEXT, " +
                        "${Mms.Part.CONTENT_LOCATION} TEXT, ${Mms.Part.CHARSET} INTEGER, ${Mms.Part.TEXT} TEXT, ${Mms.Part._DATA} TEXT)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    /** The table, the row condition the path adds, and the owning message id for addr/part inserts. */
    private fun target(uri: Uri): Triple<String, Pair<String?, List<String>>, Long?> {
        val p = uri.pathSegments
        return when {
            p.isEmpty() -> Triple("pdu", null to emptyList(), null)
            p.size == 1 -> Triple("pdu", "_id = ?" to listOf(p[0].toLong().toString()), null)
            p.size == 2 && p[0] == "part" -> Triple("part", "_id = ?" to listOf(p[1].toLong().toString()), null)
            p.size == 2 && p[1] == "addr" -> Triple("addr", "${Mms.Addr.MSG_ID} = ?" to listOf(p[0]), p[0].toLong())
            p.size == 2 && p[1] == "part" -> Triple("part", "${Mms.Part.MSG_ID} = ?" to listOf(p[0]), p[0].toLong())
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun where(own: Pair<String?, List<String>>, selection: String?, args: Array<out String>?): Pair<String?, Array<String>> {
        val clauses = listOfNotNull(own.first, selection?.let { "($it)" })
        return clauses.joinToString(" AND ").ifEmpty { null } to (own.second + args.orEmpty()).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (table, own) = target(uri)
        val (clause, args) = where(own, selection, selectionArgs)
        return database.query(table, projection?.map { it }?.toTypedArray(), clause, args, null, null, sortOrder)
            .also { it.setNotificationUri(context!!.contentResolver, Mms.CONTENT_URI) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, _, owner) = target(uri)
        val row = ContentValues(values ?: ContentValues())
        when (table) {
            "addr" -> row.put(Mms.Addr.MSG_ID, checkNotNull(owner))
            "part" -> row.put(Mms.Part.MSG_ID, checkNotNull(owner))
        }
        val id = database.insertOrThrow(table, null, row)
        changed()
        return when (table) {
            "pdu" -> ContentUris.withAppendedId(Mms.CONTENT_URI, id)
            "part" -> Uri.withAppendedPath(Mms.CONTENT_URI, "part/$id")
            else -> Uri.withAppendedPath(uri, id.toString())
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, own) = target(uri)
        val (clause, args) = where(own, selection, selectionArgs)
        return database.update(table, values, clause, args).also { if (it > 0) changed() }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, own) = target(uri)
        val (clause, args) = where(own, selection, selectionArgs)
        val ids = database.query(table, arrayOf("_id"), clause, args, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }
        ids.forEach { id ->
            if (table == "pdu") {
                database.query("part", arrayOf("_id"), "${Mms.Part.MSG_ID} = ?", arrayOf(id.toString()), null, null, null)
                    .use { c -> while (c.moveToNext()) partFile(c.getLong(0)).delete() }
                database.delete("part", "${Mms.Part.MSG_ID} = ?", arrayOf(id.toString()))
                database.delete("addr", "${Mms.Addr.MSG_ID} = ?", arrayOf(id.toString()))
            }
            if (table == "part") partFile(id).delete()
            database.delete(table, "_id = ?", arrayOf(id.toString()))
        }
        if (ids.isNotEmpty()) changed()
        return ids.size
    }

    /**
     * This stub gives null for every URI. The platform provider reports a MIME type for its
     * message and part URIs.
     */
    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (table, own) = target(uri)
        if (table != "part" || uri.pathSegments[0] != "part") throw FileNotFoundException(uri.toString())
        val id = own.second.single().toLong()
        val file = partFile(id)
        return if (mode.startsWith("r") && !mode.contains("w")) {
            if (!file.isFile) throw FileNotFoundException(uri.toString())
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } else {
            database.update("part", ContentValues().apply { put(Mms.Part._DATA, file.path) }, "_id = ?", arrayOf(id.toString()))
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
        }
    }

    private fun partFile(id: Long) = File(File(context!!.cacheDir, "mms-provider-parts").apply { mkdirs() }, "$id")

    private fun changed() = context!!.contentResolver.notifyChange(Mms.CONTENT_URI, null)

    companion object {
        fun install(): MmsProviderStandIn =
            Robolectric.buildContentProvider(MmsProviderStandIn::class.java).create("mms").get()
    }
}
