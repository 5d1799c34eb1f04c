// Plain stand-in for the Baidu Map SDK class of this name, written for this project's build and tests.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay build();
}
