import android.app.Application;

import com.nordedex.mightyraju3dhero.R;

import in.co.cc.nsdk.NordedexUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start, as the host does it (README: mvn -q test -Dtest=StartApp
 * -Drobolectric.logging=stdout): Robolectric creates the manifest's Application, then the game's
 * activity is created, started, resumed, paused, stopped and destroyed. Not part of the plain
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Fetching the application first shows the manifest's Application is created before the
        // activity.
        Application app = RuntimeEnvironment.getApplication();
        // Printing app_name shows that the game's resources loaded.
        System.out.println("== " + app.getClass().getName() + " created for " + app.getString(R.string.app_name));
        // Runs the whole lifecycle in order, so pause, stop and destroy code runs too; any
        // exception fails the test.
        Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume().pause().stop().destroy();
        System.out.println("== NordedexUnityActivity destroyed");
    }
}
