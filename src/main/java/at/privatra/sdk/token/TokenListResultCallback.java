package at.privatra.sdk.token;

import java.util.List;

/**
 * @exclude
 */
class TokenListResultCallback implements BCTokenManager.BCTokenResultCallback {

    final TokenManagerImpl owner;

    final BCTokenManager.BCTokenResultCallback callback;

    TokenListResultCallback(TokenManagerImpl owner, BCTokenManager.BCTokenResultCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onError(BCTokenException error) {
        callback.onError(error);
    }

    /**
     * Ignores the result object and returns the owner's current token list from tokenState
     * instead.
     */
    @Override
    public void onResult(Object result) {
        List list = (List) result;
        callback.onResult(owner.tokenState.getTokens());
    }
}
