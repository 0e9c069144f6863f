/*
 * Manages one anchored adaptive AdMob banner laid over an activity's content. SetData works out
 * the ad size and position, and Create builds a fresh AdView on the UI thread, tearing down any
 * previous one, then starts loading. The view stays hidden until Show is called. A failed load
 * schedules a full re-create after ten seconds on a private single-thread executor, and Destroy
 * cancels a pending one. Position and display-cutout insets become FrameLayout gravity and
 * margins, reapplied whenever the root view's layout changes while the banner is visible, and the
 * banner's pixel size is cached for the getters.
 */
package com.sytera.admob.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.sytera.admob.sdk.callbacks.AVContentCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AVAdMobBanner {

    /**
     * Hosts the view and supplies the UI thread that every view change is posted to.
     */
    private final Activity currentActivity;
    /**
     * Receives every ad event, including failures and paid impressions.
     */
    private final AVContentCallback callback;

    private String adKey;
    /**
     * Computed by SetData; CreateAdView fills it with a full-width size for the current
     * orientation if it is still null.
     */
    private AdSize advertSize;
    /**
     * Replaced on each create; Destroy removes and destroys the view but does not reset this field
     * to null.
     */
    private AdView advertView;

    public static final int OrientationCurrent = 0;
    public static final int OrientationLandscape = 1;
    public static final int OrientationPortrait = 2;
    /**
     * Width sentinel telling SetData to use the display's full pixel width.
     */
    public static final int FullWidth = -1;

    /**
     * Offset-based position: gravity is top-left and the x/y offsets become margins.
     */
    public static final int PositionCustom = -1;
    public static final int PositionTop = 0;
    public static final int PositionBottom = 1;
    public static final int PositionTopLeft = 2;
    public static final int PositionTopRight = 3;
    public static final int PositionBottomLeft = 4;
    public static final int PositionBottomRight = 5;
    public static final int PositionCentre = 6;
    /**
     * Read by GetLayoutParams each time the layout is rebuilt, so a change applies on the next
     * create or reposition.
     */
    private int positionCode;
    private int verticalOffset;
    private int horizontalOffset;
    // Cache the size of the banner so that it can still be accessed even after destroy has been called.
    private int bannerWidth = 0;
    /**
     * Written only by UpdateWidthAndHeight on the UI thread; both stay 0 until a load or
     * reposition has run.
     */
    private int bannerHeight = 0;

    /**
     * The single pending retry; checked so that repeated failures do not stack several re-creates.
     */
    private ScheduledFuture<?> scheduledDelayAction;
    /**
     * Created lazily on the first failure, and shut down and nulled by Destroy.
     */
    private ScheduledExecutorService scheduledDelayService;

    /**
     * Kept so Destroy can detach the exact listener instance from the root view.
     */
    private View.OnLayoutChangeListener layoutChangeListener;

    public AVAdMobBanner(Activity activity, AVContentCallback callback) {
        this.currentActivity = activity;
        this.callback = callback;
    }

    /**
     * Converts the requested pixel width to dp for the adaptive size API; for example FullWidth on
     * a 1080 px wide screen at density 2.625 gives 1080 / 2.625 = 411.4, truncated to 411 dp. Any
     * orientation other than 0 or 1 picks portrait, and the size only affects the view on the next
     * create.
     */
    public void SetData(String id, int orientation, int width) {
        adKey = id;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float pixelWidth = width == FullWidth ? displayMetrics.widthPixels : width;
        int dpWidth = (int) (pixelWidth / displayMetrics.density);

        if (orientation == OrientationCurrent) {
            advertSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(currentActivity, dpWidth);
        } else if (orientation == OrientationLandscape) {
            advertSize = AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(currentActivity, dpWidth);
        } else {
            advertSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(currentActivity, dpWidth);
        }
        if (AVAdMobManager.verboseLoggingEnabled) {
            AVUtils.Log("Banner SetData. _width = " + dpWidth + ", _orientation = " + orientation);
        }
    }

    /**
     * Size first, then position; without a visible view SetPosition only stores the code for the
     * next layout.
     */
    public void SetData(String id, int orientation, int width, int position) {
        SetData(id, orientation, width);
        SetPosition(position);
    }

    public void SetData(String id, int orientation, int width, int xOffset, int yOffset) {
        SetData(id, orientation, width);
        SetPosition(xOffset, yOffset);
    }

    /**
     * Returns at once; the view is built and the load starts later on the UI thread.
     */
    public void Create(String id) {
        adKey = id;
        InternalCreate();
    }

    /**
     * Also called from the retry executor's thread, so all view work is posted to the UI thread.
     */
    public void InternalCreate() {

        if (AVAdMobManager.verboseLoggingEnabled) {
            AVUtils.Log("Banner ad Creating...");
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CreateAdView();
                LoadAd();
            }
        });
    }

    /**
     * Must run on the UI thread. On the first call there is no view, so Destroy only logs an
     * error.
     */
    private void CreateAdView() {
        // Because this already runs on the UI thread, Destroy's posted cleanup runs at once, so
        // the old view and listener are gone before the new ones are added.
        Destroy();

        // Create, the Banner view.
        advertView = new AdView(currentActivity);

        // Sizing
        if (advertSize == null) {
            // In case of null, just show some default size.
            SetData(adKey, OrientationCurrent, FullWidth);
        }
        // The size must be set before the ad unit id and before loading.
        advertView.setAdSize(advertSize);
        if (AVAdMobManager.verboseLoggingEnabled) {
            AVUtils.Log("Banner size = (" + advertSize.getWidthInPixels(currentActivity) + ", " + advertSize.getHeightInPixels(currentActivity) + ")");
        }

        // Identification
        advertView.setAdUnitId(adKey);

        // Keeps the area around a narrower creative see-through.
        advertView.setBackgroundColor(Color.TRANSPARENT);

        // Hidden, till loaded
        advertView.setVisibility(View.GONE);

        // Prevent our view from being focussed
        advertView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Laid out with the current position and insets. It stays GONE until Show, even after it
        // loads.
        currentActivity.addContentView(advertView, GetLayoutParams());

        advertView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (AVAdMobManager.verboseLoggingEnabled) {
                    AVUtils.Log("Banner loaded");
                }
                callback.OnAdLoaded();
                // Caches the pixel size only now that a load has succeeded, so the getters can
                // report 0 before that.
                UpdateWidthAndHeight();
            }

            @Override
            public void onAdClosed() {
                if (AVAdMobManager.verboseLoggingEnabled) {
                    AVUtils.Log("Banner Closed");
                }
                callback.OnAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                AVUtils.LogError("Banner failed to load. Code: " + adError.getCode() + ". Message: " + adError.getMessage());
                callback.OnAdFailedToLoad(adError.getCode(), adError.getMessage());
                // Retries by rebuilding the whole view, not by reloading the existing one.
                LoadAdWithDelay();
            }

            @Override
            public void onAdImpression() {
                callback.OnAdImpression();
            }

            @Override
            public void onAdOpened() {
                callback.OnAdOpened();
            }
        });

        advertView.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                // Falls back to "Unknown" as the adapter name when the view has no response info.
                callback.OnPaidImpression(
                        adValue.getPrecisionType(),
                        adValue.getValueMicros(),
                        adValue.getCurrencyCode(),
                        advertView.getResponseInfo() != null ? advertView.getResponseInfo().getMediationAdapterClassName() : "Unknown",
                        advertView.getAdUnitId()
                );
            }
        });

        // Setup the layout change listener.
        // Keeps the banner positioned correctly whenever the root layout changes.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only react when the bounds actually changed.
                if ((left != oldLeft) || (top != oldTop) || (right != oldRight) || (bottom != oldBottom)) {
                    // Hidden banners are not repositioned; Show recalculates the position when it
                    // makes them visible.
                    if (advertView.getVisibility() == View.VISIBLE) {
                        UpdatePosition();
                    }
                }
            }
        };
        // Attached to the window's root view, so rotation and inset changes trigger a reposition.
        currentActivity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(layoutChangeListener);
    }

    private void LoadAd() {
        // The request is built from the manager on the calling thread; only the load itself is
        // posted.
        final AdRequest _request = AVAdMobManager.Instance().GetAdRequest().build();

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                advertView.loadAd(_request);
            }
        });
    }

    /**
     * Schedules InternalCreate on a background thread, which then posts the real work to the UI
     * thread.
     */
    private void LoadAdWithDelay() {
        if (scheduledDelayService == null) {
            if (AVAdMobManager.verboseLoggingEnabled) {
                AVUtils.Log("Banner module creating new executor to schedule reload");
            }
            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        }
        // For example, a second failure arriving 4 s after the first finds the retry still pending
        // and is ignored, so only one re-create runs.
        if (scheduledDelayAction != null && !scheduledDelayAction.isDone()) {
            if (AVAdMobManager.verboseLoggingEnabled) {
                AVUtils.Log("Banner already has a scheduled reload waiting");
            }
        } else {
            if (AVAdMobManager.verboseLoggingEnabled) {
                AVUtils.Log("Banner reloading in 10 seconds");
            }
            scheduledDelayAction = scheduledDelayService.schedule(this::InternalCreate, 10000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The null check runs on the caller's thread; the visibility change, repositioning and resume
     * run later on the UI thread.
     */
    public void Show() {
        if (advertView == null) {
            AVUtils.LogError("Tried to show the banner, but the banner does not exist!");
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AVAdMobManager.verboseLoggingEnabled) {
                    AVUtils.Log("Banner showing");
                }
                advertView.setVisibility(View.VISIBLE);
                advertView.bringToFront();
                UpdatePosition();
                advertView.resume();
            }
        });
    }

    /**
     * Hides, pauses and then shows again in one UI-thread pass, so the banner is re-raised and
     * repositioned without an empty frame.
     */
    public void ReShowBanner() {

        if (advertView == null) {
            AVUtils.LogError("Tried reshowing the banner, but the banner does not exist!");
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AVAdMobManager.verboseLoggingEnabled) {
                    AVUtils.Log("Banner reshowing!");
                }
                advertView.setVisibility(View.GONE);
                advertView.pause();
                advertView.setVisibility(View.VISIBLE);
                advertView.bringToFront();
                UpdatePosition();
                advertView.resume();
            }
        });
    }

    /**
     * Pauses the view as well as hiding it; Show resumes it.
     */
    public void Hide() {
        if (advertView == null) {
            AVUtils.LogError("Tried to hide the banner, but the banner does not exist!");
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AVAdMobManager.verboseLoggingEnabled) {
                    AVUtils.Log("Banner hiding");
                }
                advertView.setVisibility(View.GONE);
                advertView.pause();
            }
        });
    }

    public void Destroy() {
        // The old view and listener are captured so the posted cleanup acts on these exact
        // objects, even if CreateAdView assigns new ones before it runs.
        final AdView _cachedOldAdView = advertView;
        if (_cachedOldAdView == null) {
            AVUtils.LogError("Tried to destroy the banner, but the banner does not exist!");
            return;
        }

        // A reload waiting after a failed load would recreate the destroyed banner.
        if (scheduledDelayAction != null) {
            // Passing false lets a re-create that has already started finish.
            scheduledDelayAction.cancel(false);
        }
        if (scheduledDelayService != null) {
            scheduledDelayService.shutdown();
            // Cleared so that the next failed load builds a new executor.
            scheduledDelayService = null;
        }

        final View.OnLayoutChangeListener _cachedOldLayoutChangeListener = layoutChangeListener;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clean up.
                ViewParent parent = _cachedOldAdView.getParent();
                // The view is removed only when its parent is a ViewGroup; it is destroyed either
                // way.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(_cachedOldAdView);
                }
                _cachedOldAdView.destroy();
                currentActivity.getWindow().getDecorView().getRootView().removeOnLayoutChangeListener(_cachedOldLayoutChangeListener);
            }
        });

        if (AVAdMobManager.verboseLoggingEnabled) {
            AVUtils.Log("Banner Destroyed");
        }
    }

    /**
     * Works asynchronously; the cached values change only once the posted task runs, so an
     * immediate getter call may still see the previous size.
     */
    public void UpdateWidthAndHeight() {
        if (advertView == null) {
            AVUtils.LogError("Banner cannot update width or height, due to advertView being null!");
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (advertView.getAdSize() == null) {
                    AVUtils.LogError("Banner cannot update width or height, due to advertView.getAdSize() being null!");
                    return;
                }

                bannerHeight = advertView.getAdSize().getHeightInPixels(currentActivity);
                bannerWidth = advertView.getAdSize().getWidthInPixels(currentActivity);
                if (AVAdMobManager.verboseLoggingEnabled) {
                    AVUtils.Log("Banner updated cached height and width");
                }
            }
        });
    }

    // Get the banner's height.
    public int GetHeightInPixels() {
        // Returns 0 only when no view was ever created; after Destroy the cached size is still
        // returned, because the field is not cleared.
        if (advertView == null) {
            AVUtils.Log("GetHeightInPixels - banner is null, so defaulting to 0");
            return 0;
        } else {
            return bannerHeight;
        }
    }

    // Get the banner's width.
    public int GetWidthInPixels() {
        if (advertView == null) {
            AVUtils.Log("GetWidthInPixels - banner is null, so defaulting to 0");
            return 0;
        } else {
            return bannerWidth;
        }
    }

    // Set the position to code.
    public void SetPosition(int code) {
        // If the view is missing or GONE, the code is only stored, and it takes effect at the next
        // create or Show.
        positionCode = code;
        UpdatePosition();
    }

    // Override the position of the banner to this offset.
    public void SetPosition(int x, int y) {
        positionCode = PositionCustom;
        horizontalOffset = x;
        verticalOffset = y;
        UpdatePosition();
    }

    /**
     * Builds the params on the calling thread, including the inset lookup, then applies them on
     * the UI thread and refreshes the cached size.
     */
    public void UpdatePosition() {
        if (advertView == null) {
            AVUtils.Log("UpdatePosition() not updating. AdvertView is null!");
            return;
        }

        // Only GONE is skipped; an INVISIBLE view is still repositioned.
        if (advertView.getVisibility() == View.GONE) {
            AVUtils.Log("UpdatePosition() not updating. AdvertView is invisible!");
            return;
        }

        FrameLayout.LayoutParams layoutParams = GetLayoutParams();
        currentActivity.runOnUiThread(() -> advertView.setLayoutParams(layoutParams));
        if (AVAdMobManager.verboseLoggingEnabled) {
            AVUtils.Log("UpdatePosition() layoutParams. Width = " + layoutParams.width + ". Height = " + layoutParams.height + ". ToString = " + layoutParams.toString());
        }
        UpdateWidthAndHeight();
    }

    /**
     * For example, custom offsets x=10 and y=200 with a left inset of 80 and a top inset of 0 give
     * leftMargin 80 and topMargin 200, so offsets are raised to at least the safe inset. Bottom
     * and right margins are always the raw insets.
     */
    private FrameLayout.LayoutParams GetLayoutParams() {
        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Throws IllegalArgumentException for a code outside -1..6, which can surface from
        // SetPosition or from CreateAdView.
        layoutParameters.gravity = GetLayoutGravityForPositionCode(positionCode);

        // GetSafeInsets automatically returns 0,0,0,0 on older Android versions or if no insets are present.
        final Insets insets = GetSafeInsets();
        int paddingLeft = insets.left;
        int paddingRight = insets.right;
        int paddingTop = insets.top;
        int paddingBottom = insets.bottom;
        layoutParameters.bottomMargin = paddingBottom;
        layoutParameters.rightMargin = paddingRight;

        if (positionCode == PositionCustom) {
            int xOffset = horizontalOffset < paddingLeft ? paddingLeft : horizontalOffset;
            int yOffset = verticalOffset < paddingTop ? paddingTop : verticalOffset;

            layoutParameters.leftMargin = xOffset;
            layoutParameters.topMargin = yOffset;
        } else {
            // If not custom, things are generally nicer if you set the left margin.
            layoutParameters.leftMargin = paddingLeft;

            // Because not custom, and setting the bottom margin, it should only ever need to have its top margin set.
            if (positionCode == PositionTop || positionCode == PositionTopLeft || positionCode == PositionTopRight) {
                layoutParameters.topMargin = paddingTop;
            }
        }

        return layoutParameters;
    }

    /**
     * Mutable holder for the four safe insets, all zero by default.
     */
    private static class Insets {
        public int top = 0;
        public int bottom = 0;
        public int left = 0;
        public int right = 0;
    }

    // On devices which do not have a cutout, this should remain 0,0,0,0.
    // This just ensures that ads work nicer on notched devices with landscape mode enabled.
    private Insets GetSafeInsets() {
        final Insets insets = new Insets();
        // DisplayCutout exists only from API 28, so older devices get zero insets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return insets;
        }

        final Window window = currentActivity.getWindow();
        if (window == null) {
            return insets;
        }

        // Null while the decor view is not attached, for example before the window is shown;
        // insets then stay zero.
        final WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
        if (windowInsets == null) {
            return insets;
        }

        final DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout == null) {
            return insets;
        }

        insets.top = displayCutout.getSafeInsetTop();
        insets.left = displayCutout.getSafeInsetLeft();
        insets.bottom = displayCutout.getSafeInsetBottom();
        insets.right = displayCutout.getSafeInsetRight();
        return insets;
    }

    // Converts a position code into a layout gravity.
    private int GetLayoutGravityForPositionCode(int code) {
        switch (code) {
            case PositionCustom:
            case PositionTopLeft:
                return Gravity.TOP | Gravity.LEFT;
            case PositionTop:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case PositionTopRight:
                return Gravity.TOP | Gravity.RIGHT;
            case PositionBottomLeft:
                return Gravity.BOTTOM | Gravity.LEFT;
            case PositionBottom:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case PositionBottomRight:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case PositionCentre:
                return Gravity.CENTER;
            default:
                throw new IllegalArgumentException("Attempted to position ad with invalid ad position.");
        }
    }
}
