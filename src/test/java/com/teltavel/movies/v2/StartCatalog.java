package com.teltavel.movies.v2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: runs MainActivity in its host, Robolectric, and prints the catalog screen once today's picks load (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartCatalog {
  @Test public void start() throws Exception {
    MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView status=MainActivityTest.texts(a.getWindow().getDecorView(),new ArrayList<>()).get(8);
    for(int i=0;i<300&&status.getText().toString().startsWith("正在");i++){ Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
    for(String s:MainActivityTest.labels(a.getWindow().getDecorView()))System.out.println(s);
  }
}
