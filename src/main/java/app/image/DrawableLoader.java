/*
 * Resource lookup goes through resourcesContext, while context serves only to compare package
 * names. A NoClassDefFoundError turns off the AppCompat path for the rest of the process. An
 * IllegalStateException is rethrown when both contexts share a package; otherwise ContextCompat
 * loads the drawable. A NotFoundException falls through to ResourcesCompat, with the theme
 * defaulting to resourcesContext's theme.
 */
package app.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads drawables through AppCompatResources first. It falls back to ResourcesCompat when that
 * path is unavailable or cannot find the resource.
 */
public abstract class DrawableLoader {
    /**
     * Volatile so that a switch to false on one thread is seen by the others; nothing sets it back
     * to true.
     */
    private static volatile boolean useNativeDrawables = true;

    public static Drawable loadDrawable(Context context, int resId, Resources.Theme theme) {
        return loadDrawableInternal(context, context, resId, theme);
    }

    public static Drawable loadDrawableFromContext(Context context, Context resourcesContext, int resId) {
        return loadDrawableInternal(context, resourcesContext, resId, null);
    }

    private static Drawable loadDrawableInternal(
        Context context, Context resourcesContext, int resId, Resources.Theme theme) {
        try {
            if (useNativeDrawables) {
                return loadAppCompatDrawable(resourcesContext, resId, theme);
            }
        } catch (NoClassDefFoundError e) {
            useNativeDrawables = false;
        } catch (IllegalStateException e) {
            // Only a drawable from another package gets the ContextCompat retry; for the app's own
            // package, the error is passed to the caller.
            if (context.getPackageName().equals(resourcesContext.getPackageName())) {
                throw e;
            }
            return ContextCompat.getDrawable(resourcesContext, resId);
        } catch (Resources.NotFoundException ignored) {
        }

        final Resources.Theme appTheme = theme == null ? resourcesContext.getTheme() : theme;
        return loadCompatDrawable(resourcesContext, resId, appTheme);
    }

    private static Drawable loadCompatDrawable(final Context context, int resId, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
    }

    private static Drawable loadAppCompatDrawable(final Context context, int resId, Resources.Theme theme) {
        final Context themedContext;
        if (theme != null) {
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, theme);
            // Applying the theme's configuration makes the wrapper resolve resources with the same
            // configuration as the theme's Resources.
            themeWrapper.applyOverrideConfiguration(theme.getResources().getConfiguration());
            themedContext = themeWrapper;
        } else {
            themedContext = context;
        }
        return AppCompatResources.getDrawable(themedContext, resId);
    }
}
