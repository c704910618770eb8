/*
 * Keeps a stack of title-bar containers as layers inside one frame layout. It pushes new layers on
 * top with an entrance animation and pops them off with an exit animation. presentContainer and
 * popTopContainer (through animateLayerOut) are the main paths, and both fire a layer-will-change
 * event before the transition starts. A did-change event is tied to the returned Async or fired
 * once the exit finishes. Sequential transitions first play the current layer out using reversed
 * options and only then bring the other layer in, while slide or fade options run one animation on
 * one layer. The shared mPresentedViews stack decides which layer is top, previous and bottom, so
 * removals go through removeContainer to keep it in step with the layout and the view stack.
 */
package com.galvirex.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.app.EventDelegateResult;
import com.galvirex.event.EventService;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.animation.AnimationContext;
import com.galvirex.ui.webview.AGWebViewInterface;
import com.galvirex.utils.Async;
import com.galvirex.utils.BuildProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LayersScreenView extends ScreenViewBase<TitleBarContainerInterface> implements LayersScreenViewInterface {

    /**
     * Opaque ARGB color of the blank view placed under the layers, so an animating layer reveals
     * this color rather than empty space.
     */
    private static final int BOTTOM_COLOR = 0xFF2F4F4F;
    /**
     * Label given to the back button of every layer that is not the bottom one.
     */
    private static final String BACK = "Back";

    /**
     * Delay passed to hideLoading on devices older than KitKat.
     */
    public static final int DELAY_TO_HIDE_LOADING = 500; // ms

    private WeakReference<TabScreenViewInterface> mTabScreenViewInterfaceWeakReference;

    public LayersScreenView(AGContextAwareInterface context) {
        super(context);
    }

    @Override
    public Async presentContainer(final TitleBarContainerInterface titleBarContainer) {
        fireLayerWillChangeEvent(getTopContainer(), titleBarContainer);
        checkShowHideTabBar(titleBarContainer);
        Async async = new Async();
        titleBarContainer.asView().setVisibility(View.VISIBLE);
        titleBarContainer.getWebView().setScreenView(this);
        titleBarContainer.setLayersScreenView(this);
        mPresentedViews.add(titleBarContainer);

        // A size above one means there is an existing layer to transition from; the first layer is
        // attached directly and its Async resolves at once.
        if (mPresentedViews.size() > 1) {
            async = animateLayerIn(titleBarContainer);
        } else {
            displayRootLayer(titleBarContainer);
            async.resolve();
        }

        // Done after the push so that isRootView compares against the real bottom of the stack.
        updateTitleBarBackButton(titleBarContainer);
        getViewStack().notifyActiveContainer(titleBarContainer);

        async.onResolved(new Runnable() {
            @Override
            public void run() {
                fireLayerDidChangeEvent(getPreviousContainer(), titleBarContainer);
            }
        });

        return async;
    }


    /**
     * Acts only when this screen sits in a tab screen and a container is given; a null hidesTabBar
     * leaves the tab bar as it is and just logs at verbose level.
     */
    private void checkShowHideTabBar(TitleBarContainerInterface titleBarContainer) {
        TabScreenViewInterface tabScreen = getViewStack().getTabScreen(this);
        if (tabScreen != null && titleBarContainer != null) {
            Boolean hidesTabBar = titleBarContainer.getLayerOptions().getHidesTabBar();
            if (hidesTabBar != null) {
                if (hidesTabBar) {
                    tabScreen.hideTabBar();
                } else {
                    tabScreen.showTabBar();
                }
            } else {
                Log.v("boolean-null", "hidesTabBar is null");
            }
        }
    }

    /**
     * The root layer has nothing to transition from, so it is attached and its web view shown at
     * once, with no loading indicator.
     */
    private void displayRootLayer(TitleBarContainerInterface titleBarContainer) {
        mLayout.addView(titleBarContainer.asView());
        titleBarContainer.presentWebView();
    }


    private Async animateLayerIn(final TitleBarContainerInterface titleBarContainer) {
        AnimationOptions options = titleBarContainer.getLayerOptions().getInAnimationOptions();
        // Options that are neither slide nor fade take the two-step sequential path; for example,
        // a slide animation goes to performParallelAnimationIn.
        return !options.isSlideAnimation() && !options.isFadeAnimation()
                ? performSequentialAnimationIn(titleBarContainer) : performParallelAnimationIn(titleBarContainer);
    }

    /**
     * With no layer underneath there is nothing to play out first, so this falls back to the
     * single parallel animation.
     */
    private Async performSequentialAnimationIn(final TitleBarContainerInterface titleBarContainer) {
        final TitleBarContainerInterface currentTitleBarContainer = getPreviousContainer();
        final Async async;
        if (currentTitleBarContainer == null) {
            async = performParallelAnimationIn(titleBarContainer);
        } else {
            // The in-animation duration is captured here and written back when the transition
            // resolves, so the layer's options end with the value they started with.
            final Double originalDuration = titleBarContainer.getLayerOptions().getInAnimationOptions().getDuration();

            async = new Async();
            final Async firstStepAsync = new Async();
            final AnimationContext secondAnimation = new AnimationContext(titleBarContainer.getLayerOptions().getInAnimationOptions(),
                    titleBarContainer.asView(),
                    mLayout);
            AnimationOptions firstAnimationOptions = getReverseAnimationOptions(secondAnimation);

            // Step one plays the reversed in-animation outward on the current top layer; its end
            // resolves firstStepAsync, which starts step two.
            final AnimationContext firstAnimation = new AnimationContext(firstAnimationOptions,
                    currentTitleBarContainer.asView(),
                    mLayout)
                    .out()
                    .applyAnimations()
                    .onAnimationEnd(firstStepAsync.defer());

            // A preloaded layer shows its web view now and only shows the loading overlay when
            // keepTransitionHelper is set; an unloaded layer shows the overlay until its page
            // reports loaded.
            final boolean isPreloaded = getViewStack().isPreLoaded(titleBarContainer);
            if (isPreloaded) {
                if(titleBarContainer.getLayerOptions().getKeepTransitionHelper()){
                    titleBarContainer.presentLoading();
                }

                titleBarContainer.presentWebView();
            } else {
                titleBarContainer.presentLoading();
            }

            firstStepAsync.onResolved(new Runnable() {
                @Override
                public void run() {
                    // The new layer is attached only after step one ends, so the outgoing layer
                    // animates alone before the incoming one appears.
                    mLayout.addView(titleBarContainer.asView());
                    secondAnimation.in().prepare()
                            .applyAnimations()
                            .onAnimationEnd(async.defer())
                            .start();

                    // we need to wait for js for load if not preloaded
                    if (!isPreloaded) {
                        // For a layer that was not preloaded, the web view's pageLoadedEvent is
                        // also tied to async through a deferred handler, as the comment above
                        // says.
                        titleBarContainer.getWebView().on("pageLoadedEvent", async.defer(EventService.EventHandlerInterface.class));
                    }

                    async.resolve();
                }
            });

            async.onResolved(new Runnable() {
                @Override
                public void run() {
                    // The overlay is hidden here only if it was shown for loading and is not meant
                    // to stay. For example, not preloaded with keepTransitionHelper false gives
                    // true, while preloaded gives false.
                    boolean showLoading = !isPreloaded && !titleBarContainer.getLayerOptions().getKeepTransitionHelper();

                    if(showLoading){
                        hideLoading(titleBarContainer);
                    }

                    titleBarContainer.getLayerOptions().getInAnimationOptions().setDuration(originalDuration);
                    // Both views are reset before the covered layer is hidden, so its animation
                    // state is cleared for any later reveal.
                    firstAnimation.resetView();
                    secondAnimation.resetView();
                    hidePreviousLayer();
                }
            });

            firstAnimation.start();
        }

        return async;
    }


    /**
     * Uses the context's reverse animation name, falling back to the forward name when none
     * exists, and copies duration and curve. The result is forced enabled so the first step always
     * plays.
     */
    public AnimationOptions getReverseAnimationOptions(AnimationContext animation){
        String reverseAnimation = animation.getReverseAnimation();
        if(reverseAnimation == null){
            reverseAnimation = animation.getAnimationOptions().getAnimation();
        }

        AnimationOptions animationOptions = new AnimationOptions(reverseAnimation,
                animation.getAnimationOptions().getDuration(),
                animation.getAnimationOptions().getCurve());

        animationOptions.setEnabled(true);
        return animationOptions;
    }

    private Async performParallelAnimationIn(final TitleBarContainerInterface titleBarContainer) {
        Async async = new Async();

        AnimationContext animation = new AnimationContext(titleBarContainer.getLayerOptions().getInAnimationOptions(),
                                                          titleBarContainer.asView(), mLayout)
                .in();

        // The view is put into its starting animation state before it is attached, so it does not
        // appear in its final position first.
        animation.prepare();
        mLayout.addView(titleBarContainer.asView());

        animation.applyAnimations()
                .onAnimationEnd(async.defer());

        final boolean isPreloaded = getViewStack().isPreLoaded(titleBarContainer);
        if (isPreloaded) {
            if(titleBarContainer.getLayerOptions().getKeepTransitionHelper()){
                titleBarContainer.presentLoading();
            }

            titleBarContainer.presentWebView();
        } else {
            titleBarContainer.presentLoading();
            // Besides the animation end, an unloaded layer also ties async to its page-loaded
            // event.
            titleBarContainer.getWebView().on("pageLoadedEvent", async.defer(EventService.EventHandlerInterface.class));
        }

        async.onResolved(new Runnable() {
            @Override
            public void run() {
                boolean showLoading = !isPreloaded && !titleBarContainer.getLayerOptions().getKeepTransitionHelper();

                if(showLoading){
                    hideLoading(titleBarContainer);
                }

                // The covered layer is hidden only after the new one has finished coming in.
                hidePreviousLayer();
            }
        });

        animation.start();
        return async;
    }

    private void hideLoading(TitleBarContainerInterface titleBarContainer) {
        // KitKat and later hide the overlay at once; older versions wait DELAY_TO_HIDE_LOADING
        // (500 ms).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            titleBarContainer.hideLoading();
        } else {
            titleBarContainer.hideLoading(DELAY_TO_HIDE_LOADING);
        }
    }

    private void fireLayerDidChangeEvent(TitleBarContainerInterface oldTitleBarContainer, TitleBarContainerInterface newTitleBarContainer) {
        AGJsonObject eventContext = buildEventContext(oldTitleBarContainer, newTitleBarContainer);
        EventService.getInstance().fireEvent(EventService.LAYER_DID_CHANGE, eventContext);
    }

    private void fireLayerWillChangeEvent(TitleBarContainerInterface oldTitleBarContainer, TitleBarContainerInterface newTitleBarContainer) {
        AGJsonObject eventContext = buildEventContext(oldTitleBarContainer, newTitleBarContainer);
        EventService.getInstance().fireEvent(EventService.LAYER_WILL_CHANGE, eventContext);
    }

    /**
     * The old container's web-view context goes under SOURCE and the new one's under TARGET, each
     * wrapped under the WEBVIEW key. A null side is left out, so pushing the first layer yields a
     * context with only a TARGET.
     */
    private AGJsonObject buildEventContext(TitleBarContainerInterface oldTitleBarContainer, TitleBarContainerInterface newTitleBarContainer) {
        AGJsonObject eventContext = new AGJsonObject();

        if(oldTitleBarContainer != null) {
            AGWebViewInterface oldWebView = oldTitleBarContainer.getWebView();
            AGJsonObject webViewContext = new AGJsonObject();
            webViewContext.put(EventService.WEBVIEW, oldWebView.getWebViewContext());
            eventContext.put(EventService.SOURCE, webViewContext);
        }

        if(newTitleBarContainer != null) {
            AGWebViewInterface newWebView = newTitleBarContainer.getWebView();
            AGJsonObject webViewContext = new AGJsonObject();
            webViewContext.put(EventService.WEBVIEW, newWebView.getWebViewContext());
            eventContext.put(EventService.TARGET, webViewContext);
        }

        return eventContext;
    }

    private void hidePreviousLayer() {
        // Hides the previous layer after the transition; only done in the Chromium runtime.
        if (BuildProperties.getInstance().isChromiumRuntime()) {
            // Called after the new layer is already pushed, so the second-from-top entry is the
            // layer that was just covered.
            final TitleBarContainerInterface previousLayer = getPreviousContainer();
            if (previousLayer != null) {
                previousLayer.asView().setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showPreviousLayer() {
        // Makes the previous layer visible again before transitioning.
        // See hidePreviousLayer.
        if (BuildProperties.getInstance().isChromiumRuntime()) {
            // Called before the top is removed, so the second-from-top entry is the layer about to
            // be revealed.
            final TitleBarContainerInterface previousLayer = getPreviousContainer();
            if (previousLayer != null) {
                previousLayer.asView().setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateTitleBarBackButton(TitleBarContainerInterface titleBarContainer) {
        // The bottom layer gets no back button; any other layer shows one labelled BACK, and the
        // title bar then re-lays out its items.
        if(isRootView(titleBarContainer)){
            titleBarContainer.getTitleBar().getBackButton().hide();
        }
        else {
            titleBarContainer.getTitleBar().getBackButton().setText(BACK);
            titleBarContainer.getTitleBar().getBackButton().show();
        }

        titleBarContainer.getTitleBar().addItemsToLayout();
    }

    protected void discardOrKeepView(TitleBarContainerInterface layerContainer) {
        // Passes removePreloads as false to the two-argument form.
        discardOrKeepView(layerContainer, /*removePreloads=*/false);
    }

    @Override
    protected void discardOrKeepView(TitleBarContainerInterface layerContainer, boolean removePreloads) {
        getViewStack().discardOrKeepWebView(layerContainer.getWebView(), removePreloads);
    }

    @Override
    public boolean isRootView(TitleBarContainerInterface layerContainer) {
        // False for a null argument or an empty stack; otherwise true only when the container
        // equals the bottom entry.
        return getBottomContainer() != null &&
               layerContainer != null &&
               getBottomContainer().equals(layerContainer);
    }


    @Override
    public Async popTopContainer() {
        // With one layer or none, the returned Async is already resolved and nothing is removed,
        // so a window always keeps its last layer.
        Async async = new Async();

        // Don't pop the last view from a window
        if (this.countViews() > 1) {
            final TitleBarContainerInterface topContainer = getTopContainer();

            if (topContainer != null) {
                async = animateLayerOut(topContainer);
                // Runs right after the exit animation starts, and uses the layer underneath, which
                // is about to become the top.
                checkShowHideTabBar(getPreviousContainer());
            } else {
                async.resolve();
            }
        } else {
            async.resolve();
        }

        return async;
    }

    @Override
    public Async popAllContainers() {

        // The middle layers are removed without animation, then the top is popped with animation.
        // For example, [A, B, C, D] becomes [A, D], and D then animates out to reveal A.
        if ( countViews() > 2) {
            final List<TitleBarContainerInterface> containers = getMiddleContainers();
            for (final TitleBarContainerInterface container : containers) {
                removeContainer(container);
            }
        }

        return popTopContainer();
    }

    @Override
    public Async replaceAllContainers(final TitleBarContainerInterface rootContainer) {
        // Iterates over a copy because removeContainer mutates mPresentedViews. The emptied stack
        // makes presentContainer take the root path with no animation.
        final List<TitleBarContainerInterface> copy = new ArrayList<TitleBarContainerInterface>(mPresentedViews);
        for(final TitleBarContainerInterface container : copy){
            removeContainer(container);
        }

        return presentContainer(rootContainer);
    }

    private List<TitleBarContainerInterface> getMiddleContainers() {
        final List<TitleBarContainerInterface> list = new ArrayList<TitleBarContainerInterface>();

        // Collects indices 1 through size minus 2. Size 4 gives indices 1 and 2, while size 2 or
        // less gives an empty list.
        for(int idx = 1; idx < mPresentedViews.size() - 1; idx++) {
            list.add(mPresentedViews.get(idx));
        }

        return list;
    }

    @Override
    public Async animateLayerOut(final TitleBarContainerInterface titleBarContainer) {
        // The top layer is the source and the one beneath is the target. The layer beneath is made
        // visible before any animation, because it may have been hidden when it was covered.
        fireLayerWillChangeEvent(titleBarContainer, getPreviousContainer());
        showPreviousLayer();
        AnimationOptions options = titleBarContainer.getLayerOptions().getOutAnimationOptions();
        return !options.isSlideAnimation() && !options.isFadeAnimation()
                ? performSequentialAnimationOut(titleBarContainer) : performParallelAnimationOut(titleBarContainer);
    }

    private Async performSequentialAnimationOut(final TitleBarContainerInterface titleBarContainer) {
        final TitleBarContainerInterface previousTitleBarContainer = getPreviousContainer();
        final Async async;
        if (previousTitleBarContainer == null) {
            async = performParallelAnimationIn(titleBarContainer);
        } else {
            async = new Async();
            final Async firstStepAsync = new Async();
            // This animation is built from the top layer's out options but plays on the layer
            // underneath; its end resolves async.
            final AnimationContext secondAnimation = new AnimationContext(titleBarContainer.getLayerOptions().getOutAnimationOptions(),
                    previousTitleBarContainer.asView(),
                    mLayout)
                    .onAnimationEnd(async.defer());
            AnimationOptions firstAnimationOptions = getReverseAnimationOptions(secondAnimation);

            final AnimationContext firstAnimation =
                    new AnimationContext(firstAnimationOptions,
                            titleBarContainer.asView(),
                            mLayout)
                            .out()
                            .applyAnimations()
                            .onAnimationEnd(firstStepAsync.defer());

            // The layer underneath animates in only after the top layer has fully played out.
            firstStepAsync.onResolved(new Runnable() {
                @Override
                public void run() {
                    secondAnimation.in()
                            .applyAnimations()
                            .start();
                }
            });

            async.onResolved(new Runnable() {
                @Override
                public void run() {
                    // Clean-up order matters here: listeners learn the new active layer before the
                    // old top is detached and discarded, and focus then moves to the revealed
                    // layer.
                    fireLayerDidChangeEvent(titleBarContainer, previousTitleBarContainer);
                    getViewStack().notifyActiveContainer(previousTitleBarContainer);
                    removeContainer(titleBarContainer);
                    focusOnContainer(previousTitleBarContainer);
                    firstAnimation.resetView();
                    secondAnimation.resetView();
                }
            });
            firstAnimation.start();
        }
        return async;
    }

    private Async performParallelAnimationOut(final TitleBarContainerInterface titleBarContainer) {

        // One animation plays the top layer out while the layer underneath stays in place and
        // visible.
        AnimationContext animation = new AnimationContext(titleBarContainer.getLayerOptions().getOutAnimationOptions(),
                titleBarContainer.asView(), mLayout);
        Async async = new Async();

        animation
                .onAnimationEnd(async.defer());

        animation
                .out()
                .applyAnimations()
                .start();

        async.onResolved(new Runnable() {
            @Override
            public void run() {

                // Looked up when the animation ends, while the top is still on the stack, so this
                // is the layer underneath it.
                TitleBarContainerInterface newTitleBarContainer = getPreviousContainer();
                fireLayerDidChangeEvent(titleBarContainer, newTitleBarContainer);
                getViewStack().notifyActiveContainer(newTitleBarContainer);
                removeContainer(titleBarContainer);
                focusOnContainer(newTitleBarContainer);
            }
        });

        return async;
    }

    private void focusOnContainer(TitleBarContainerInterface newTitleBarContainer) {
        // The container gets focus first and its web view second, so the web view ends up holding
        // focus.
        newTitleBarContainer.asView().requestFocus();
        newTitleBarContainer.getWebView().asView().requestFocus();
    }

    private void removeContainer(TitleBarContainerInterface titleBarContainer) {

        // A container not on the stack is ignored, so removing one twice does nothing the second
        // time. Otherwise its view is detached, it leaves the stack, its web view is discarded or
        // kept, and the view stack is told.
        if (mPresentedViews.contains(titleBarContainer)) {
            getViewStack().removeFromParent(titleBarContainer.asView());
            mPresentedViews.remove(titleBarContainer);
            discardOrKeepView(titleBarContainer);
            getViewStack().notifyContainerRemoved(titleBarContainer);
        }
    }

    private TitleBarContainerInterface getPreviousContainer() {
        // Returns the second-from-top entry, or null with fewer than two layers; for example, size
        // 3 gives index 1.
        return !mPresentedViews.isEmpty() && mPresentedViews.size() > 1 ? mPresentedViews.get(mPresentedViews.size() - 2) : null;
    }

    @Override
    public TitleBarContainerInterface getTopContainer() {
        return !mPresentedViews.isEmpty() ? mPresentedViews.peek() : null;
    }

    private TitleBarContainerInterface getBottomContainer() {
        return !mPresentedViews.isEmpty() ? mPresentedViews.firstElement() : null;
    }

    @Override
    protected ViewGroup createLayout() {
        // The full-size frame gets the screen's resource id, and the bottom view is added first so
        // layers added later draw above it.
        AGFrameLayout frameLayout = new AGFrameLayout(this.getCurrentActivity());
        frameLayout.setId(getViewResourceId());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(layoutParams);

        addBottomView(frameLayout);
        return frameLayout;
    }

    private void addBottomView(FrameLayout frameLayout){
        // A plain view filling the frame with BOTTOM_COLOR, lying beneath the layers.
        View blank = new View(mAGContextAware.getApplicationContext());
        blank.setBackgroundColor(BOTTOM_COLOR);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        blank.setLayoutParams(layoutParams);
        frameLayout.addView(blank);
    }

    @Override
    public EventDelegateResult handleBackButton() {
        // With more than one layer, the back press pops the top without waiting for the animation
        // and is consumed; with one layer, it bubbles on to other handlers.
        if (countViews() > 1) {
            popTopContainer();
            return EventDelegateResult.NO_BUBBLE;
        } else {
            return EventDelegateResult.BUBBLE;
        }
    }

    @Override
    public String toString() {
        String str = "LayerScreen id: " + this.getScreenId() + " stack size: " + mPresentedViews.size();
        if (this.getTopContainer() != null) {
            str = str + " topWebview: " + this.getTopContainer().getWebView();
        }
        return str;
    }
}
