// Stand-in for connect-client's HealthPermissionsRequestContract (the contract that
// PermissionController.createRequestPermissionResultContract returns): a = createIntent,
// c = parseResult.
package Z;

import android.content.Context;
import android.content.Intent;

import androidx.health.connect.client.contracts.HealthPermissionsRequestContract;

import java.util.Set;

public final class a_2 {
    private final HealthPermissionsRequestContract contract;

    public a_2(String providerPackageName, int mask) {
        contract = new HealthPermissionsRequestContract(providerPackageName);
    }

    public Intent a(Context context, Set<String> permissions) {
        return contract.createIntent(context, permissions);
    }

    public Set<String> c(int resultCode, Intent intent) {
        return contract.parseResult(resultCode, intent);
    }
}
