/*
 * Destroys BoDService in two states: straight after creation before init, and after init followed
 * by stopTracking. Neither case has an assertion, so each passes when no exception escapes.
 */
package mobi.almerex.driver.service;

import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BoDServiceTest {

    @Test
    public void aServiceDestroyedBeforeInitOrAfterStopTrackingEndsCleanly() {
        Robolectric.buildService(BoDService.class).create().destroy();

        ServiceController<BoDService> controller = Robolectric.buildService(BoDService.class).create();
        // Six fresh MutableLiveData holders, none with a value, are enough for init here.
        controller.get().init(new BoDServiceLiveData(new MutableLiveData<>(), new MutableLiveData<>(), new MutableLiveData<>(),
                new MutableLiveData<>(), new MutableLiveData<>(), new MutableLiveData<>()));
        controller.get().stopTracking();
        controller.destroy();
    }
}
