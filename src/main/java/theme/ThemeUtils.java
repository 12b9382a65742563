package theme;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme attribute lookups.
 */
public class ThemeUtils {

    /** Returns the resource id the context's current theme gives the attribute (0 if it has none). */
    public static int resolveAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }
}
