/*
 * Provides the Compose pieces that show contacts: an optional phone-contacts model supplied
 * through a composition local, a gate that exposes its phone book only when access is allowed and
 * permission is held, initials and avatar rendering, and the recipient list for composing. Both
 * currentPhoneBook and ContactAvatar read LocalPhoneContacts and check the same
 * allowed-and-permission pair before using phone data. recipientChoices merges inbox
 * conversations, phone book numbers and unsaved identities in that order, drops repeated numbers,
 * then filters by the search text.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Defaults to null, so screens without a provider get the empty book and no photos.
 */
val LocalPhoneContacts = staticCompositionLocalOf<PhoneContactsViewModel?> { null }

/**
 * One shared empty instance, so denied or missing access always yields the same object.
 */
private val EmptyPhoneBook = PhoneBook()

@Composable
fun currentPhoneBook(): PhoneBook {
    val phone = LocalPhoneContacts.current
    return if (phone != null && phone.state.allowed && phone.hasPermission()) {
        phone.state.book
    } else {
        EmptyPhoneBook
    }
}

/**
 * Keeps only words containing a letter and takes the first and, if more than one, the last: "ada
 * lovelace" gives "AL", "Cher" gives "C", "42 bob" gives "B", and blank input gives "".
 */
fun contactInitials(name: String): String =
    name.trim()
        .split(Regex("\\s+"))
        .filter { part -> part.any { it.isLetter() } }
        .let { parts ->
            parts.firstOrNull() to parts.lastOrNull().takeIf { parts.size > 1 }
        }
        .toList()
        .filterNotNull()
        // First code point of each part, so surrogate pairs stay whole.
        .joinToString("") { part -> part.substring(0, part.offsetByCodePoints(0, 1)) }
        .uppercase()

@Composable
fun ContactAvatar(
    title: String,
    carrier: Boolean?,
    photo: String? = null,
    group: Boolean = false,
    size: Dp = 44.dp,
) {
    val phone = LocalPhoneContacts.current
    val epoch = phone?.state?.epoch
    // A photo is used only for a carrier value of true with access allowed and permission held;
    // otherwise it becomes null.
    val permittedPhoto = photo?.takeIf { carrier == true && phone?.state?.allowed == true && phone.hasPermission() }
    // Restarts when the model, photo or epoch changes; value is cleared first so an old picture is
    // not shown while the new one loads, and the block returns early with null if photo or epoch
    // is missing.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, phone, permittedPhoto, epoch) {
        value = null
        value = phone?.photo(permittedPhoto ?: return@produceState, epoch ?: return@produceState)
    }
    // Known carriers get transportAccent, an unknown one the theme outline colour.
    val tint = carrier?.let { transportAccent(it) } ?: MaterialTheme.colorScheme.outline
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.13f)),
        contentAlignment = Alignment.Center,
    ) {
        // Rechecks permittedPhoto so a bitmap loaded before access was withdrawn is not drawn.
        if (bitmap != null && permittedPhoto != null) {
            Image(bitmap!!, null, Modifier.size(size), contentScale = ContentScale.Crop)
        } else if (contactInitials(title).isNotEmpty()) {
            // Falls back to initials, and to a group or person icon when the title has no letters.
            Text(contactInitials(title), color = tint, style = MaterialTheme.typography.titleMedium)
        } else {
            MessagingIcon(if (group) MessagingSymbol.Message else MessagingSymbol.Person, null, tint = tint)
        }
    }
}

internal fun recipientChoices(
    sms: SmsUiState,
    privateState: VeilidState,
    book: PhoneBook,
    query: String,
): List<RecipientChoice> {
    val conversations = unifiedInbox(sms, privateState, phoneBook = book)
    val usedNumbers = mutableSetOf<String>()
    val candidates = buildList {
        conversations.forEach { conversation ->
            val address = conversation.address
            // Dedup key is phoneDisplayKey of the address, or the raw address when that returns
            // null; conversations without an address are never deduplicated.
            val identity = address?.let(::phoneDisplayKey) ?: address
            // add returns false for a key already seen, so later conversations with the same
            // number are skipped.
            if (identity != null && !usedNumbers.add(identity)) return@forEach
            val contact = address?.let { book.find(it) }
            add(
                RecipientChoice(
                    key = conversation.key,
                    title = conversation.title,
                    address = address,
                    route = conversation.route,
                    label = contact?.label.orEmpty(),
                    photo = contact?.photo,
                ),
            )
        }
        // Phone book numbers appear only if no conversation already used that number, so
        // conversations win.
        book.phones.forEach { contact ->
            if (usedNumbers.add(phoneDisplayKey(contact.number) ?: contact.number)) {
                add(
                    RecipientChoice(
                        key = "phone:${contact.number}",
                        title = contact.name,
                        address = contact.number,
                        route = null,
                        label = contact.label,
                        photo = contact.photo,
                    ),
                )
            }
        }
        // Identities already saved in the private contacts are left out.
        val savedIdentities = privateState.contacts.map { it.identity }.toSet()
        book.identities.filterNot { contact -> savedIdentities.contains(contact.identity) }.forEach { contact ->
            add(
                RecipientChoice(
                    key = "identity:${contact.identity}",
                    title = contact.name,
                    address = null,
                    route = null,
                    savedIdentity = contact.identity,
                ),
            )
        }
    }
    val query = query.trim()
    // When the query converts to a key, it is also matched against each address after the same
    // conversion, so differently formatted numbers can still match.
    val compactQuery = phoneDisplayKey(query)
    return candidates.filter { choice ->
        query.isEmpty() || choice.title.contains(query, ignoreCase = true) ||
            choice.address.orEmpty().contains(query, ignoreCase = true) ||
            choice.savedIdentity.orEmpty().contains(query, ignoreCase = true) ||
            (choice.route as? InboxRoute.Private)?.identity?.contains(query, ignoreCase = true) == true ||
            (
                compactQuery != null &&
                    phoneDisplayKey(choice.address.orEmpty())?.contains(compactQuery) == true
                )
    }
}
