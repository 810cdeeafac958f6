/*
 * Parses quoted date strings into Calendar through the shared Utils.gson on four threads at once.
 * Each thread uses its own day and hour and checks every parsed field, so state shared between
 * parses would show up as a wrong day, hour or minute.
 */
package mobi.almerex.driver.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import mobi.almerex.driver.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class CalendarDeserializerTest {

    /** Responses are parsed on OkHttp's threads, several at a time. */
    @Test
    public void datesParsedOnSeveralThreadsAtOnceAreEachRight() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> parsed = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            int day = t + 1;
            parsed.add(threads.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    // For the thread with day 2 and i = 7, the string is "2026-03-02 12:17", and
                    // the checks expect day 2, hour 12 and minute 17. i % 50 keeps the minute
                    // between 10 and 59.
                    Calendar c = Utils.gson.fromJson("\"2026-03-0" + day + " 1" + day + ":" + (10 + i % 50) + "\"", Calendar.class);
                    assertEquals(day, c.get(Calendar.DAY_OF_MONTH));
                    assertEquals(10 + day, c.get(Calendar.HOUR_OF_DAY));
                    assertEquals(10 + i % 50, c.get(Calendar.MINUTE));
                }
                return null;
            }));
        }
        // get() rethrows a failed assertion from a worker as an ExecutionException, which fails
        // the test.
        for (Future<?> f : parsed) f.get();
        threads.shutdown();
    }
}
