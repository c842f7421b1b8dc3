// Stand-in for the BroadcastReceiver that androidx.core's ContextCompat.registerReceiver takes.
package items;

import android.content.BroadcastReceiver;

public abstract class ItemMapper extends BroadcastReceiver {
}
