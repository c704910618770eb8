/*
 * A screen that stacks layer containers. Its present, pop, replace and animate-out steps each
 * return an Async, and it reports its top layer and whether a given container is the root.
 */
package com.galvirex.ui;

import com.galvirex.utils.Async;

public interface LayersScreenViewInterface extends ScreenViewInterface {

    Async presentContainer(TitleBarContainerInterface titleBarContainer);

    boolean isRootView(TitleBarContainerInterface layerContainer);

    Async popTopContainer();

    Async popAllContainers();

    Async replaceAllContainers(TitleBarContainerInterface rootContainer);

    Async animateLayerOut(TitleBarContainerInterface titleBarContainer);

    TitleBarContainerInterface getTopContainer();
}
