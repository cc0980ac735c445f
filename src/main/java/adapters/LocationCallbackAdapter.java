package adapters;

import android.location.Location;

import callbacks.LocationTask;

import com.tellenor.dahab.IntAction;
import com.tellenor.dahab.LocationCallback;
import com.tellenor.dahab.MerchantLoyalty;

/** Mode 11 forwards a location fix to its LocationTask; mode 12 is the loyalty period switch. */
public final class LocationCallbackAdapter implements LocationCallback, IntAction {
    public final int mode;
    public final Object target;

    public LocationCallbackAdapter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onLocation(Location location, String provider) {
        ((LocationTask) target).onLocation(location, provider);
    }

    @Override
    public final void accept(int index) {
        MerchantLoyalty loyalty = (MerchantLoyalty) target;
        String period = MerchantLoyalty.periodKeys[index];
        if (!period.equals(loyalty.period)) {
            loyalty.period = period;
            loyalty.reload();
        }
    }
}
