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
 * Each value is a lambda that captures nothing, kept here as one instance. Passed as a slot
 * argument, the same reference compares equal on every recomposition, so Compose can skip the slot
 * when nothing else changed. The text is looked up through stringResource each time the slot
 * composes, so a locale or configuration change shows new text without a new instance.
 */
internal object ComposableSingletonsSmsScreens {
  val lambda_3: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.veilid_title)  
    )  
  }
  /**
   * The plain () -> Unit lambdas fit slots with no receiver. The RowScope ones further down fit
   * only slots whose content takes a RowScope receiver, such as Material3 button content. Neither
   * kind can be passed where the other is expected.
   */
  val lambda_5: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_outbox)  
    )  
  }
  val lambda_6: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_reply_drafts)  
    )  
  }
  val lambda_7: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.local_drafts)  
    )  
  }
  val lambda_8: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sample_inbox_entry)  
    )  
  }
  val lambda_9: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.settings)  
    )  
  }
  val lambda_10: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_refresh)  
    )  
  }
  val lambda_11: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_try_recovery)  
    )  
  }
  val lambda_12: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.settings)  
    )  
  }
  val lambda_13: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_role_title)  
    )  
  }
  /**
   * The two paragraphs can be taller than the space their slot gets, so the whole Column scrolls.
   * rememberScrollState keeps the position across recompositions but resets it when the slot
   * leaves composition.
   */
  val lambda_14: @Composable () -> Unit = @Composable { 
    // spacedBy adds 12.dp only between children. With two Texts that is a single 12.dp gap, with
    // none before the first or after the last.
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
  val lambda_15: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_request_role)  
    )  
  }
  val lambda_16: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.cancel)  
    )  
  }
  val lambda_17: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.conversation_send_options)  
    )  
  }
  val lambda_18: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_mark_unread)  
    )  
  }
  val lambda_19: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.conversation_delete)  
    )  
  }
  val lambda_20: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_flow_clear_schedule)  
    )  
  }
  val lambda_21: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.veilid_close)  
    )  
  }
  /**
   * This shows the same string as lambda_17 but is a separate value, so changing its resource id
   * affects only the places that use this one. The same holds for the other repeated back, cancel,
   * refresh and settings labels.
   */
  val lambda_22: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.conversation_send_options)  
    )  
  }
  val lambda_23: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_flow_schedule)  
    )  
  }
  val lambda_24: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_flow_undo)  
    )  
  }
  val lambda_25: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.veilid_close)  
    )  
  }
  val lambda_26: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.queue_details)  
    )  
  }
  val lambda_27: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.back)  
    )  
  }
  val lambda_28: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_refresh)  
    )  
  }
  val lambda_31: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.back)  
    )  
  }
  val lambda_32: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_refresh)  
    )  
  }
  val lambda_33: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_open_reply_review)  
    )  
  }
  val lambda_34: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.delete_draft)  
    )  
  }
  val lambda_35: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.retry)  
    )  
  }
  val lambda_36: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_flow_phone_settings)  
    )  
  }
  val lambda_37: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.settings)  
    )  
  }
  val lambda_39: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_refresh)  
    )  
  }
  val lambda_41: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_dismiss)  
    )  
  }
  val lambda_43: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_delete_reply_title)  
    )  
  }
  val lambda_45: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_try_recovery)  
    )  
  }
  val lambda_46: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.delete_draft)  
    )  
  }
  val lambda_47: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.cancel)  
    )  
  }
  val lambda_49: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_recovery_title)  
    )  
  }
  /**
   * The scroll modifier sits on the Text itself because it is the only child. A long warning
   * scrolls within whatever height the slot allows instead of pushing the slot's other content
   * away.
   */
  val lambda_50: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_recovery_warning),
      modifier = Modifier.verticalScroll(state = rememberScrollState())
    )  
  }
  val lambda_52: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.cancel)  
    )  
  }
  val lambda_53: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_replace_confirm)  
    )  
  }
  val lambda_55: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_replace_title)  
    )  
  }
  val lambda_57: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.cancel)  
    )  
  }
  val lambda_59: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_delete_title)  
    )  
  }
  val lambda_61: @Composable () -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.sms_delete_detail)  
    )  
  }
  val lambda_62: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.delete_draft)  
    )  
  }
  val lambda_63: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.cancel)  
    )  
  }
  val lambda_64: @Composable RowScope.() -> Unit = @Composable { 
    Text(
      text = stringResource(id = R.string.cancel)  
    )  
  }
}
