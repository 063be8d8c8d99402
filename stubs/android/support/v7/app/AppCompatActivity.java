// Stand-in for the support library's AppCompatActivity: a framework Activity that hands the
// retained non-configuration instance to onRetainCustomNonConfigurationInstance.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // getLastNonConfigurationInstance returns the custom object itself here, not a library
        // wrapper.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
