package at.privatra.sdk.token;

import java.util.List;

/**
 * @exclude
 */
class TokenListResultCallback implements BCTokenManager.BCTokenResultCallback<List<BCCard>> {

    final TokenManagerImpl owner;

    final BCTokenManager.BCTokenResultCallback<String> callback;

    TokenListResultCallback(TokenManagerImpl owner, BCTokenManager.BCTokenResultCallback<String> callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onError(BCTokenException error) {
        callback.onError(error);
    }

    /**
     * Ignores the result object and returns the owner's current bottom-sheet web view URL from
     * tokenState instead.
     */
    @Override
    public void onResult(List<BCCard> result) {
        callback.onResult(owner.tokenState.bottomSheetWebViewUrl());
    }
}
