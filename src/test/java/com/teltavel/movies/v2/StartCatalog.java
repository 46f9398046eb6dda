package com.teltavel.movies.v2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: runs MainActivity in its host, Robolectric, and prints the catalog screen once today's picks load (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartCatalog {
  @Test public void start() throws Exception {
    MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();
    List<TextView> t=MainActivityTest.texts(a.getWindow().getDecorView(),new java.util.ArrayList<>());
    for(int i=0;i<300&&t.get(8).getText().toString().startsWith("正在");i++){ Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); t=MainActivityTest.texts(a.getWindow().getDecorView(),new java.util.ArrayList<>()); }
    for(String s:MainActivityTest.labels(a.getWindow().getDecorView()))System.out.println(s);
  }
}
