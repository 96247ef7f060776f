/*
 * Single-method callback for components that accept a refresh request.
 */
package com.galnomex.solarweblive.main;

public interface RefreshListener {

    public void refresh();
}
