// Plain stand-in for Google Play services' Polyline: keeps its points; remove() takes it off its
// map's list of polylines.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private final List<LatLng> _points;
	private final float _width;
	private final int _color;
	private final List<Polyline> _map;

	public Polyline(PolylineOptions options, List<Polyline> map) {
		_points = new ArrayList<LatLng>(options.points);
		_width = options.width;
		_color = options.color;
		_map = map;
	}

	public List<LatLng> getPoints() {
		return _points;
	}

	public float getWidth() {
		return _width;
	}

	public int getColor() {
		return _color;
	}

	public void remove() {
		_map.remove(this);
	}
}
