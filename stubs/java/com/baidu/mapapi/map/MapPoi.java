// Plain stand-in for the Baidu Map SDK class of this name, written for this project's build and tests.
package com.baidu.mapapi.map;

/** A point of interest on the map; the stand-in draws none, so none is ever tapped. */
public class MapPoi {
}
