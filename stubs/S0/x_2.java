// Stand-in for the Crashlytics session subscriber's delegate; SessionIdHolder only keeps it.
package S0;

public final class x_2 {
}
