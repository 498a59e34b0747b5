/*
 * Holds fixed Compose content lambdas that each show one localized string, so screens can pass
 * them into slot parameters rather than building a new lambda at each call site. Each value is
 * created once, when the object is first used, and then reused. The text is looked up through
 * stringResource every time a lambda is composed, so it follows the current configuration. Entries
 * with a RowScope receiver fit slots that lay out their content in a row, such as Material3 button
 * content. The plain ones fit slots with no receiver, such as dialog titles and bodies, and the
 * two kinds cannot stand in for each other.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * None of the lambdas take parameters and the object keeps no other state, so any change in
 * wording must come from the string resources.
 */
internal object ComposableSingletonsSmsScreens {
  val veilidTitleText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.veilid_title)  
    )  
  }
  val smsOutboxText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_outbox)  
    )  
  }
  val smsReplyDraftsText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_reply_drafts)  
    )  
  }
  val localDraftsText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.local_drafts)  
    )  
  }
  val sampleInboxEntryText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sample_inbox_entry)  
    )  
  }
  val settingsText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.settings)  
    )  
  }
  val smsRefreshText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_refresh)  
    )  
  }
  /**
   * RowScope form for row-based slots. The receiver is not used inside, so the content is the same
   * as it would be in the plain form.
   */
  val smsTryRecoveryLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_try_recovery)  
    )  
  }
  /**
   * Uses the same R.string.settings as settingsText. The two exist side by side only because their
   * slot types differ, so editing that string changes both.
   */
  val settingsLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.settings)  
    )  
  }
  val smsRoleTitleText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_role_title)  
    )  
  }
  /**
   * Stacks two paragraphs with 12 dp between them in one column that scrolls as a single unit, so
   * long role details and the MMS warning stay reachable in a short space. The scroll state is
   * remembered inside this lambda, so the position starts at the top each time it enters
   * composition again.
   */
  val smsRoleDetailText: @Composable () -> Unit = @Composable { 
    // verticalScroll needs a parent that bounds the height. Placing this inside another vertically
    // scrolling container with no fixed height makes measurement fail.
    Column(
      modifier = Modifier.verticalScroll(state = rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(space = 12.dp)
    ) {
      Text(
        text = stringResource(id = R.string.sms_role_detail)  
      )  
      Text(
        text = stringResource(id = R.string.sms_mms_warning)  
      )  
    }
  }
  val smsRequestRoleLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_request_role)  
    )  
  }
  val cancelLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.cancel)  
    )  
  }
  val conversationSendOptionsText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.conversation_send_options)  
    )  
  }
  val smsMarkUnreadText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_mark_unread)  
    )  
  }
  val conversationDeleteText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.conversation_delete)  
    )  
  }
  val smsFlowClearScheduleLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_flow_clear_schedule)  
    )  
  }
  val veilidCloseLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.veilid_close)  
    )  
  }
  val smsFlowScheduleLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_flow_schedule)  
    )  
  }
  val smsFlowUndoLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_flow_undo)  
    )  
  }
  val queueDetailsText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.queue_details)  
    )  
  }
  val backLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.back)  
    )  
  }
  /**
   * Same string as smsRefreshText, offered here in the RowScope form for row slots.
   */
  val smsRefreshLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_refresh)  
    )  
  }
  val smsOpenReplyReviewLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_open_reply_review)  
    )  
  }
  val deleteDraftLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.delete_draft)  
    )  
  }
  val retryLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.retry)  
    )  
  }
  val smsFlowPhoneSettingsLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_flow_phone_settings)  
    )  
  }
  val smsDismissLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_dismiss)  
    )  
  }
  val smsDeleteReplyTitleText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_delete_reply_title)  
    )  
  }
  val smsRecoveryTitleText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_recovery_title)  
    )  
  }
  val smsRecoveryWarningText: @Composable () -> Unit = @Composable { 
    // The scroll modifier sits on the Text itself rather than on a wrapping Column, because there
    // is only one block to scroll. The same bounded-height rule applies as for smsRoleDetailText.
    Text(
      text = stringResource(id = R.string.sms_recovery_warning),
      modifier = Modifier.verticalScroll(state = rememberScrollState())
    )  
  }
  val smsReplaceConfirmLabel: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_replace_confirm)  
    )  
  }
  val smsReplaceTitleText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_replace_title)  
    )  
  }
  val smsDeleteTitleText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_delete_title)  
    )  
  }
  val smsDeleteDetailText: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_delete_detail)  
    )  
  }
}
