/*
 * Computes and clamps on-screen positions for a floating standby icon and stores that position as
 * fractions of the real screen size in preferences. It also shows and hides a mask window and
 * reports whether the accessibility and usage switches are in effect. Sizes are cached in static
 * fields by loadDimensions, which getStandbyPosition, updateStandbyPosition and the size getters
 * call first. getStandbyPosition turns the stored fractions into pixels, and updateStandbyPosition
 * does the reverse and saves the fractions. Showing and hiding the mask go through
 * LockWindowState's active-window set and start or stop a timing event held in TrackingRegistry.
 */
package com.galveren.sloth.lockwindow;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.MainApplication;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.tracking.TrackingRegistry;
import com.galveren.sloth.tracking.event.TimingEvent;
import com.galveren.sloth.lockwindow.event.LockStateEvent;
import com.galveren.sloth.lockwindow.layout.PokemonGoMaskWindowLayout;

public class LockWindowManager {

    /**
     * Icon position as fractions of screen width and height; null until loadDimensions reads them
     * from preferences.
     */
    private static Float ratioX = null;
    private static Float ratioY = null;
    /**
     * Pixel offsets converted from dp and added after the fractions are scaled to the screen.
     */
    private static Integer marginX = null;
    private static Integer marginY = null;

    /**
     * Pixel sizes from resources, cached after the first load like the fields above.
     */
    private static Integer menuRadius = null;
    private static Integer iconHalfSize = null;
    private static Float cornerRadius = null;
    private static Float strokeWidth = null;

