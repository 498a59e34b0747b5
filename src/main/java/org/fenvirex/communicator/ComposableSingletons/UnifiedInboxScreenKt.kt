package org.fenvirex.communicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Shared composable label lambdas used by the unified inbox screen.
 */
object ComposableSingletons {

    /**
     * Each label is one instance held by this object, so a screen passing it as slot content gets
     * the same value on every recomposition. stringResource runs inside the lambda at composition
     * time, so the text follows the current locale.
     */
    object UnifiedInboxScreenKt {

        internal val `lambda$_1903689152`: @Composable () -> Unit =
            { Text(stringResource(R.string.sms_mark_unread)) }

        internal val `lambda$_1450752919`: @Composable () -> Unit =
            { Text(stringResource(R.string.inbox_select_all)) }

        internal val `lambda$_553246011`: @Composable () -> Unit =
            { Text(stringResource(R.string.launcher_add)) }

        internal val `lambda$_129055657`: @Composable () -> Unit =
            { Text(stringResource(R.string.inbox_select)) }

        internal val `lambda$_1200274916`: @Composable () -> Unit =
            { Text(stringResource(R.string.inbox_archived)) }

        internal val `lambda$_1487242048`: @Composable () -> Unit =
            { Text(stringResource(R.string.settings)) }

        /**
         * The RowScope receiver fits row-shaped slots such as a button's content. A plain () ->
         * Unit lambda cannot fill those slots, which is why launcher_add exists in both forms.
         */
        internal val `lambda$_677388177`: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.retry)) }

        internal val `lambda$_944437968`: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.retry)) }

        internal val `lambda$1144469648`: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.sms_try_recovery)) }

        internal val `lambda$1202163174`: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.launcher_add)) }

        internal val `lambda$_2034490008`: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.cancel)) }

        internal val `lambda$_316543827`: @Composable () -> Unit =
            { Text(stringResource(R.string.launcher_add)) }

        internal val `lambda$_1934870418`: @Composable () -> Unit =
            { Text(stringResource(R.string.launcher_pin_detail)) }

        internal val `lambda$238450876`: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.veilid_close)) }

        internal val `lambda$327179861`: @Composable () -> Unit =
            { Text(stringResource(R.string.m8_reply_drafts)) }

        /**
         * The LazyItemScope receiver means this label can only be invoked inside a lazy list item.
         */
        internal val `lambda$282079236`: @Composable LazyItemScope.() -> Unit =
            { Text(stringResource(R.string.m8_reply_empty)) }

        internal val `lambda$_1284983728`: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.m8_discard_reply)) }

        internal val `lambda$500128819`: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.m8_use_reply)) }

        internal val `lambda$_372281743`: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.cancel)) }

        internal val `lambda$_130662516`: @Composable () -> Unit =
            { Text(stringResource(R.string.m8_review_reply)) }
    }
}
