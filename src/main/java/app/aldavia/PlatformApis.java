/*
 * Static one-line wrappers around Android framework calls for accessibility collection info,
 * window insets, CloseGuard and MediaStore trash requests. Each method adds nothing to the call it
 * wraps, so that call's API-level requirements apply to its callers.
 */
package app.aldavia;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.graphics.Insets;
import android.provider.MediaStore;
import android.util.CloseGuard;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Collection;

public abstract class PlatformApis {
    /**
     * Builds a cell at row 0 in the given column, spanning one row and one column; columnIndex 2
     * gives the cell at row 0, column 2.
     */
    public static AccessibilityNodeInfo.CollectionItemInfo createCollectionItemInfoRow(int columnIndex, boolean heading) {
        return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, columnIndex, 1, heading);
    }

    public static void clearInsetsAnimationCallback(View view) {
        view.setWindowInsetsAnimationCallback(null);
    }

    public static AccessibilityNodeInfo.CollectionInfo createCollectionInfo(int rowCount) {
        // Describes a single-column, non-hierarchical list of rowCount rows;
        // createCollectionInfoRows describes the transposed shape of one row with many columns.
        return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
    }

    public static void openResponseBody(CloseGuard guard) {
        // The string names the call that should close the guarded resource, so a later warnIfOpen
        // can report what was never called.
        guard.open("response.body().close()");
    }

    public static void setInsets(WindowInsets.Builder builder, int type, Insets insets) {
        builder.setInsets(type, insets);
    }

    public static PendingIntent createTrashRequest(ContentResolver resolver, Collection uris) {
        // With false, the request moves the items out of the trash rather than into it. The
        // returned PendingIntent must be launched to show the user's confirmation.
        return MediaStore.createTrashRequest(resolver, uris, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createCollectionItemInfo(int rowIndex, boolean heading) {
        // Mirror of createCollectionItemInfoRow: column 0 at the given row.
        return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, heading);
    }

    public static AccessibilityNodeInfo.CollectionInfo createCollectionInfoRows(int columnCount) {
        return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
    }

    public static CloseGuard newCloseGuard() {
        return new CloseGuard();
    }
}
