package com.selvizo.app;

import static com.selvizo.app.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.car.app.connection.CarConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3 and 16: the process, the launcher screen and the shipped catalogue. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void processStartTracksTheCar() throws Exception {
    assertTrue(app() instanceof SkaApp);
    TestHost.restartProcessState();
    List<Boolean> seen = new ArrayList<>();
    CarState.add(seen::add);
    assertFalse(CarState.inCar(app()));
    TestHost.connectCar(CarConnection.CONNECTION_TYPE_PROJECTION);
    TestHost.until(() -> !seen.isEmpty());
    assertEquals(List.of(true), seen);
    assertTrue(CarState.inCar(app()));
  }

  @Test
  public void launcherOpensTheSite() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app().getPackageName());
    assertEquals(MainActivity.class.getName(),
        app().getPackageManager().resolveActivity(launch, 0).activityInfo.name);
    TestHost.bindService();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView web = activity.findViewById(R.id.webview);
    assertEquals(MainActivity.START_URL, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void catalogueLoadsFromTheShippedFile() {
    SkaData data = SkaRepo.get(app());
    assertNotNull(data);
    assertSame(data, SkaRepo.get(app()));
    for (String g : SkaData.GROUPS) assertFalse(g, data.group(g).isEmpty());
    SkaData.Part p = data.net.get(0).parts.get(1);
    assertSame(p, data.partById(p.id()));
    assertSame(p, data.byUrl.get(p.url));
    assertNotNull(data.radio);
  }
}
