package com.teltavel.movies.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives MainActivity as a user would, against the stubs/ portal started on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static Process portal; static String base; static int port;
  ActivityController<MainActivity> c; MainActivity a;

  /** Starts the stubs/ portal (password "secret") on port p, 0 for any free one, and returns its address. */
  static String portal(int p) throws Exception { portal=new ProcessBuilder("python3","stubs/portal.py",""+p,"secret").redirectErrorStream(true).start(); String l=new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine(); return l.substring(l.indexOf("http")); }
  /** Stops the portal, which also ends every private-shorts session it handed out. */
  static void stopPortal() throws Exception { portal.destroy(); portal.waitFor(); }
  @BeforeClass public static void up() throws Exception { base=portal(0); port=Integer.parseInt(base.substring(base.lastIndexOf(':')+1)); System.setProperty("teltavel.base",base); }
  @AfterClass public static void down() throws Exception { stopPortal(); }
  @Before public void start() throws Exception { c=Robolectric.buildActivity(MainActivity.class).setup(); a=c.get(); until(()->status().startsWith("今日推荐 ·")); }

  /** Every TextView (buttons included) under v, in layout order. */
  static List<TextView> texts(View v, List<TextView> out){ if(v instanceof TextView)out.add((TextView)v); if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)texts(((ViewGroup)v).getChildAt(i),out); return out; }
  static List<String> labels(View v){ List<String> s=new ArrayList<>(); for(TextView t:texts(v,new ArrayList<>()))s.add(t instanceof EditText?"["+t.getHint()+"]":t.getText().toString()); return s; }
  static <T> T first(View v,Class<T> k){ if(k.isInstance(v))return k.cast(v); if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++){T t=first(((ViewGroup)v).getChildAt(i),k); if(t!=null)return t;} return null; }
  /** The app's root: child 0 is the catalog, child 1 the player while it is open. */
  ViewGroup app(){ return (ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0); }
  ViewGroup catalog(){ return (ViewGroup)app().getChildAt(0); }
  String status(){ return ((TextView)catalog().getChildAt(4)).getText().toString(); }
  List<String> rows(){ return labels(catalog().getChildAt(5)); }
  String now(){ return ((TextView)((ViewGroup)app().getChildAt(1)).getChildAt(0)).getText().toString(); }
  VideoView video(){ return first(app(),VideoView.class); }
  String uri(){ VideoView v=video(); return v==null?null:shadowOf(v).getVideoURIString(); }
  /** The remote address that the player's relay URL carries. */
  String remote() throws Exception { String u=uri(); return URLDecoder.decode(u.substring(u.indexOf("?u=")+3),"UTF-8"); }
  static void idle(){ shadowOf(Looper.getMainLooper()).idle(); }
  /** Runs the main looper until ok holds, for up to 10 s while workers and the portal answer. */
  void until(BooleanSupplier ok) throws Exception { for(int i=0;i<500&&!ok.getAsBoolean();i++){Thread.sleep(20);idle();} assertTrue(labels(app()).toString(),ok.getAsBoolean()); }
  /** Clicks the first button whose text starts with s. */
  void click(String s){ for(TextView t:texts(app(),new ArrayList<>()))if(!(t instanceof EditText)&&t.getText().toString().startsWith(s)){t.performClick();idle();return;} fail(s+" not in "+labels(app())); }
  /** Clicks a catalog button and waits until its reply has replaced the "正在…" status. */
  void load(String button) throws Exception { click(button); until(()->!status().startsWith("正在")); }
  void search(String q) throws Exception { first(app(),EditText.class).setText(q); load("搜索"); }
  void open(String q) throws Exception { search(q); click(q); until(()->uri()!=null); }
  void pick(int i){ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); idle(); }
  void error(){ shadowOf(video()).getOnErrorListener().onError(null,1,0); idle(); }
  void complete(){ shadowOf(video()).getOnCompletionListener().onCompletion(null); idle(); }
  void login(String p){ click("私密短剧"); AlertDialog d=ShadowAlertDialog.getLatestAlertDialog(); first(d.getWindow().getDecorView(),EditText.class).setText(p); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }
  static HttpURLConnection get(String url,String... header) throws Exception { HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection(); for(int i=0;i<header.length;i+=2)c.setRequestProperty(header[i],header[i+1]); return c; }
  static byte[] body(HttpURLConnection c) throws Exception { return MainActivity.read(c.getInputStream(),1<<20); }
  static byte[] film() throws Exception { return Files.readAllBytes(Paths.get("stubs/media/film.mp4")); }

  /** 1. The manifest's activity opens the catalog and loads today's picks by itself. */
  @Test public void startShowsCatalogWithTodaysPicks(){
    assertEquals(List.of("君砚影视","手机版 · 找到喜欢的，安心看完","[搜索片名]","搜索","今日推荐","继续观看","直播","私密短剧","今日推荐 · 可搜索更多影片"),labels(catalog()).subList(0,9));
    assertEquals(2,rows().size());
  }

  /** 2. 今日推荐 lists one movie and one series again after another list. */
  @Test public void dailyPicksListMovieAndSeries() throws Exception {
    load("直播"); assertTrue(status().startsWith("直播频道")); load("今日推荐");
    assertEquals("今日推荐 · 可搜索更多影片",status()); assertTrue(rows().get(0).matches("(长河落日|雾港|北方的信)  .*")); assertTrue(rows().get(1).matches("(长街少年|山海小馆)  .*"));
  }

  /** 3. Search lists matches with their count (a star only for a rating), near matches, and a blank query sends nothing. */
  @Test public void searchListsMatchesAndSkipsBlank() throws Exception {
    search("长"); assertEquals("搜索结果 · 2 部",status()); assertEquals(List.of("长河落日  2023  ★ 8.1","长街少年  2024  ★ 8.6"),rows());
    search("北方"); assertEquals(List.of("北方的信  2019"),rows());
    search("长河日落"); assertEquals("相近推荐，未找到完全匹配的资源",status()); assertEquals(List.of("长河落日  2023  ★ 8.1"),rows());
    first(app(),EditText.class).setText("  "); click("搜索"); assertEquals("相近推荐，未找到完全匹配的资源",status());
  }

  /** 4. Opening a title plays its first episode through the relay, which returns the portal's bytes. */
  @Test public void openingTitlePlaysThroughRelay() throws Exception {
    open("山海小馆"); assertTrue(now().startsWith("山海小馆 · 第1集 · 主线 · 正在连接")); assertTrue(uri().startsWith("http://127.0.0.1:"));
    HttpURLConnection c=get(uri()); assertEquals(200,c.getResponseCode()); assertArrayEquals(film(),body(c));
  }

  /** 5. A failing HLS line goes through both relayed stages, then the next line; when that times out too, the player says so. */
  @Test public void failedAttemptsFallBackThroughStagesAndLines() throws Exception {
    open("长河落日"); String raw=base+"/media/missing.m3u8", stream=base+"/api/stream?u="+Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes("UTF-8"));
    assertEquals(raw,remote()); error(); assertEquals(stream+"&m=list",remote()); assertTrue(now().endsWith("（中转 1）"));
    error(); assertEquals(stream,remote()); error(); assertEquals(base+"/media/film.mp4",remote()); assertTrue(now().startsWith("长河落日 · 正片 · 备用"));
    ShadowLooper.idleMainLooper(20,TimeUnit.SECONDS); assertEquals("连接超时。请切换线路或稍后重试",now()); assertNull(video());
  }

  /** 6. Completion moves to the next episode, 线路 and 选集 pick another line or episode, the fourth button restarts, and the last episode ends. */
  @Test public void controlsPickLineEpisodeAndRestart() throws Exception {
    open("长街少年"); assertEquals(base+"/media/show.m3u8",remote()); complete(); assertEquals(base+"/media/film.mp4",remote());
    click("线路"); pick(1); assertTrue(now().startsWith("长街少年 · 第2集 · 备线")); assertEquals(base+"/media/film.mp4?ep=2",remote());
    click("选集"); pick(0); assertEquals(base+"/media/film.mp4",remote());
    VideoView v=video(); click("重置声音"); assertNotSame(v,video()); assertEquals(base+"/media/film.mp4",remote());
    click("选集"); pick(1); complete(); assertEquals("本片已播放完毕",now());
  }

  /** 7. Leaving the player saves the title; 继续观看 lists it and reopens its episode. */
  @Test public void historyResumesEpisode() throws Exception {
    open("长街少年"); click("选集"); pick(2); click("返回"); click("继续观看");
    assertEquals("继续观看 · 本机记录",status()); assertEquals(List.of("长街少年  "),rows());
    click("长街少年"); until(()->uri()!=null); assertTrue(now().startsWith("长街少年 · 第3集")); assertEquals(base+"/media/show.m3u8?ep=3",remote());
  }

  /** 8. 直播 lists groups and channels, a channel plays, and it stays out of history. */
  @Test public void liveChannelPlaysOutsideHistory() throws Exception {
    load("直播"); assertEquals("直播频道 · 3 个",status()); assertEquals(List.of("新闻","综合新闻","影视","电影频道","剧场频道"),rows());
    click("电影频道"); assertEquals(base+"/media/show.m3u8?live=film",remote()); assertTrue(now().startsWith("电影频道 · 直播 · 直播源"));
    click("返回"); click("继续观看"); assertEquals(List.of(),rows());
  }

  /** 9. The password gate, the feed's episodes, items and next page (without its repeated item), stepping on after a failed play, and an expired session. */
  @Test public void privateShortsFeedAndExpiry() throws Exception {
    login("wrong"); until(()->status().equals("密码错误"));
    login("secret"); until(()->uri()!=null); assertTrue(now().startsWith("夜雨归人 · 第1集 · 短剧")); assertEquals(base+"/media/film.mp4",remote());
    click("↓"); assertEquals(base+"/media/show.m3u8",remote()); click("↑"); assertTrue(now().startsWith("夜雨归人 · 第1集"));
    click("↓"); click("↓"); until(()->now().startsWith("替身新娘 · 第1集"));
    click("换一部"); until(()->now().startsWith("重回十八岁 · 第1集"));
    click("↓"); until(()->now().startsWith("总裁的秘书 · 第1集"));
    click("↓"); until(()->now().startsWith("外卖骑手 · 第1集"));
    click("↓"); assertEquals("暂时没有更多短剧",now());
    stopPortal(); click("↑"); until(()->now().startsWith("短剧连接失败")); click("↑"); until(()->now().startsWith("短剧连接失败"));
    portal(port); click("↑"); until(()->app().getChildCount()==1);
    assertEquals("密码不正确或会话已过期，请重新进入私密短剧",status()); click("继续观看"); assertEquals(List.of(),rows());
  }

  /** 10. Pausing stops the player, resuming offers 继续播放, and Back closes the player. */
  @Test public void pauseResumeAndBack() throws Exception {
    open("山海小馆"); c.pause(); assertNull(video()); c.resume(); assertEquals("已暂停，点击继续播放",now());
    click("继续播放"); assertEquals(base+"/media/film.mp4",remote()); a.onBackPressed(); assertEquals(1,app().getChildCount()); assertEquals(View.VISIBLE,catalog().getVisibility());
  }

  /** 11. The relay refuses a wrong token, passes Range through a redirect, and rewrites playlist entries and URI= attributes. */
  @Test public void relayTokenRangeRedirectAndPlaylist() throws Exception {
    open("北方的信"); String u=uri(), token=u.split("/")[3], prefix=u.substring(0,u.indexOf("?u=")+3);
    HttpURLConnection c=get(u,"Range","bytes=10-19"); assertEquals(206,c.getResponseCode()); assertEquals("bytes 10-19/2048",c.getHeaderField("Content-Range")); assertArrayEquals(Arrays.copyOfRange(film(),10,20),body(c));
    assertEquals(403,get(u.replace(token,"wrong")).getResponseCode());
    String list=new String(body(get(prefix+URLEncoder.encode(base+"/media/show.m3u8","UTF-8"))),"UTF-8");
    assertTrue(list,list.contains("URI=\""+prefix+URLEncoder.encode(base+"/media/init.mp4","UTF-8")+"\"")); assertTrue(list,list.contains("\n"+prefix+URLEncoder.encode(base+"/media/seg0.ts","UTF-8")+"\n"));
  }

  /** request() shows a reply only on 200 within 4 MiB; read() takes exactly its limit and refuses one byte more. */
  @Test public void requestRefusesNon200AndOversizedReplies() throws Exception {
    assertEquals(4,MainActivity.read(new ByteArrayInputStream(new byte[4]),4).length); assertThrows(IOException.class,()->MainActivity.read(new ByteArrayInputStream(new byte[5]),4));
    String daily="{\"movie\":{\"title\":\"X\"}}"; int[] code={503}; byte[][] reply={daily.getBytes("UTF-8")};
    stopPortal(); HttpServer s=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0); s.createContext("/",x->{x.sendResponseHeaders(code[0],reply[0].length); x.getResponseBody().write(reply[0]); x.close();}); s.start();
    try{
      load("今日推荐"); assertEquals("连接失败，请检查网络后重试（IOException）",status());
      code[0]=200; reply[0]=(daily+" ".repeat((4<<20)+1-daily.length())).getBytes("UTF-8"); load("今日推荐"); assertEquals("连接失败，请检查网络后重试（IOException）",status());
      reply[0]=daily.getBytes("UTF-8"); load("今日推荐"); assertEquals(List.of("X  "),rows());
    }finally{ s.stop(0); portal(port); }
  }

  @Test public void validMediaTakesHttpWithoutUserInfo(){
    assertTrue(MainActivity.validMedia("http://a/x.m3u8")); assertTrue(MainActivity.validMedia("https://a/x")); assertFalse(MainActivity.validMedia("ftp://a/x")); assertFalse(MainActivity.validMedia("http://u:p@a/x")); assertFalse(MainActivity.validMedia("no url"));
  }

  /** History keeps the latest title first without repeats, at most 40 entries. */
  @Test public void historyOrderAndCap() throws Exception {
    JSONArray old=new JSONArray(); for(int i=0;i<40;i++)old.put(new JSONObject().put("id","x"+i).put("title","x"+i));
    a.getPreferences(Context.MODE_PRIVATE).edit().putString("history",old.toString()).commit();
    open("山海小馆"); click("返回"); open("长街少年"); click("返回"); open("山海小馆"); click("返回"); click("继续观看");
    List<String> r=rows(); assertEquals(40,r.size()); assertEquals(List.of("山海小馆  ","长街少年  ","x0  "),r.subList(0,3)); assertEquals("x37  ",r.get(39));
  }
}