    /**
     * Each field is filled only while it is null, so preferences and resources are read once per
     * process and later calls cost only null checks.
     */
    private static void loadDimensions() {
        if (ratioX == null) {
            ratioX = AppRegistry.getInstance().getPreferences().getStandbyIconProportionX(.0f);
        }
        if (ratioY == null) {
            ratioY = AppRegistry.getInstance().getPreferences().getStandbyIconProportionY(.5f);
        }
        if (marginX == null) {
            // applyDimension scales dp by display density and the cast truncates toward zero: at
            // density 2.0, -12dp gives -24px and 15dp gives 30px.
            marginX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -12,
                    MainApplication.getInstance().getResources().getDisplayMetrics());
        }
        if (marginY == null) {
            marginY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                    MainApplication.getInstance().getResources().getDisplayMetrics());
        }

        if (cornerRadius == null) {
            cornerRadius =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                                    MainApplication.getInstance().getResources().getDisplayMetrics());
        }
        if (strokeWidth == null) {
            strokeWidth =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                            MainApplication.getInstance().getResources().getDisplayMetrics());
        }

        if (iconHalfSize == null) {
            // The cast applies to getDimension before the integer division, so a 49.0px icon gives
            // 49 / 2 = 24.
            iconHalfSize = (int) MainApplication.getInstance().getResources()
                    .getDimension(R.dimen.standby_window_icon_size) / 2;
        }
        if (menuRadius == null) {
            menuRadius = (int) MainApplication.getInstance().getResources()
                    .getDimension(R.dimen.function_window_more_than_5_menu_icon_radius_outside);
        }
    }

    /**
     * Example on a 1080x1920 screen with ratios 0 and 0.5 and margins -24 and 30: the point is
     * (-24, 990), and clampFunctionPosition then keeps y if it is in range and pins x to marginX.
     */
    public static Point getStandbyPosition() {
        loadDimensions();

        Point screenSize = SystemUtils.getRealScreenSize(MainApplication.getInstance());
        Point standbyPosition = new Point((int) (screenSize.x * ratioX + marginX),
                (int) (screenSize.y * ratioY + marginY));
        return clampFunctionPosition(screenSize, standbyPosition);
    }

    /**
     * Clamps first, then subtracts the margins and divides by the screen size to get fractions.
     * For example, y 990 with marginY 30 on a 1920px screen gives 960 / 1920 = 0.5, so
     * getStandbyPosition gives back the same point.
     */
    public static Point updateStandbyPosition(Point standbyPosition) {
        loadDimensions();

        final Point screenSize = SystemUtils.getRealScreenSize(MainApplication.getInstance());
        standbyPosition = clampFunctionPosition(screenSize, standbyPosition);
        // The float cast comes before the division, so it is not integer division, which would
        // give 0 for any point on screen.
        final float newRatioX = (float) (standbyPosition.x - marginX) / screenSize.x;
        final float newRatioY = (float) (standbyPosition.y - marginY) / screenSize.y;
        // Comparing a Float with a float unboxes it and compares the numbers, so a preference is
        // written only when its fraction actually changes.
        if (ratioX != newRatioX) {
            ratioX = newRatioX;
            AppRegistry.getInstance().getPreferences().setStandbyIconProportionX(ratioX);
        }
        if (ratioY != newRatioY) {
            ratioY = newRatioY;
            AppRegistry.getInstance().getPreferences().setStandbyIconProportionY(ratioY);
        }
        return standbyPosition;
    }

    /**
     * Keeps the whole icon, twice the half size, on screen, with the left bound at marginX. It
     * reads the cached fields without loading them, so loadDimensions must already have run.
     */
    public static Point clampStandbyPosition(Point screenSize, Point standbyPosition) {
        final int minX = 0 + marginX;
        final int maxX = screenSize.x - iconHalfSize - iconHalfSize;
        final int minY = 0;
        final int maxY = screenSize.y - iconHalfSize - iconHalfSize;
        return clampToBounds(minX, maxX, minY, maxY, standbyPosition);
    }

    /**
     * minX equals maxX, so x is always pinned to marginX at the left edge. y stays at least
     * menuRadius from the top and menuRadius plus the icon size from the bottom. Like
     * clampStandbyPosition, it needs loadDimensions to have run first.
     */
    public static Point clampFunctionPosition(Point screenSize, Point standbyPosition) {
        final int minX = 0 + marginX;
        final int maxX = 0 + marginX;
        final int minY = menuRadius;
        final int maxY = screenSize.y - menuRadius - iconHalfSize - iconHalfSize;
        return clampToBounds(minX, maxX, minY, maxY, standbyPosition);
    }

    /**
     * Clamps each axis on its own and returns a new Point, leaving the input unchanged. If a
     * minimum exceeds its maximum, a value below the minimum becomes the minimum, because that
     * check runs first.
     */
    private static Point clampToBounds(int minX, int maxX, int minY, int maxY, Point point) {
        int x = point.x;
        int y = point.y;
        if (x < minX) {
            x = minX;
        } else if (x > maxX) {
            x = maxX;
        }
        if (y < minY) {
            y = minY;
        } else if (y > maxY) {
            y = maxY;
        }

        return new Point(x, y);
    }

    public static float getCornerRadius() {
        loadDimensions();

        return cornerRadius;
    }

    public static float getStrokeWidth() {
        loadDimensions();

        return strokeWidth;
    }

    /**
     * Edges count as inside. The view's x and y are its position in its parent, so the event
     * coordinates must be in that same parent space for the test to mean anything.
     */
    public static boolean isTouchInside(View view, MotionEvent motionEvent) {
        final float x = motionEvent.getX();
        final float y = motionEvent.getY();
        final float viewX = view.getX();
        final float viewY = view.getY();
        final float width = view.getWidth();
        final float height = view.getHeight();
        return x >= viewX && x <= (viewX + width) && y >= viewY && y <= (viewY + height);
    }

    /**
     * The class lock and setting the active flag before adding the view turn a second call into a
     * no-op while a mask is showing or being added. onFailure clears the flag so a later call can
     * try again.
     */
    public static synchronized void showPokemonGoMask(final Context context) {
        if (!LockWindowState.getInstance().isWindowActive(LockWindowState.WindowType.POKEMON_GO_MASK)) {
            LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.POKEMON_GO_MASK, true);

            final PokemonGoMaskWindowLayout layout = PokemonGoMaskWindowLayout.inflate(LayoutInflater.from(context));
            SystemUtils.addView(layout, PokemonGoMaskWindowLayout.getWindowLayoutParams(), new SystemUtils.ViewCallback() {
                @Override
                public void onSuccess() {
                    // Registration and the timing start happen only after the window has actually
                    // been added.
                    layout.register();

                    // Tracking
                    TrackingRegistry.getInstance().timingEvent = new TimingEvent()
                            .start();
                }

                @Override
                public void onFailure() {
                    LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.POKEMON_GO_MASK, false);
                }
            });
        }
    }

    /**
     * Posts a LockStateEvent and ends tracking only; this method neither removes the window nor
     * clears the active flag.
     */
    public static synchronized void hidePokemonGoMask(Context context) {
        if (LockWindowState.getInstance().isWindowActive(LockWindowState.WindowType.POKEMON_GO_MASK)) {
            AppRegistry.getInstance().getEventBus().post(new LockStateEvent());

            // Tracking
            if (TrackingRegistry.getInstance().timingEvent != null) {
                TrackingRegistry.getInstance().timingEvent
                        .stop()
                        .track(context);

                // Clearing the event after tracking means a repeated hide does not report the same
                // timing twice.
                TrackingRegistry.getInstance().timingEvent = null;
            }
        }
    }

    /**
     * Whether the accessibility switch is on and, where accessibility is available, the service is enabled
     */
    public static boolean isAccessibilitySwitchOn() {
        MainApplication application = MainApplication.getInstance();
        // True only when the "switchAccessibility" preference, which defaults to true, is on and
        // either accessibility is unavailable or the service is enabled. For example, available
        // but not enabled gives false whatever the preference says.
        return !(SystemUtils.isAccessibilityAvailable(application) &&
                !SystemUtils.isAccessibilityServiceEnabled(application)) &&
                AppRegistry.getInstance().getPreferences().getBoolean(
                        "switchAccessibility", true);
    }

    /**
     * Whether the app usage switch is on and, where usage access is available, it is granted
     */
    public static boolean isUsageSwitchOn() {
        MainApplication application = MainApplication.getInstance();
        // Same shape as the accessibility check: usage access available but not granted gives
        // false; otherwise the "switchAppUsage" preference, default true, decides.
        return !(SystemUtils.isUsageAccessAvailable(application) &&
                !SystemUtils.hasUsageStats(application)) &&
                AppRegistry.getInstance().getPreferences()
                        .getBoolean("switchAppUsage", true);
    }

}
