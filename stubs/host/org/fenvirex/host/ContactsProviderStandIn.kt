// Stands in for Android's system Contacts provider (authority com.android.contacts), which
// Robolectric lacks. It keeps data rows in SQLite, the way the real provider does (one row per
// phone number, note, photo…, each with contact_id, mimetype, display_name, lookup and data1…data15),
// and answers the URIs and columns the app reads: data/phones (and data/phones/<id>), data (and
// data/<id>) with photo_thumb_uri and sort_key, and contacts/<id>/photo for the photo bytes.
// Rows go in through insert(Data.CONTENT_URI, …), which notifies observers of Contacts.CONTENT_URI.
// The start and the tests call ContactsProviderStandIn.install(); the app's main code never does.
package org.fenvirex.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class ContactsProviderStandIn : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, " +
                        "mimetype TEXT NOT NULL, display_name TEXT, lookup TEXT, data1 TEXT, data2 INTEGER, " +
                        "data3 TEXT, data15 BLOB)"
                )
                // Every data row shows its contact's name, lookup key, sort key and thumbnail URI.
                db.execSQL(
                    "CREATE VIEW data_view AS SELECT d._id, d.contact_id, d.mimetype, d.display_name, d.lookup, " +
                        "d.data1, d.data2, d.data3, d.display_name AS sort_key, CASE WHEN EXISTS (SELECT 1 FROM data p " +
                        "WHERE p.contact_id = d.contact_id AND p.mimetype = '${Photo.CONTENT_ITEM_TYPE}' AND p.data15 " +
                        "IS NOT NULL) THEN '${ContactsContract.Contacts.CONTENT_URI}/' || d.contact_id || '/photo' END " +
                        "AS photo_thumb_uri FROM data d"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val parts = uri.pathSegments
        val (where, args) = when {
            parts == listOf("data", "phones") -> "mimetype = ?" to listOf(Phone.CONTENT_ITEM_TYPE)
            parts.size == 3 && parts[0] == "data" && parts[1] == "phones" ->
                "mimetype = ? AND _id = ?" to listOf(Phone.CONTENT_ITEM_TYPE, parts[2])
            parts == listOf("data") -> null to emptyList()
            parts.size == 2 && parts[0] == "data" -> "_id = ?" to listOf(parts[1])
            else -> throw IllegalArgumentException("Unknown contacts URI $uri")
        }
        val clauses = listOfNotNull(where, selection?.let { "($it)" })
        return database.query(
            "data_view",
            projection,
            clauses.joinToString(" AND ").ifEmpty { null },
            (args + selectionArgs.orEmpty()).toTypedArray(),
            null,
            null,
            sortOrder,
        ).also { it.setNotificationUri(context!!.contentResolver, ContactsContract.Contacts.CONTENT_URI) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(uri == ContactsContract.Data.CONTENT_URI) { "Rows go in through ${ContactsContract.Data.CONTENT_URI}" }
        val id = database.insertOrThrow("data", null, values)
        context!!.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val parts = uri.pathSegments
        if (mode != "r" || parts.size != 3 || parts[0] != "contacts" || parts[2] != "photo") {
            throw FileNotFoundException(uri.toString())
        }
        val bytes = database.query(
            "data", arrayOf("data15"), "contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
            arrayOf(parts[1], Photo.CONTENT_ITEM_TYPE), null, null, "_id",
        ).use { if (it.moveToFirst()) it.getBlob(0) else null } ?: throw FileNotFoundException(uri.toString())
        // One file per contact in the cache, rewritten on each read.
        val file = File(context!!.cacheDir, "contact-photo-${parts[1].toLong()}")
        file.writeBytes(bytes)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException("The app only reads contacts")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException("The app only reads contacts")

    companion object {
        /** Registers a new, empty provider under com.android.contacts. */
        fun install(): ContactsProviderStandIn =
            Robolectric.buildContentProvider(ContactsProviderStandIn::class.java)
                .create(ContactsContract.AUTHORITY).get()
    }
}
