package app.appcheck.impl;

import android.content.Context;

import inject.Provider;

import local.NamedStore;

/**
 * Kind 0 returns the SharedPreferences file named name in private mode (0). Any other kind returns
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
                Context context = this.context;
                String prefsName = this.name;
                return context.getSharedPreferences(prefsName, 0);
            default:
                return new NamedStore(this.context, this.name);
        }
    }
}
