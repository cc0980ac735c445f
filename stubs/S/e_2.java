// Stand-in for a measurement worker job; kind 8 takes up trigger URIs for its service, which this
// stand-in's service keeps none of, so the job only notes it ran.
package S;

import q0.n0_2;

public final class e_2 implements Runnable {
    public final int kind;
    public n0_2 service;

    public e_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        service.log.verbose.log("Trigger URIs taken up (job " + kind + ")");
    }
}
