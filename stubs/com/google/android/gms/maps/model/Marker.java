// Plain stand-in for Google Play services' Marker: keeps its settings; remove() takes it off
// its map's list of markers.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
	private final List<Marker> _map;
	private LatLng _position;
	private String _title;
	private String _snippet;
	private final BitmapDescriptor _icon;
	private final boolean _draggable;
	private boolean _infoWindowShown = false;

	public Marker(MarkerOptions options, List<Marker> map) {
		_map = map;
		_position = options.position;
		_title = options.title;
		_snippet = options.snippet;
		_icon = options.icon;
		_draggable = options.draggable;
	}

	public LatLng getPosition() {
		return _position;
	}

	// For a test that simulates the user dragging the marker.
	public void setPosition(LatLng position) {
		_position = position;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getSnippet() {
		return _snippet;
	}

	public void setSnippet(String snippet) {
		_snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return _icon;
	}

	public boolean isDraggable() {
		return _draggable;
	}

	public void showInfoWindow() {
		_infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return _infoWindowShown;
	}

	public void remove() {
		_map.remove(this);
	}
}
