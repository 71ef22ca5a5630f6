// Stand-in for androidx.core's IconCompat (R8-renamed factory as the SDK calls it); wraps an
// android.graphics.drawable.Icon.
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
    private final Icon icon;

    private IconCompat(Icon icon) {
        this.icon = icon;
    }

    /** Creates an icon from a bitmap. */
    public static IconCompat b(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap must not be null.");
        }
        return new IconCompat(Icon.createWithBitmap(bitmap));
    }

    /** The framework icon; used by NotificationCompat.Builder.setSmallIcon. */
    public Icon toIcon() {
        return icon;
    }
}
