/*
 * Callback that receives a login's integer result and a non-null message.
 */
package jp.valdefen.siwa;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;

@Keep
public interface OnLoginListener {

    @Keep
    public void onLogin(int result, @NotNull String message);
}
