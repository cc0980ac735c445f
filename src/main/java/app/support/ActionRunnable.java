/*
 * Runnable that, when run, passes its stored action to owner.a; mode 0 and every other mode make
 * that same call, so mode does not change what happens.
 */
package app.support;

import S0.u_2;

public final class ActionRunnable implements Runnable {
    public final F.s_2 action;
    public final int mode;
    public final u_2 owner;

    public ActionRunnable(u_2 owner, F.s_2 action, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.a(this.action);
                return;
            default:
                this.owner.a(this.action);
                return;
        }
    }
}
