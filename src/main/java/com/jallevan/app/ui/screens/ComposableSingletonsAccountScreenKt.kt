/*
 * Holds fixed composable lambdas that each render one Text from a string resource, some tinted
 * with a KColor. None captures state, so each is built once as a field and the same instance can
 * be passed into composable slots on every recomposition. Lambdas typed RowScope.() -> Unit fit
 * slots whose content is laid out in a row, while the Function0 ones fit plain content slots.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jallevan.app.R
import com.jallevan.app.ui.KColor

// Shared, state-free composable lambdas (titles and button labels) used by AccountScreen.
internal object `ComposableSingletons$AccountScreenKt` {
    /**
     * stringResource reads the resource during composition, so the text follows the current
     * configuration's locale even though the lambda instance never changes.
     */
    internal val `lambda$-425618254`: @Composable Function0<Unit> = @Composable {
        Text(
            text = stringResource(id = R.string.language_title)
        )
    }
    /**
     * The close label is repeated in several separate fields, and each is an independent instance,
     * so editing one leaves the others untouched.
     */
    internal val `lambda$1626014873`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.close)
        )
    }
    internal val `lambda$-220424853`: @Composable Function0<Unit> = @Composable {
        Text(
            text = stringResource(id = R.string.logout)
        )
    }
    internal val `lambda$1465475082`: @Composable Function0<Unit> = @Composable {
        Text(
            text = stringResource(id = R.string.logout_confirm)
        )
    }
    /**
     * Unlike the plain logout lambda above, this one is tinted with KColor.danger and takes a
     * RowScope receiver.
     */
    internal val `lambda$9021330`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.logout),
            color = KColor.danger
        )
    }
    internal val `lambda$-914146096`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.close)
        )
    }
    internal val `lambda$1509896525`: @Composable Function0<Unit> = @Composable {
        Text(
            text = stringResource(id = R.string.tariff_title)
        )
    }
    /**
     * The color is fixed inside the lambda, so callers cannot restyle this save label without
     * changing it here.
     */
    internal val `lambda$2079087284`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.save),
            color = KColor.p600
        )
    }
    internal val `lambda$1494315634`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.close)
        )
    }
    internal val `lambda$-423833599`: @Composable Function0<Unit> = @Composable {
        Text(
            text = stringResource(id = R.string.change_password)
        )
    }
    internal val `lambda$-1534754219`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.close)
        )
    }
    internal val `lambda$-1053612322`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.save),
            color = KColor.p600
        )
    }
    /**
     * This takes no parameters, so behavior such as click handling belongs to whatever slot
     * receives it, not to the lambda.
     */
    internal val `lambda$-1472293188`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.close)
        )
    }
}
