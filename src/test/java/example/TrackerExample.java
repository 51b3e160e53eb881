package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import screen.Screen;
import tracker.ConsentState;
import tracker.Tracker;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, under Robolectric: tracks one event of each kind and sends them to the receiver
 * (stubs/AnalyticsReceiver.java), which prints them. Run with {@code mvn -q test -Dtest=TrackerExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

  @Test
  public void trackAndSend() throws Exception {
    final Tracker tracker = Tracker.getInstance(RuntimeEnvironment.getApplication());
    tracker.setConsentState(ConsentState.Granted);
    tracker.startWithAppCode("example-app");
    // Lets the start's own send request run first.
    tracker.operationQueue.submit(() -> { }).get(10, TimeUnit.SECONDS);

    tracker.trackScreenView(new Screen("Home"));
    tracker.trackCustomEvent("menu", "open");
    tracker.trackAppStart();
    tracker.trackCommerceEvent("shoe", "shoes", "9.99", "sale", "2", "t-1");
    tracker.requestSendChunks();

    tracker.operationQueue.submit(() -> { }).get(10, TimeUnit.SECONDS);
    for (int i = 0; i < 100 && tracker.getSendingDir().exists(); i++) {
      Thread.sleep(100);
    }
    assertFalse("the receiver did not take the events", tracker.getSendingDir().exists());
    assertEquals(0, tracker.getPendingDir().list().length);
    tracker.stop();
  }
}
