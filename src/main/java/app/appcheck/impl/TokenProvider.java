/*
 * Supplies App Check tokens for one AppCheckImpl. getToken answers from the cache while the token
 * is fresh; otherwise it starts a request chain or reuses the one in progress. handleToken
 * receives the chain's result, persists and caches the token, and derives the next refresh time in
 * ExpiryHolder.
 */
package app.appcheck.impl;

import common.Clock;
import common.UiFactory;

import firebase.ContinuationStep;

import provider.TokenExchangeProvider;
import provider.TokenExchangeStep;
import provider.TokenRequestCall;

import taskutil.MapOpenListener;

import com.google.firebase.FirebaseException;

import java.util.Iterator;
import java.util.concurrent.Executor;

import tasks.PendingTask;
import tasks.ResultContinuation;
import tasks.ReviewTask;
import tasks.TaskContinuation;

public final class TokenProvider implements TaskContinuation, ResultContinuation {
    public final AppCheckImpl owner;

    public TokenProvider(AppCheckImpl owner) {
        this.owner = owner;
    }

    @Override
    public final Object getToken(ReviewTask reviewTask) {
        final AppCheckImpl appCheckImpl = this.owner;
        AppCheckToken cached = appCheckImpl.cachedToken;
        if (cached != null) {
            long expiresAt = cached.receivedAt + cached.expiresIn;
            appCheckImpl.refreshTaskSource.getClass();
            // The cache is used while more than 300000 ms (5 min) remain. For example, expiry at
            // now + 400000 returns the cached token, while now + 200000 fetches a new one.
            if (expiresAt - System.currentTimeMillis() > 300000) {
                return MapOpenListener.forResult(appCheckImpl.cachedToken);
            }
        }
        if (appCheckImpl.provider == null) {
            return MapOpenListener.forException(new FirebaseException("No AppCheckProvider installed."));
        }
        final PendingTask currentTask = appCheckImpl.tokenTask;
        // A new chain starts only when there is no request, the last one finished, or it was
        // canceled. Otherwise every caller gets the same pending task.
        if (currentTask == null || currentTask.isComplete() || appCheckImpl.tokenTask.canceled) {
            final TokenExchangeProvider exchangeProvider = appCheckImpl.provider;
            Clock clock = new Clock(5, false);
            PendingTask request = MapOpenListener.call(exchangeProvider.backgroundExecutor, new TokenRequestCall(exchangeProvider, clock));
            Executor executor = exchangeProvider.lightweightExecutor;
            // The request runs on the provider's background executor and its three follow-up steps
            // on the lightweight executor. The final step hands the result to a new TokenProvider
            // on backgroundExecutor.
            appCheckImpl.tokenTask = request.continueWith(executor, new TokenExchangeStep(exchangeProvider, 1)).continueWith(executor, new TokenExchangeStep(exchangeProvider, 0)).continueWith(executor, new ContinuationStep(5)).continueWith(appCheckImpl.backgroundExecutor, new TokenProvider(appCheckImpl));
        }
        return appCheckImpl.tokenTask;
    }

    @Override
    public final PendingTask handleToken(Object obj) {
        final AppCheckImpl appCheckImpl = this.owner;
        final AppCheckToken token = (AppCheckToken) obj;
        // Persisting is queued on blockingExecutor (AnimationEndAction case 1), while the cache is
        // updated right away.
        appCheckImpl.blockingExecutor.execute(new AnimationEndAction(appCheckImpl, 1, token));
        appCheckImpl.cachedToken = token;
        ExpiryHolder expiryHolder = appCheckImpl.refreshState;
        expiryHolder.getClass();
        AppCheckToken normalized;
        if (token instanceof AppCheckToken) {
            normalized = token;
        } else {
            normalized = AppCheckToken.fromToken(token.token);
        }
        // The refresh is planned at half the lifetime plus 5 min after receipt, capped at 1 min
        // before expiry. For example, expiresIn 3600000 gives receivedAt + 2100000, while
        // expiresIn 400000 gives 500000, which is past expiry, so it becomes receivedAt + 340000.
        expiryHolder.expiryTime = normalized.receivedAt + (((long) (normalized.expiresIn * 0.5d)) + 300000);
        long refreshAt = expiryHolder.expiryTime;
        long receivedAt = normalized.receivedAt;
        long expiresIn = normalized.expiresIn;
        if (refreshAt > receivedAt + expiresIn) {
            expiryHolder.expiryTime = (receivedAt + expiresIn) - 60000;
        }
        // any registered listener fails the cast
        Iterator it = appCheckImpl.tokenChangeListeners.iterator();
        if (it.hasNext()) {
            it.next();
            throw new ClassCastException();
        }
        UiFactory.checkNotNull(token);
        UiFactory.checkNotEmpty(token.token);
        Iterator listenerIterator = appCheckImpl.tokenListeners.iterator();
        if (listenerIterator.hasNext()) {
            listenerIterator.next();
            throw new ClassCastException();
        }
        return MapOpenListener.forResult(token);
    }
}
