// Stand-in for AndroidX AppCompat's AppCompatActivity: AppCompat is served only as AARs whose androidx
// graph does not resolve under Maven and whose resources need the Android build tools. The screens use
// nothing of it beyond android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
