// Stand-in for the FCM intent handler: passes each intent to its messaging service.
package t1;

import android.content.Intent;
import messaging.BirthDateConfirmListener;

public final class h_2 {
    public final BirthDateConfirmListener target;

    public h_2(BirthDateConfirmListener target) {
        this.target = target;
    }

    public void handleIntent(Intent intent) {
        target.handleIntent(intent);
    }
}
