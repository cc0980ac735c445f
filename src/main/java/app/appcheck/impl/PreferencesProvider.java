package app.appcheck.impl;

import android.content.Context;

import inject.Provider;

import local.NamedStore;

/**
 * Kind 0 returns the SharedPreferences file named name in private mode. Any other kind returns
 * a NamedStore for the same name.
 */
public final class PreferencesProvider implements Provider {
    public final int kind;
    public final Context context;
    public final String name;

    public PreferencesProvider(int kind, Context context, String name) {
        this.kind = kind;
        this.context = context;
        this.name = name;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return this.context.getSharedPreferences(this.name, Context.MODE_PRIVATE);
            default:
                return new NamedStore(this.context, this.name);
        }
    }
}
