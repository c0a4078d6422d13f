// Stand-in for GrenderG's Toasty (es.dmoral.toasty.Toasty): a plain android.widget.Toast of the message.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    private Toasty() {
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        // withIcon and the kind of toast are ignored, so there is no icon or colour, both of which
        // Toasty adds.
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }
}
