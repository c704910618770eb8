/*
 * Hosts one main content screen and up to two side drawers, left and right, inside a
 * CustomDrawerLayout, and configures them from a DrawerOptions object. createLayout builds the
 * layout, attaches the drawer listener and creates the three containers; it must run before
 * setMainContent, updateWithOptions, open or close, because those all use the layout and
 * containers it sets. setMainContent swaps the center screen and reports the change to the view
 * stack. updateWithOptions swaps drawer web views, applies the look, sizes and auto-open settings,
 * and sets lock modes, in that order. Drawer movement is turned into will/did show/close events
 * that carry the drawer's web view context and its edge.
 */
package com.galvirex.ui.drawer;

import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvirex.app.AGContextAwareInterface;
import com.galvirex.app.R;
import com.galvirex.event.EventService;
import com.galvirex.json.AGJsonObject;
import com.galvirex.ui.AGFrameLayout;
import com.galvirex.ui.DrawerOptions;
import com.galvirex.ui.DrawerScreenViewInterface;
import com.galvirex.ui.HasFragmentInterface;
import com.galvirex.ui.ScreenViewBase;
import com.galvirex.ui.ScreenViewInterface;
import com.galvirex.ui.TitleBarContainerInterface;
import com.galvirex.ui.ViewStack;
import com.galvirex.ui.webview.AGWebViewInterface;

import java.util.List;

public class DrawerScreenView extends ScreenViewBase<HasFragmentInterface> implements DrawerScreenViewInterface {
	/**
	 * Gesture names are matched against the option lists by exact, case-sensitive contains; only
	 * these two names have any effect.
	 */
	private static final String TAP_CENTER_VIEW = "tapcenterview";
	private static final String PAN_BEZEL_CENTER_VIEW = "panbezelcenterview";

	/**
	 * Key of the edge value inside the drawer object of each event context.
	 */
	private static final String EDGE = "edge";

	/**
	 * LEFT and RIGHT are the edge values sent in events and the side names open accepts, compared
	 * ignoring case there.
	 */
	private static final String LEFT = "left";

	private static final String RIGHT = "right";

	private static final String TAG = DrawerScreenView.class.getName();

	private AGFrameLayout mMainContentContainer;
	private AGFrameLayout mDrawerLeftSideContainer;
	private AGFrameLayout mDrawerRightSideContainer;


	/**
	 * Each instance takes two fresh ids from ViewStack when it is constructed, so the containers
	 * of two drawer screens never share an id.
	 */
	private int mDrawerLeftSideContainerId = ViewStack.nextUniqueViewResourceId();
	private int mDrawerRightSideContainerId = ViewStack.nextUniqueViewResourceId();

	private CustomDrawerLayout mDrawerLayout;

	private ScreenViewInterface mMainContent;

	private TitleBarContainerInterface mDrawerLeftSideView;
	private TitleBarContainerInterface mDrawerRightSideView;

	/**
	 * Holds the settings that updateWithOptions applies; configureDrawerSizes replaces it with a
	 * fresh default if it has become null.
	 */
	private DrawerOptions mDrawerOptions = new DrawerOptions();

	public DrawerScreenView(
			AGContextAwareInterface agContextAware) {
		super(agContextAware);

	}

	/**
	 * Makes sure only one "will" event fires per open or close. It is set on the first slide
	 * callback and cleared when the drawer finishes opening or closing or springs back, so the
	 * many slide callbacks during one drag produce one event.
	 */
	private boolean drawerWillEventFired = false;

	/**
	 * Builds {TARGET: {WEBVIEW: drawer web view context}, DRAWER: {EDGE: "left" or "right"}}. Any
	 * view that is not the left container counts as the right one. The chosen side view must be
	 * non-null, which holds while its container is in the layout, because the side setters remove
	 * the container when given null.
	 */
	private AGJsonObject buildEventContext(View drawerView) {
		AGJsonObject eventContext = new AGJsonObject();
		TitleBarContainerInterface titleBarContainer = null;
		String side = null;
		if(this.isLeft(drawerView)) {
			titleBarContainer = this.mDrawerLeftSideView;
			side = LEFT;
		} else {
			titleBarContainer = this.mDrawerRightSideView;
			side = RIGHT;
		}

		AGWebViewInterface drawerWebView = titleBarContainer.getWebView();
		AGJsonObject target = new AGJsonObject();
		target.put(EventService.WEBVIEW, drawerWebView.getWebViewContext());
		eventContext.put(EventService.TARGET, target);

		AGJsonObject drawer = new AGJsonObject();
		drawer.put(EDGE, side);
		eventContext.put(EventService.DRAWER, drawer);
		return eventContext;
	}

