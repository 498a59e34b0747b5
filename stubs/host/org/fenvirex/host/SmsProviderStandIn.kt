// Stands in for the SMS half of Android's system Telephony provider (authority "sms") and for its
// thread table (authority "mms-sms", content://mms-sms/threadID?recipient=…, which
// Telephony.Threads.getOrCreateThreadId asks), both missing from Robolectric. The sms table keeps
// the platform's column names; content://sms/inbox, /sent and /outbox add their message type, as on
// a phone, and an insert without thread_id gets the thread of its address. Thread ids are shared
// with the MMS stand-in through the same thread table. Changes notify observers of content://sms.
// The start and the tests call SmsProviderStandIn.install(); the app's main code never does.
package org.fenvirex.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.BaseColumns
import android.provider.Telephony.Sms
import android.provider.Telephony.Threads
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

class SmsProviderStandIn : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        // The null name gives an in-memory database, so messages last only as long as this
        // provider instance. The platform provider keeps them in a database file.
        database = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${Sms.THREAD_ID} INTEGER, ${Sms.ADDRESS} TEXT, " +
                        "${Sms.BODY} TEXT, ${Sms.DATE} INTEGER, ${Sms.DATE_SENT} INTEGER DEFAULT 0, ${Sms.TYPE} INTEGER, " +
                        "${Sms.READ} INTEGER DEFAULT 0, ${Sms.SEEN} INTEGER DEFAULT 0, ${Sms.STATUS} INTEGER DEFAULT -1, " +
                        "${Sms.SUBSCRIPTION_ID} INTEGER DEFAULT -1)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    /** The row condition a path adds, and the message type a folder path gives its inserts. */
    private fun target(uri: Uri): Pair<Pair<String?, List<String>>, Int?> {
        val p = uri.pathSegments
        val folder = when (p.firstOrNull()) {
            null -> null
            "inbox" -> Sms.MESSAGE_TYPE_INBOX
            "sent" -> Sms.MESSAGE_TYPE_SENT
            "outbox" -> Sms.MESSAGE_TYPE_OUTBOX
            else -> if (p.size == 1) null else throw IllegalArgumentException("Unknown URI $uri")
        }
        val clauses = ArrayList<String>()
        val args = ArrayList<String>()
        folder?.let { clauses += "${Sms.TYPE} = ?"; args += it.toString() }
        p.lastOrNull()?.toLongOrNull()?.let { clauses += "_id = ?"; args += it.toString() }
        if (p.size > 2 || (p.size == 2 && folder == null) || (p.size == 1 && folder == null && p[0].toLongOrNull() == null)) {
            throw IllegalArgumentException("Unknown URI $uri")
        }
        return (clauses.joinToString(" AND ").ifEmpty { null } to args) to folder
    }

    private fun where(own: Pair<String?, List<String>>, selection: String?, args: Array<out String>?): Pair<String?, Array<String>> {
        val clauses = listOfNotNull(own.first, selection?.let { "($it)" })
        return clauses.joinToString(" AND ").ifEmpty { null } to (own.second + args.orEmpty()).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (own, _) = target(uri)
        val (clause, args) = where(own, selection, selectionArgs)
        return database.query("sms", projection?.map { it }?.toTypedArray(), clause, args, null, null, sortOrder)
            .also { it.setNotificationUri(context!!.contentResolver, Sms.CONTENT_URI) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (_, folder) = target(uri)
        val row = ContentValues(values ?: ContentValues())
        folder?.let { row.put(Sms.TYPE, it) }
        if (!row.containsKey(Sms.DATE)) row.put(Sms.DATE, System.currentTimeMillis())
        if (!row.containsKey(Sms.THREAD_ID)) {
            row.getAsString(Sms.ADDRESS)?.let { row.put(Sms.THREAD_ID, Threads.getOrCreateThreadId(context!!, it)) }
        }
        val id = database.insertOrThrow("sms", null, row)
        changed()
        return ContentUris.withAppendedId(Sms.CONTENT_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(target(uri).first, selection, selectionArgs)
        return database.update("sms", values, clause, args).also { if (it > 0) changed() }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(target(uri).first, selection, selectionArgs)
        return database.delete("sms", clause, args).also { if (it > 0) changed() }
    }

    /**
     * This stub gives null for every URI. The platform provider reports an SMS MIME type.
     */
    override fun getType(uri: Uri): String? = null

    private fun changed() = context!!.contentResolver.notifyChange(Sms.CONTENT_URI, null)

    /** content://mms-sms/threadID: one thread per set of recipients, compared without separators. */
    class ThreadsStandIn : ContentProvider() {
        private lateinit var database: SQLiteDatabase

        override fun onCreate(): Boolean {
            database = object : SQLiteOpenHelper(context, null, null, 1) {
                override fun onCreate(db: SQLiteDatabase) {
                    db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT UNIQUE NOT NULL)")
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }.writableDatabase
            return true
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            require(uri.pathSegments == listOf("threadID")) { "Unknown URI $uri" }
            val recipients = uri.getQueryParameters("recipient")
                .map { if (it.contains('@')) it.lowercase() else PhoneNumberUtils.stripSeparators(it) }
                .filter { it.isNotEmpty() }.toSortedSet()
            require(recipients.isNotEmpty()) { "No recipient" }
            val key = recipients.joinToString(" ")
            val existing = database.query("threads", arrayOf(BaseColumns._ID), "recipients = ?", arrayOf(key), null, null, null)
                .use { if (it.moveToFirst()) it.getLong(0) else null }
            val id = existing ?: database.insertOrThrow("threads", null, ContentValues().apply { put("recipients", key) })
            return MatrixCursor(arrayOf(BaseColumns._ID)).apply { addRow(arrayOf<Any>(id)) }
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    companion object {
        fun install(): SmsProviderStandIn {
            Robolectric.buildContentProvider(ThreadsStandIn::class.java).create("mms-sms")
            return Robolectric.buildContentProvider(SmsProviderStandIn::class.java).create("sms").get()
        }
    }
}
