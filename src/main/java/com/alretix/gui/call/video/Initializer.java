/*
 * Declares setup steps for a screen: creating its controller, creating its UI elements and then
 * configuring them.
 */
package com.alretix.gui.call.video;

public interface Initializer {

    void initController();

    void initUIElements();

    void setupUIElements();

}
