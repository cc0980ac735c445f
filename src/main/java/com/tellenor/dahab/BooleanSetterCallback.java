package com.tellenor.dahab;

/**
 * Routes a boolean result for the given permissions to a MainActivity handler chosen by mode;
 * modes above 2 go to setCanViewHistory.
 */
public final class BooleanSetterCallback implements BooleanCallback {
    public final int mode;
    public final Permissions target;

    public BooleanSetterCallback(Permissions box, int n) {
        mode = n;
        this.target = box;
    }
    @Override
    public final void onResult(boolean value) {
        switch (mode) {
            case 0: {
                MainActivity.setCanAwardPoints(target, value);
                break;
            }
            case 1: {
                MainActivity.setCanRedeemOffers(target, value);
                break;
            }
            case 2: {
                MainActivity.setCanViewBalance(target, value);
                break;
            }
            default: {
                MainActivity.setCanViewHistory(target, value);
                break;
            }
        }
    }
}
