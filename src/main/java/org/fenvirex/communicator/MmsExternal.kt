/*
 * Decides whether an incoming share or SENDTO intent is an MMS and turns it into an ExternalMms of
 * recipients, text and at most one content attachment. parse first requires handles, then
 * normalises recipients through MmsCodec and takes text from sms_body, EXTRA_TEXT or a body query
 * parameter, in that order. Every failure inside parse reaches the caller as an MmsShareException
 * carrying a string resource. requireStreamGrant is a separate check on a shared stream URI.
 */
package org.fenvirex.communicator

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import android.os.Process

object MmsExternal {
    fun handles(intent: Intent): Boolean =
        try {
            // Any SEND or SEND_MULTIPLE counts, and SENDTO counts for mms and mmsto schemes. For
            // sms and smsto it counts only when the decoded recipient part lists several numbers,
            // so smsto:111;222 or smsto:111,222 match but smsto:111 does not.
            intent.action in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE) ||
                (intent.action == Intent.ACTION_SENDTO && (
                    intent.data?.scheme in setOf("mms", "mmsto") ||
                        (intent.data?.scheme in setOf("sms", "smsto") && Uri.decode(intent.data?.encodedSchemeSpecificPart.orEmpty().substringBefore('?')).any { it == ';' || it == ',' })))
        } catch (_: Exception) { false }

    fun parse(intent: Intent): ExternalMms {
        try {
        require(handles(intent))
        val target = intent.data?.encodedSchemeSpecificPart.orEmpty()
        if (target.length > 4096) throw MmsShareException(R.string.mms_share_invalid)
        val schemeTarget = if (intent.action == Intent.ACTION_SENDTO) Uri.decode(target.substringBefore('?')) else ""
        val address = if (schemeTarget.isBlank()) "" else try {
            // Commas become semicolons so both separators reach MmsCodec.addresses alike, and the
            // result is rejoined with semicolons; a blank target yields an empty address.
            MmsCodec.addresses(schemeTarget.replace(',', ';')).joinToString(";")
        } catch (_: Exception) { throw MmsShareException(R.string.mms_share_invalid) }
        // For smsto:111?body=hi%20there the body is "hi there"; only the first body parameter is
        // used, and only for SENDTO.
        val body = (if (intent.action == Intent.ACTION_SENDTO) target else "").substringAfter('?', "")
            .split('&').firstOrNull { Uri.decode(it.substringBefore('=')) == "body" }
            ?.let { Uri.decode(it.substringAfter('=', "")) }
        val text = intent.getStringExtra("sms_body")
            ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString() ?: body ?: ""
        if (text.length > 12000 || !Charsets.UTF_8.newEncoder().canEncode(text) || '\u0000' in text) {
            throw MmsShareException(R.string.mms_share_too_long)
        }
        val attachments = buildList {
            if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
                val list = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                if (intent.hasExtra(Intent.EXTRA_STREAM) && list == null) throw MmsShareException(R.string.mms_share_invalid)
                if (list.orEmpty().size > 1) throw MmsShareException(R.string.mms_share_one_attachment)
                for (parcel in list.orEmpty()) {
                    add(parcel as? Uri ?: throw MmsShareException(R.string.mms_share_invalid))
                }
            } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                add(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                    ?: throw MmsShareException(R.string.mms_share_invalid))
            }
            intent.clipData?.also { clip ->
                if (clip.itemCount > 1) throw MmsShareException(R.string.mms_share_one_attachment)
                repeat(clip.itemCount) { index ->
                    val item = clip.getItemAt(index)
                    if (item.intent != null) throw MmsShareException(R.string.mms_share_invalid)
                    item.uri?.let(::add)
                }
            }
        }.distinct()
        if (attachments.size > 1) throw MmsShareException(R.string.mms_share_one_attachment)
        val uri = attachments.singleOrNull()
        if (uri != null && (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.toString().length > 4096 ||
                uri.authority.isNullOrBlank() || '@' in uri.authority!!)) {
            throw MmsShareException(R.string.mms_share_invalid)
        }
        // A share with no text and no attachment is rejected, while SENDTO may open with both
        // empty.
        if (intent.action != Intent.ACTION_SENDTO && text.isBlank() && uri == null) throw MmsShareException(R.string.mms_share_invalid)
        return ExternalMms(address, text, uri)
        } catch (failure: MmsShareException) { throw failure } catch (_: Exception) { throw MmsShareException(R.string.mms_share_invalid) }
    }

    fun requireStreamGrant(context: Context, uri: Uri) {
        // The URI must be content and must not use this app's own .mms-transfer authority; the
        // provider must also run under another uid.
        require(uri.scheme == ContentResolver.SCHEME_CONTENT &&
            uri.authority != context.packageName + ".mms-transfer")
        val info = context.packageManager.resolveContentProvider(checkNotNull(uri.authority), 0) ?: error("Unavailable source")
        require(info.applicationInfo.uid != Process.myUid())
        // Only a read grant held by this pid and uid passes; any other result throws through
        // require.
        when (context.checkUriPermission(uri, Process.myPid(), Process.myUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION)) {
            PackageManager.PERMISSION_GRANTED -> Unit
            else -> require(false)
        }
    }
}
