// Plain stand-in for Google Play services' Circle: keeps its settings; remove() takes it off its
// map's list of circles.
package com.google.android.gms.maps.model;

import java.util.List;

public class Circle {
	private final CircleOptions _options;
	private final List<Circle> _map;

	public Circle(CircleOptions options, List<Circle> map) {
		_options = options;
		_map = map;
	}

	public LatLng getCenter() {
		return _options.center;
	}

	public double getRadius() {
		return _options.radius;
	}

	public int getStrokeColor() {
		return _options.strokeColor;
	}

	public int getFillColor() {
		return _options.fillColor;
	}

	public void remove() {
		_map.remove(this);
	}
}
