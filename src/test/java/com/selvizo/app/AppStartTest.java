/*
 * Runs under Robolectric and checks two things: that the application object tracks car connections
 * from process start, and that the shipped catalogue asset parses and is cached for later calls.
 */
package com.selvizo.app;

import static com.selvizo.app.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.car.app.connection.CarConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The process start and the shipped catalogue. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void processStartTracksTheCar() throws Exception {
    assertTrue(app() instanceof SkaApp);
    // The listener is added only after this reset, so the single true it should record can only
    // come from the connection below.
    TestHost.restartProcessState();
    List<Boolean> seen = new ArrayList<>();
    CarState.add(seen::add);
    assertFalse(CarState.inCar(app()));
    TestHost.connectCar(CarConnection.CONNECTION_TYPE_PROJECTION);
    // Polls because the connection change is not assumed to reach listeners inside connectCar.
    TestHost.until(() -> !seen.isEmpty());
    assertEquals(List.of(true), seen);
    assertTrue(CarState.inCar(app()));
  }

  @Test
  public void catalogueLoadsFromTheShippedFile() {
    SkaData data = SkaRepo.get(app());
    assertNotNull(data);
    // assertSame shows that the second call returns the cached object without parsing again.
    assertSame(data, SkaRepo.get(app()));
    for (String g : SkaData.GROUPS) assertFalse(g, data.group(g).isEmpty());
    SkaData.Part p = data.net.get(0).parts.get(1);
    // A part's id is its series index, a dot and its part index ("0.1" here), and both lookup maps
    // must return this same object.
    assertSame(p, data.partById(p.id()));
    assertSame(p, data.byUrl.get(p.url));
    assertNotNull(data.radio);
  }
}