	/**
	 * Compares identity, not equality, so only the exact left container instance matches.
	 */
	private boolean isLeft(View drawerView) {
		return (drawerView == this.mDrawerLeftSideContainer);
	}

	@Override
	protected ViewGroup createLayout() {
		// The layout is created first because setupEventListeners and addViewsToLayout both call
		// into mDrawerLayout.
		this.mDrawerLayout = new CustomDrawerLayout(this.getCurrentActivity());
		this.setupEventListeners();
		this.createViews();
		this.addViewsToLayout();
		return this.mDrawerLayout;
	}

	private void setupEventListeners() {
		this.mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				// A drawer released partway springs back with neither opened nor closed called,
				// so the settled state ends the move as well.
				if(newState == DrawerLayout.STATE_IDLE) {
					drawerWillEventFired = false;
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Only the first slide callback of a move reaches this block; later callbacks in
				// the same drag skip it until the flag is cleared.
				if(!drawerWillEventFired) {
					drawerWillEventFired = true;
					AGJsonObject eventContext = buildEventContext(drawerView);
					int gravity;
					if(isLeft(drawerView)) {
						gravity = Gravity.LEFT;
					} else {
						gravity = Gravity.RIGHT;
					}
					String event;
					// The open state at the first slide tells the direction. If the left drawer is
					// open when a drag starts, the user is closing it, so DRAWER_WILL_CLOSE fires;
					// otherwise DRAWER_WILL_SHOW fires.
					if(mDrawerLayout.isDrawerOpen(gravity)) {
						event = EventService.DRAWER_WILL_CLOSE;
					} else {
						event = EventService.DRAWER_WILL_SHOW;
					}
					EventService.getInstance().fireEvent(event, eventContext);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				drawerWillEventFired = false;
				AGJsonObject eventContext = buildEventContext(drawerView);
				EventService.getInstance().fireEvent(EventService.DRAWER_DID_SHOW, eventContext);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				drawerWillEventFired = false;
				AGJsonObject eventContext = buildEventContext(drawerView);
				EventService.getInstance().fireEvent(EventService.DRAWER_DID_CLOSE, eventContext);

			}
		});
	}

	private void addViewsToLayout() {
		// Clearing first leaves the main container as the only and first child, which DrawerLayout
		// treats as the content view; the drawer containers are added later by the side setters.
		this.mDrawerLayout.removeAllViews();
		this.mDrawerLayout.addView(this.mMainContentContainer);
	}

	@Override
	protected void discardOrKeepView(HasFragmentInterface view, boolean removePreloads) {
	}

	private void createViews() {
		this.mMainContentContainer = new AGFrameLayout(this.getCurrentActivity());
		// The main container takes this screen's own view resource id, while the drawer containers
		// use the ids reserved at construction.
		this.mMainContentContainer.setId(this.getViewResourceId());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
				);
		this.mMainContentContainer.setLayoutParams(params);

		// The drawer containers have no layout params yet; configureDrawerSizes gives them their
		// width and gravity.
		this.mDrawerLeftSideContainer = new AGFrameLayout(this.getCurrentActivity());
		this.mDrawerLeftSideContainer.setId(this.mDrawerLeftSideContainerId);

		this.mDrawerRightSideContainer = new AGFrameLayout(this.getCurrentActivity());
		this.mDrawerRightSideContainer.setId(this.mDrawerRightSideContainerId);

		this.configureDrawerSizes();
	}

	private void configureDrawerSizes() {

		if(this.mDrawerOptions == null) {
			this.mDrawerOptions = new DrawerOptions();
		}

		// a layer width leaves the rest of the screen width to the drawers
		if(this.mDrawerOptions.getWidthOfLayerInPixels() > 0) {
			Display display = this.mAGContextAware.getCurrentActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			float width = this.mUIUtils.pixelsToDIP(size.x);

			int proposedDrawerSize = (int)width - this.mDrawerOptions.getWidthOfLayerInPixels();
			this.mDrawerOptions.setRightWidthOfDrawerInPixels(proposedDrawerSize);
			this.mDrawerOptions.setLeftWidthOfDrawerInPixels(proposedDrawerSize);

		}

		// The gravity in these params is what makes DrawerLayout treat the container as the
		// right-edge drawer rather than as content.
		this.mDrawerRightSideContainer.setLayoutParams(new DrawerLayout.LayoutParams(
				this.mUIUtils.pixelsFromDIP(this.mDrawerOptions.getRightWidthOfDrawerInPixels()),
				DrawerLayout.LayoutParams.MATCH_PARENT,
				Gravity.RIGHT));

		this.mDrawerLeftSideContainer.setLayoutParams(new DrawerLayout.LayoutParams(
				this.mUIUtils.pixelsFromDIP(this.mDrawerOptions.getLeftWidthOfDrawerInPixels()),
				DrawerLayout.LayoutParams.MATCH_PARENT,
				Gravity.LEFT));
	}

	@Override
	public void setMainContent(ScreenViewInterface mainContent) {
		// The old screen is detached and reported removed before the new one takes its place, so
		// the view stack never sees two active main screens from this view.
		if(this.mMainContent != null) {
			this.mMainContentContainer.removeView(this.mMainContent.asView());
			this.getViewStack().notifyScreenRemoved(this.mMainContent);
		}

		this.mMainContent = mainContent;
		// The parent screen is set before the view is added and announced as active.
		this.mMainContent.setParentScreen(this);

		this.mMainContentContainer.addView(this.mMainContent.asView());

		this.getViewStack().notifyActiveScreen(this.mMainContent);
	}

	/**
	 * Passing null removes the whole left container from the layout, so no left drawer can be
	 * shown. Otherwise the container is removed and re-added, because adding a view that already
	 * has a parent throws IllegalStateException.
	 */
	private void setDrawerLeftSideView(TitleBarContainerInterface drawerSideView) {
		if(this.mDrawerLeftSideView != null) {
			this.mDrawerLeftSideContainer.removeView(this.mDrawerLeftSideView.asView());
		}

		this.mDrawerLeftSideView = drawerSideView;
		if(drawerSideView != null) {
			// The drawer's web view is pointed at this screen before its view is attached.
			this.mDrawerLeftSideView.getWebView().setScreenView(this);
			this.mDrawerLeftSideContainer.addView(this.mDrawerLeftSideView.asView());

			this.mDrawerLayout.removeView(this.mDrawerLeftSideContainer);
			this.mDrawerLayout.addView(this.mDrawerLeftSideContainer);
		} else {
			this.mDrawerLayout.removeView(this.mDrawerLeftSideContainer);
		}

	}

	private void setDrawerRightSideView(TitleBarContainerInterface drawerSideView) {
		if(this.mDrawerRightSideView != null) {
			this.mDrawerRightSideContainer.removeView(this.mDrawerRightSideView.asView());
		}

		this.mDrawerRightSideView = drawerSideView;
		if(drawerSideView != null) {
			this.mDrawerRightSideView.getWebView().setScreenView(this);
			this.mDrawerRightSideContainer.addView(this.mDrawerRightSideView.asView());
			this.mDrawerLayout.removeView(this.mDrawerRightSideContainer);
			this.mDrawerLayout.addView(this.mDrawerRightSideContainer);
		} else {
			this.mDrawerLayout.removeView(this.mDrawerRightSideContainer);
		}
	}

	@Override
	public void open(String side) {
		// Opening one side first closes the other if it is open. Any other value, null included,
		// throws a RuntimeException.
		if(LEFT.equalsIgnoreCase(side)) {
			if(this.mDrawerLayout.isDrawerOpen(this.mDrawerRightSideContainer)) {
				this.mDrawerLayout.closeDrawer(this.mDrawerRightSideContainer);
			}
			this.mDrawerLayout.openDrawer(this.mDrawerLeftSideContainer);
		} else if(RIGHT.equalsIgnoreCase(side)) {
			if(this.mDrawerLayout.isDrawerOpen(this.mDrawerLeftSideContainer)) {
				this.mDrawerLayout.closeDrawer(this.mDrawerLeftSideContainer);
			}

			this.mDrawerLayout.openDrawer(this.mDrawerRightSideContainer);
		} else {
			throw new RuntimeException("Invalid side parameter: " + side);
		}

	}

	@Override
	public void updateWithOptions() {
		this.mDrawerLayout.setDiagonalThreshold(this.mDrawerOptions.getDiagonalThreshold());
		this.mDrawerLayout.setVerticalThreshold(this.mDrawerOptions.getVerticalThreshold());


		// Drawer web views are rebuilt only when flagged; the flag is reset afterwards, so
		// repeated calls leave the current drawer in place.
		if(this.mDrawerOptions.isLeftDrawerWebViewChanged()) {
			Log.d(TAG, "Left drawer changed");
			TitleBarContainerInterface leftDrawerSide;

			// A null, empty or all-whitespace id removes the left drawer.
			if(this.mDrawerOptions.getLeftWebViewId() != null && this.mDrawerOptions.getLeftWebViewId().trim().length() > 0) {
				// createDrawerSide may return null when nothing is preloaded for the id, and the
				// setter then removes the drawer just as for a blank id.
				leftDrawerSide = this.createDrawerSide(this.mDrawerOptions.getLeftWebViewId());
				this.setDrawerLeftSideView(leftDrawerSide);
			} else {
				this.setDrawerLeftSideView(null);
			}

			this.mDrawerOptions.setLeftDrawerWebViewChanged(false);
		}

		if(this.mDrawerOptions.isRightDrawerWebViewChanged()) {
			Log.d(TAG, "Right drawer changed");
			TitleBarContainerInterface rightDrawerSide;
			if(this.mDrawerOptions.getRightWebViewId() != null && this.mDrawerOptions.getRightWebViewId().trim().length() > 0) {
				rightDrawerSide = this.createDrawerSide(this.mDrawerOptions.getRightWebViewId());
				this.setDrawerRightSideView(rightDrawerSide);
			} else {
				this.setDrawerRightSideView(null);
			}

			this.mDrawerOptions.setRightDrawerWebViewChanged(false);
		}

		// A color that Color.parseColor rejects is ignored, and the previous scrim color stays in
		// effect.
		if(this.mDrawerOptions.getScrimColor() != null && this.isValidColor(this.mDrawerOptions.getScrimColor())) {
			this.mDrawerLayout.setScrimColor(Color.parseColor(this.mDrawerOptions.getScrimColor()));
		}

		if(this.mDrawerOptions.getShowsShadow()) {
			this.createDrawerShadow();
		} else {
			this.removeDrawerShadow();
		}

		// Sizes are computed again on each call, so a changed layer width or drawer width takes
		// effect here.
		this.configureDrawerSizes();

		if(this.mDrawerOptions.getLeftShowOnAppLoad()) {
			this.open(LEFT);
		}

		if(this.mDrawerOptions.getRightShowOnAppLoad()) {
			this.open(RIGHT);
		}

		// Lock modes are set last, after the auto-open steps. A side with no drawer view is locked
		// closed so it can't be swiped in.
		if(this.mDrawerLeftSideView != null) {
			this.configureGestures(Gravity.LEFT);
		} else {
			this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
		}

		if(this.mDrawerRightSideView != null) {
			this.configureGestures(Gravity.RIGHT);
		} else {
			this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
		}




	}

	private TitleBarContainerInterface createDrawerSide(String webViewId) {
		// The drawer reuses a container the view stack has already preloaded for this id; none is
		// created here.
		TitleBarContainerInterface drawerContainer = this.getViewStack().getPreLoaded(webViewId);

		if(drawerContainer != null) {
			// Drawer web views are shown without a navigation bar before they are presented.
			drawerContainer.getLayerOptions().setHidesNavigationBar(true);
			drawerContainer.presentWebView();

		}

		return drawerContainer;
	}

	private void configureGestures(int gravity) {
		// The lock mode depends on the state at the time of the call. Open with a close gesture
		// allowed gives unlocked, otherwise locked open. Closed with the pan gesture allowed gives
		// unlocked, otherwise locked closed.
		if(this.mDrawerLayout.isDrawerOpen(gravity)) {
			if(this.shouldAllowCloseGestures(this.mDrawerOptions.getCloseGestures())) {
				this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, gravity);
			} else {
				this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, gravity);
			}
		} else {
			if(this.shouldAllowOpenGestures(this.mDrawerOptions.getOpenGestures())) {
				this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, gravity);
			} else {
				this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, gravity);
			}

		}
	}

	private boolean shouldAllowOpenGestures(List<String> openGestures) {
		// Only the bezel pan opens a drawer, and an empty list returns false. Tap on the center
		// view has no effect for opening.
		return openGestures.size() > 0 && openGestures.contains(PAN_BEZEL_CENTER_VIEW);
	}

	/**
	 * Closing allows either a pan or a tap on the center view.
	 */
	private boolean shouldAllowCloseGestures(List<String> closeGestures) {
		return closeGestures.size() > 0 && (closeGestures.contains(PAN_BEZEL_CENTER_VIEW) || closeGestures.contains(TAP_CENTER_VIEW));
	}

	/**
	 * Any exception from parsing counts as invalid, so this serves as a pre-check before the real
	 * parse in updateWithOptions.
	 */
	private boolean isValidColor(String colorString) {
		try {
			Color.parseColor(colorString);
		} catch(Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Setting a null drawable on each edge clears any shadow drawn for that drawer.
	 */
	private void removeDrawerShadow() {
		this.mDrawerLayout.setDrawerShadow(null, Gravity.LEFT);
		this.mDrawerLayout.setDrawerShadow(null, Gravity.RIGHT);
	}

	private void createDrawerShadow() {
		this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_left, Gravity.LEFT);
		this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, Gravity.RIGHT);
	}

	@Override
	public DrawerOptions getDrawerOptions() {
		return this.mDrawerOptions;
	}

	@Override
	public void close() {
		// Closes both drawers, whichever is open.
		this.mDrawerLayout.closeDrawers();
	}

	@Override
	public ScreenViewInterface getMainContent() {
		return this.mMainContent;
	}

}
