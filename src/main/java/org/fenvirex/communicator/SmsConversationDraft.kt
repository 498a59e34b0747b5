/*
 * Converts the editing state of an SMS conversation draft into a pair of Draft rows and rebuilds
 * that state from them. The state is two text fields with their selections, an optional schedule
 * time and a timeline position. rows() writes a content row plus a JSON metadata row, and
 * restore() reads the rows back two at a time in that same order. Each pair is cross-checked
 * before the TextFieldValue selections and anchors are rebuilt. Any failed check in restore throws
 * through require, and one bad pair fails the whole list.
 */
package org.fenvirex.communicator

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

data class SmsConversationDraft(
    val id: String,
    val metadataId: String,
    val recipient: TextFieldValue,
    val body: TextFieldValue,
    val scheduledAt: Long?,
    val updatedAt: Long,
    val timelineIndex: Int,
    val timelineOffset: Int
){
    // Stored as a content row followed by a metadata row holding selections and timeline anchors.
    @Throws(JSONException::class)
    fun rows():List<Draft>{
        // "editor" stores the content row's id so restore can confirm the pair belongs together; a
        // null scheduledAt is written as JSONObject.NULL, so the key always exists and isNull can
        // read it back.
        val metadata=JSONObject()
            .put("version",1)
            .put("editor",id)
            .put("recipientStart",recipient.selection.start)
            .put("recipientEnd",recipient.selection.end)
            .put("bodyStart",body.selection.start)
            .put("bodyEnd",body.selection.end)
            .put("scheduled",scheduledAt ?: JSONObject.NULL)
            .put("timelineIndex",timelineIndex)
            .put("timelineOffset",timelineOffset)

        // The content row must come before the metadata row, because restore reads pair[0] as
        // content and pair[1] as metadata.
        return listOf(
            Draft(
                id=id,
                recipient=recipient.text,
                body=body.text,
                transport=DraftTransport.SMS_MMS,
                updatedAt=updatedAt,
            ),
            Draft(
                id=metadataId,
                recipient="sms-conversation-v1",
                body=metadata.toString(),
                transport=null,
                updatedAt=0L,
            ),
        )
    }

    companion object {
        /**
         * 49 drafts at two rows each gives 98 rows, which matches the row cap checked in restore.
         */
        const val maxParked = 49

        @Throws(IOException::class, JSONException::class)
        fun restore(rows: List<Draft>, activeRecipient: String):List<SmsConversationDraft> {
            // The row count must be even and at most 98, so five rows are rejected; an empty list
            // passes and restores to an empty list.
            require(rows.size%2==0 && rows.size <= 98)
            return rows.chunked(2).map { pair ->
                val draft = pair[0]
                val metadataRow = pair[1]
                // A content row whose body is empty is rejected here, even though rows() does not
                // check for that.
                require(
                    draft.transport==DraftTransport.SMS_MMS &&
                            draft.body.isNotEmpty()
                )
                require(
                    metadataRow.transport==null && metadataRow.recipient== "sms-conversation-v1"
                )
                val metadata= StoredJson.objectValue(metadataRow.body,65_536)
                require(
                    metadata.getInt("version")==1
                            &&
                            metadata.getString("editor")==draft.id
                )
                // A null value restores as no schedule; a stored negative time such as -1 is
                // rejected.
                val scheduledAt=
                    if (metadata.isNull("scheduled")) null
                    else metadata.getLong("scheduled").also{ value ->
                        require(value>=0)
                    }
                SmsConversationDraft(
                    id=draft.id,
                    metadataId=metadataRow.id,
                    recipient=restoreField(
                        metadata,
                        draft.recipient,"recipient"
                    ),
                    body=restoreField(
                        metadata,
                        draft.body,"body"
                    ),
                    scheduledAt=scheduledAt,
                    updatedAt=draft.updatedAt,
                    timelineIndex=restoreAnchor(
                        metadata,
                        "timelineIndex",
                        10_000
                    ),
                    timelineOffset=restoreAnchor(
                        metadata,
                        "timelineOffset",
                        100_000
                    ),
                )
            }.also { drafts->
                require(drafts.map {
                    // Two drafts for the same recipient text fail the whole restore, as does a
                    // draft addressed to activeRecipient.
                    it.recipient.text
                }.toSet().size==drafts.size)
                require(drafts.none { it.recipient.text==activeRecipient })
            }
        }

        @Throws(JSONException::class)
        private fun restoreField(
            metadata: JSONObject,
            text: String,
            name: String
        ):TextFieldValue {
            // getInt throws JSONException when a key such as "bodyStart" is missing.
            val start=metadata.getInt("${name}Start")
            val end=metadata.getInt("${name}End")
            // Both ends may equal the text length, and start may exceed end, so a reversed
            // selection is kept: for "hello", start 5 with end 2 passes, while 6 fails.
            require(start in 0..text.length && end in 0..text.length)
            return TextFieldValue(
                text=text,
                selection= TextRange(start,end),
            )
        }

        @Throws(JSONException::class)
        private fun restoreAnchor(
            metadata: JSONObject,
            name: String,
            max: Int
        ):Int {
            val value=metadata.getInt(name)
            // The range is inclusive, so timelineIndex may be anywhere from 0 to 10_000 and
            // timelineOffset from 0 to 100_000.
            require(value in 0..max)
            return value
        }
    }
}
