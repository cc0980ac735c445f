// Stand-in for the FCM intent service's handler: what a started messaging service does with
// each intent (AnimationEndAction case 24 calls it on a worker).
package messaging;

import android.content.Intent;

public interface BirthDateConfirmListener {
    void handleIntent(Intent intent);
}
