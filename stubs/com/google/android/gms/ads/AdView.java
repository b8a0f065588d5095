// Plain stand-in for Google Play services' AdView: shows no ads.
package com.google.android.gms.ads;

public class AdView {
	public void destroy() {
	}
}
