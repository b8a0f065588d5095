/*
 * Starts ACRA crash reporting when the app process starts and keeps a static reference to the
 * running Application, so code without a Context can reach it. It also hands out Google Analytics
 * trackers.
 */
package daniel.avila.localizator;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA sends crash reports with only the listed fields and shows the crash_toast_text message as a
 * toast.
 */
@ReportsCrashes(
        formKey 	= "",
        mailTo 		= "reports@mail.example",
        customReportContent 		= { ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
        mode 						= ReportingInteractionMode.TOAST,
        resToastText 				= R.string.crash_toast_text
)
public class ApplicationLocalizator extends Application{

	// Null until onCreate runs.
	private static ApplicationLocalizator _instance = null;

	@Override
	public void onCreate(){

		super.onCreate();
		ACRA.init(this);
		_instance = this;
	}

	/**
	 * The running application, for code that has no context of its own, such as RouteMap.
	 */
	public static ApplicationLocalizator getInstance() {
		return _instance;
	}
	
	synchronized public Tracker getTracker() {
		
		// Each call builds a new Tracker. The synchronized keyword only serializes concurrent
		// callers.
		return GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
	}
}
