/*
 * Shows text as a long toast in the given context.
 */
package app.cysavia;

import android.content.Context;
import android.widget.Toast;

final class ToastHelper {
    static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
