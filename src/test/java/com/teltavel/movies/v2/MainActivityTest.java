package com.teltavel.movies.v2;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Every TextView (buttons included) under v, in layout order. */
  static List<TextView> texts(View v, List<TextView> out){ if(v instanceof TextView)out.add((TextView)v); if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)texts(((ViewGroup)v).getChildAt(i),out); return out; }
  static List<String> labels(View v){ List<String> s=new ArrayList<>(); for(TextView t:texts(v,new ArrayList<>()))s.add(t instanceof EditText?"["+t.getHint()+"]":t.getText().toString()); return s; }

  @Test public void startShowsCatalog(){
    MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();
    List<String> l=labels(a.getWindow().getDecorView());
    assertEquals(List.of("君砚影视","手机版 · 找到喜欢的，安心看完","[搜索片名]","搜索","今日推荐","继续观看","直播","私密短剧"),l.subList(0,8));
    assertFalse(l.get(8).isEmpty());
  }
}
