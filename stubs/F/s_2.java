// Stand-in for an action the Crashlytics core runs for ActionRunnable.
package F;

public interface s_2 extends Runnable {
}
