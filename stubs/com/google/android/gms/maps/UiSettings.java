// Plain stand-in for Google Play services' UiSettings: remembers whether zoom controls are on.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean _zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		_zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return _zoomControlsEnabled;
	}
}
