// Stand-in for Play services' GoogleApiClient. Sign-in is plain: connect() signs in the one local
// player, the device's Google account, answering on the main looper as the service does. With no
// such account it fails with sign-in required (4), resolved by the add-account screen.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /** Adds an API; the stand-in serves all of them. */
        public Builder addApi(Api api)
        {
            return this;
        }

        /** Adds a scope; the stand-in grants all of them. */
        public Builder addScope(Scope scope)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connecting;
    private volatile Account account;

    private GoogleApiClient(Builder builder)
    {
        this.builder = builder;
    }

    public void connect()
    {
        if (account != null || connecting)
            return;
        connecting = true;
        handler.post(() -> {
            if (!connecting)
                return;
            connecting = false;
            Account[] accounts = AccountManager.get(builder.context).getAccountsByType("com.google");
            if (accounts.length == 0)
            {
                Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.google"});
                builder.failedListener.onConnectionFailed(new ConnectionResult(4, addAccount));
                return;
            }
            account = accounts[0];
            builder.callbacks.onConnected(null);
        });
    }

    public void disconnect()
    {
        connecting = false;
        account = null;
    }

    /** Reconnects: disconnects, then connects again. */
    public void reconnect()
    {
        disconnect();
        connect();
    }

    public boolean isConnected()
    {
        return account != null;
    }

    public boolean isConnecting()
    {
        return connecting;
    }

    /** The signed-in account, null when not connected. */
    public Account getAccount()
    {
        return account;
    }
}
