// Stand-in for androidx.core's ContextCompat.checkSelfPermission (R8-renamed to c.g.e.b_2.a);
// hands the check on to Context.checkPermission for this process.
package c.g.e;

import android.content.Context;
import android.os.Process;

public class b_2 {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
