/*
 * Defers one of six button actions from MainActivity so the same Runnable type can be posted for
 * any of them; run passes the stored Button to the static method picked by id.
 */
package com.tellenor.dahab;

import android.widget.Button;

public final class ButtonActionRunnable implements Runnable
{
    public final int id;
    public final Button button;

    public ButtonActionRunnable(Button button, int id)
    {
        this.id = id;
        this.button = button;
    }

    @Override
    public final void run()
    {
        switch (this.id)
        {
            case 0:
                MainActivity.copyButtonTagToClipboard(this.button);
                break;
            case 1:
                MainActivity.resetAwardButton(this.button);
                break;
            case 2:
                MainActivity.onRedeemShamCashCoupon(this.button);
                break;
            case 3:
                MainActivity.showButtonBusy(this.button);
                break;
            case 4:
                MainActivity.openShamCashCard(this.button);
                break;
            case 5:
            // Case 5 and any id outside 0 to 4 both reset the redeem arm button.
            default:
                MainActivity.resetRedeemArmButton(this.button);
        }
    }
}
