/*
 * Runs a single-activity video client whose catalog screen and player screen are both built in
 * code, with all server JSON fetched on a two-thread pool and handed back to the main thread.
 * Catalog actions (daily picks, search, history, live channels, password-gated shorts) fill a list
 * of buttons. Picking an entry loads its playback lines into shared state and opens the player.
 * Each playback attempt moves through direct and relayed stages, then later lines, until one plays
 * or all fail. Two generation counters, one for requests and one for playback, let stale network
 * replies and player callbacks notice they are out of date and do nothing.
 */
package com.teltavel.movies.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Native Android catalog and player. */
public class MainActivity extends Activity {
  /**
   * Callback for a parsed reply; it runs on the main thread, and anything it throws becomes a
   * status message instead of a crash.
   */
  private interface JsonDone { void accept(JSONObject data) throws Exception; }
  private static final String BASE = System.getProperty("teltavel.base", "https://media-portal.example");
  private static final boolean TV = false;
  /**
   * Posts worker results, retries and timeouts onto the main thread, where every view and shared
   * field is touched.
   */
  private final Handler main = new Handler();
  private final ExecutorService api = Executors.newFixedThreadPool(2);
  private FrameLayout root, screen; private LinearLayout catalog, playback, rows, tools;
  private EditText query; private TextView status, now; private VideoView video; private Runnable watchdog;
  /**
   * sources holds the playback lines; each is an object with a "name" and an "eps" array of {t:
   * label, u: url} entries. identity keys the saved history, and its "live:" or "private:" prefix
   * keeps that entry out of history.
   */
  private JSONArray sources = new JSONArray(); private String title="", identity=""; private MediaRelay relay; private SSLSocketFactory tls;
  /**
   * Short-drama session state: the bearer token, whether the player is in short mode, a page
   * request in flight (which also blocks playback starts), and whether the server reported more
   * pages.
   */
  private String shortToken=""; private boolean shortMode=false, shortLoading=false, shortHasMore=false;
  /**
   * shortItems is the de-duplicated feed in display order; shortPage is the next page to fetch and
   * shortIndex the item being played.
   */
  private int shortPage, shortIndex; private final ArrayList<JSONObject> shortItems=new ArrayList<>();
  /**
   * line and episode index into sources, stage is the relay step 0–2 for the current attempt, and
   * playGen is bumped by stopMedia so listeners from an older VideoView ignore their events.
   */
  private int line, episode, stage, resumeMs, playGen; private boolean playing, active, inPlayer, destroyed;
  /**
   * Bumped by every user navigation; a reply is applied only if the value it captured still
   * matches, so after search (gen 5) then recommendations (gen 6) the late search reply is
   * dropped.
   */
  private int requestGen;

  /**
   * If the TLS setup fails, a dialog offers to close and the method returns before any UI or
   * request exists.
   */
  @Override public void onCreate(Bundle s){
    super.onCreate(s); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    try { tls = secureTls(); relay=new MediaRelay(tls); } catch(Exception e){ 
      new AlertDialog.Builder(this).setTitle("无法初始化播放器").setMessage("请重新安装客户端。"+e.getClass().getSimpleName()).setPositiveButton("关闭",(d,w)->finish()).show(); return; }
    root=new FrameLayout(this); root.setBackgroundColor(Color.rgb(9,14,25)); setContentView(root); buildCatalog(); active=true; loadRecommendations(); }

  /**
   * Converts dp to pixels with rounding, e.g. 48 dp at density 2.75 gives (int)(132.5) = 132.
   */
  private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+.5f); }
  private LinearLayout column(){ LinearLayout x=new LinearLayout(this); x.setOrientation(LinearLayout.VERTICAL); return x; }
  private TextView text(String s,int sp,int color){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
  /**
   * Uniform button: focus swaps the background colour so D-pad navigation shows which button is
   * selected.
   */
  private Button button(String s, View.OnClickListener l){ Button b=new Button(this); b.setText(s); b.setTextColor(Color.WHITE); b.setAllCaps(false); b.setTextSize(14); b.setMinHeight(dp(48)); b.setOnClickListener(l); b.setOnFocusChangeListener((v,f)->v.setBackgroundColor(f?0xff1769c2:0xff24334b)); b.setBackgroundColor(0xff24334b); return b; }

  /**
   * Builds the catalog once; status and rows stay referenced so later loads only change the status
   * text and the list contents.
   */
  private void buildCatalog(){
    catalog=column(); catalog.setPadding(dp(20),dp(24),dp(20),dp(12)); root.addView(catalog,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    TextView title=text("君砚影视",28,Color.WHITE); title.setTypeface(null,Typeface.BOLD); catalog.addView(title);
    TextView sub=text("手机版 · 找到喜欢的，安心看完",14,0xff93a9c9); sub.setPadding(0,dp(4),0,dp(18)); catalog.addView(sub);
    // Both the keyboard search action and an Enter key release start a search, so hardware
    // keyboards and remotes work as well as the on-screen key.
    LinearLayout search=new LinearLayout(this); query=new EditText(this); query.setSingleLine(true); query.setTextColor(Color.WHITE); query.setHintTextColor(0xff93a9c9); query.setHint("搜索片名"); query.setTextSize(17); query.setImeOptions(EditorInfo.IME_ACTION_SEARCH); query.setOnEditorActionListener((v,a,e)->{if(a==EditorInfo.IME_ACTION_SEARCH||(e!=null&&e.getKeyCode()==KeyEvent.KEYCODE_ENTER&&e.getAction()==KeyEvent.ACTION_UP)){search();return true;}return false;}); search.addView(query,new LinearLayout.LayoutParams(0,dp(52),1)); search.addView(button("搜索",v->search()),new LinearLayout.LayoutParams(dp(88),dp(52))); catalog.addView(search);
    LinearLayout quick=new LinearLayout(this); quick.addView(button("今日推荐",v->loadRecommendations()),new LinearLayout.LayoutParams(0,dp(48),1)); quick.addView(button("继续观看",v->showHistory()),new LinearLayout.LayoutParams(0,dp(48),1)); quick.addView(button("直播",v->loadLive()),new LinearLayout.LayoutParams(0,dp(48),1)); quick.addView(button("私密短剧",v->shortLogin()),new LinearLayout.LayoutParams(0,dp(48),1)); catalog.addView(quick);
    status=text("正在连接…",14,0xff93a9c9); status.setPadding(0,dp(14),0,dp(10)); catalog.addView(status);
    // The scroll view gets weight 1 with zero height so it takes the space left below the fixed
    // header rows.
    ScrollView sv=new ScrollView(this); sv.addView(rows=column()); catalog.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
  }

  /**
   * GET variant of request.
   */
  private void get(String path, int gen, JsonDone done){ request(path, gen, null, done); }
  private void request(String path, int gen, JSONObject body, JsonDone done){
    // The token is read here on the main thread so the worker uses the value current when the call
    // was made, even if a 401 clears it later.
    String bearer=shortToken;
    // The bearer header is only sent to private-short endpoints; a non-null body turns the call
    // into a JSON POST with a fixed length taken from the UTF-8 bytes.
    api.execute(()->{try{ HttpURLConnection c=connection(new URL(BASE+path), tls); if(path.startsWith("/api/private-shorts/")&&bearer.length()>0) c.setRequestProperty("Authorization","Bearer "+bearer); if(body!=null){ c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json"); byte[] raw=body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(raw.length); try(OutputStream o=c.getOutputStream()){o.write(raw);} }
      // A 401 from a private-short endpoint clears the token and leaves the player, and only if no
      // newer request has started. Any other non-200 becomes an error, and bodies are capped at
      // 4<<20 = 4,194,304 bytes.
      JSONObject json; try{ int code=c.getResponseCode(); if(code==401&&path.startsWith("/api/private-shorts/")){main.post(()->{if(gen==requestGen&&!destroyed){shortToken="";if(inPlayer&&shortMode)closePlayer(); status.setText("密码不正确或会话已过期，请重新进入私密短剧");}});return;} if(code!=200)throw new IOException("HTTP "+code); byte[]data=read(c.getInputStream(),4<<20); json=new JSONObject(new String(data,"UTF-8"));}finally{c.disconnect();}
      // Failure messages go to the player label while a short is playing, otherwise to the catalog
      // status; shortLoading is reset so later page loads are not blocked.
      main.post(()->{if(!destroyed&&gen==requestGen)try{done.accept(json);}catch(Exception e){shortLoading=false;if(inPlayer&&shortMode)now.setText("暂时无法获取短剧，请换一部或退出重试");else status.setText("数据暂时不可用，请重试");}});
      }catch(Exception e){main.post(()->{if(!destroyed&&gen==requestGen){shortLoading=false;if(inPlayer&&shortMode)now.setText("短剧连接失败，可换一部或退出重试");else status.setText("连接失败，请检查网络后重试（"+e.getClass().getSimpleName()+"）");}});} });
  }
  /**
   * Clears short-mode state when the user switches catalog sections, but not while the player is
   * open, because closePlayer does that cleanup itself.
   */
  private void leaveShortPreparation(){ if(!inPlayer){shortMode=false;shortLoading=false;shortToken="";shortItems.clear();} }
  /**
   * The password field is wiped once read and an empty entry sends nothing. A successful login
   * restarts paging at page 1, index 0, before loading the feed.
   */
  private void shortLogin(){ EditText pass=new EditText(this); pass.setSingleLine(true); pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setHint("私密短剧密码"); LinearLayout box=column(); box.setPadding(dp(24),dp(8),dp(24),0); box.addView(text("输入专用密码进入。私密记录不会写入普通观看历史。",14,0xff93a9c9)); box.addView(pass); new AlertDialog.Builder(this).setTitle("私密短剧").setView(box).setNegativeButton("取消",null).setPositiveButton("进入",(d,w)->{String p=pass.getText().toString(); pass.setText(""); if(p.length()==0)return; status.setText("正在验证私密密码…"); int gen=++requestGen; try{request("/api/private-shorts/login",gen,new JSONObject().put("password",p),json->{if(!json.optBoolean("ok")||json.optString("token").length()==0){status.setText(json.optString("error","无法登录"));return;} shortToken=json.optString("token"); shortItems.clear(); shortPage=1; shortIndex=0; shortHasMore=true; shortLoading=false; loadShortPage();});}catch(Exception e){}}).show(); }
  /**
   * Ignored while a page is loading or none remain. New items are added only if their id is
   * unseen, and afterwards the item at shortIndex is opened if it now exists. For example, with
   * index 10 and 10 items, a page adding 8 new ones opens item 10.
   */
  private void loadShortPage(){ if(shortLoading||!shortHasMore)return; shortLoading=true; int gen=++requestGen; status.setText("正在获取短剧…"); if(inPlayer&&shortMode)now.setText("正在获取更多短剧…"); get("/api/private-shorts/feed?page="+shortPage,gen,json->{shortLoading=false; if(!json.optBoolean("ok")){status.setText(json.optString("error","片单暂不可用"));return;} JSONArray arr=json.optJSONArray("items"); HashSet<String> seen=new HashSet<>(); for(JSONObject x:shortItems)seen.add(x.optString("id")); if(arr!=null)for(int i=0;i<arr.length();i++){JSONObject item=arr.optJSONObject(i); if(item!=null&&seen.add(item.optString("id")))shortItems.add(item);} shortHasMore=json.optBoolean("hasMore"); shortPage++; if(shortIndex<shortItems.size())openShortItem(shortIndex); else if(inPlayer&&shortMode)now.setText("暂时没有更多短剧，向下滑回上一部或稍后重试"); else status.setText("暂时没有可刷短剧，请稍后重新进入"); }); }
  /**
   * Out-of-range indexes never start playback. Past the end, shortIndex is parked at the list size
   * so the next loaded page opens that slot. While the play reply is pending, shortLoading blocks
   * startAttempt, moveShort and the pickers. The "private:" identity keeps these titles out of
   * history.
   */
  private void openShortItem(int index){ if(index<0){ if(inPlayer)now.setText("已经是第一部短剧"); return;} if(index>=shortItems.size()){shortIndex=shortItems.size(); if(shortHasMore)loadShortPage(); else if(inPlayer)now.setText("暂时没有更多短剧"); return;} if(shortToken.length()==0)return; if(inPlayer)stopMedia(); sources=new JSONArray(); shortLoading=true; shortIndex=index; shortMode=true; int gen=++requestGen; JSONObject item=shortItems.get(index); title=item.optString("title"); identity="private:"+item.optString("id"); if(inPlayer)now.setText(title+" · 正在准备…"); else status.setText("正在准备「"+title+"」…"); get("/api/private-shorts/play?id="+Uri.encode(item.optString("id")),gen,json->{shortLoading=false; JSONArray arr=json.optJSONArray("sources"); if(!json.optBoolean("ok")||arr==null||arr.length()==0){if(inPlayer)now.setText(json.optString("error","短剧暂不可播，请换一部")); else {shortMode=false;status.setText(json.optString("error","短剧暂不可播，请重新进入"));} return;} sources=arr; line=0; episode=0; stage=0; resumeMs=0; if(!inPlayer)showPlayer(); startAttempt(); }); }
  /**
   * Steps within the episodes of the current line first; stepping past either end moves to the
   * previous or next short item instead.
   */
  private void moveShort(int delta){ if(!shortMode||shortLoading)return; JSONObject src=sources.optJSONObject(line); JSONArray eps=src==null?null:src.optJSONArray("eps"); int target=episode+delta; if(eps!=null&&target>=0&&target<eps.length()){episode=target;resumeMs=0;stage=0;startAttempt();} else openShortItem(shortIndex+delta); }

  /**
   * The daily reply can hold a movie and a tv object; whichever exist are listed, so the list has
   * zero, one or two entries.
   */
  private void loadRecommendations(){ leaveShortPreparation(); int gen=++requestGen; status.setText("正在获取今日推荐…"); get("/api/daily",gen,json->{JSONArray list=new JSONArray(); JSONObject m=json.optJSONObject("movie"); if(m!=null)list.put(m); JSONObject tv=json.optJSONObject("tv"); if(tv!=null)list.put(tv); render(list,"今日推荐 · 可搜索更多影片"); }); }
  /**
   * A blank query only focuses the field. The heading says whether the server returned loose
   * matches or an exact total.
   */
  private void search(){ leaveShortPreparation(); String q=query.getText().toString().trim(); if(q.length()==0){query.requestFocus();return;} int gen=++requestGen; status.setText("正在搜索「"+q+"」…"); get("/api/search?q="+Uri.encode(q)+"&page=1",gen,json->{if(!json.optBoolean("ok")){status.setText(json.optString("error","搜索失败，请重试"));return;} JSONArray list=json.optJSONArray("items"); render(list==null?new JSONArray():list,json.optBoolean("loose")?"相近推荐，未找到完全匹配的资源":"搜索结果 · "+json.optInt("total")+" 部"); }); }
  /**
   * Each row labels title, year and, only for a positive rating, a star. Null entries are skipped,
   * and an empty list replaces the heading with a not-found message.
   */
  private void render(JSONArray list,String heading){ rows.removeAllViews(); status.setText(list.length()==0?"暂未找到资源，试试其他片名":heading); for(int i=0;i<list.length();i++){JSONObject o=list.optJSONObject(i); if(o==null)continue; String label=o.optString("title")+"  "+o.optString("year","")+(o.optDouble("rating",0)>0?"  ★ "+o.optString("rating"):""); Button b=button(label,v->openTitle(o)); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); b.setPadding(dp(18),dp(14),dp(18),dp(14)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.bottomMargin=dp(10); rows.addView(b,lp);} }
  /**
   * Bumps the request generation so pending network replies cannot overwrite the local list;
   * unreadable stored history renders as empty.
   */
  private void showHistory(){ leaveShortPreparation(); requestGen++; try{JSONArray h=new JSONArray(getPreferences(MODE_PRIVATE).getString("history","[]")); render(h,"继续观看 · 本机记录");}catch(Exception e){render(new JSONArray(),"暂无记录");} }

  /**
   * Group names become headers and channels become buttons. A channel button builds a one-line,
   * one-episode sources array from its url so live play follows the same path as titles. The count
   * covers channels only, not groups.
   */
  private void loadLive(){ leaveShortPreparation(); int gen=++requestGen; status.setText("正在获取直播频道…"); get("/api/live",gen,json->{rows.removeAllViews(); JSONArray groups=json.optJSONArray("groups"); int count=0; if(groups!=null)for(int g=0;g<groups.length();g++){JSONObject grp=groups.optJSONObject(g); if(grp==null)continue; TextView head=text(grp.optString("name"),18,0xff93a9c9); head.setPadding(0,dp(14),0,dp(8)); rows.addView(head); JSONArray ch=grp.optJSONArray("channels"); if(ch==null)continue; for(int c=0;c<ch.length();c++){JSONObject o=ch.optJSONObject(c); if(o==null)continue; count++; Button b=button(o.optString("name"),v->{requestGen++; title=o.optString("name"); identity="live:"+title; line=episode=stage=resumeMs=0; try{sources=new JSONArray().put(new JSONObject().put("name","直播源").put("eps",new JSONArray().put(new JSONObject().put("t","直播").put("u",o.optString("url")))));showPlayer();startAttempt();}catch(Exception ignored){}}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(54)); lp.bottomMargin=dp(8); rows.addView(b,lp);} } status.setText(count==0?"暂无可用频道":"直播频道 · "+count+" 个"); }); }

  /**
   * The id parameter is added only when the identity contains a colon. The saved episode and
   * position under "last:"+identity are restored before playback, falling back to episode 0 at 0
   * ms.
   */
  private void openTitle(JSONObject o){ leaveShortPreparation(); int gen=++requestGen; title=o.optString("title"); identity=o.optString("id",title); status.setText("正在查找「"+title+"」的播放线路…"); String reference="/api/play?title="+Uri.encode(title); if(identity.contains(":"))reference+="&id="+Uri.encode(identity); get(reference,gen,json->{JSONArray list=json.optJSONArray("sources"); if(!json.optBoolean("ok")||list==null||list.length()==0){status.setText(json.optString("error","暂无可用片源"));return;} sources=list; line=stage=episode=resumeMs=0; try{JSONObject h=new JSONObject(getPreferences(MODE_PRIVATE).getString("last:"+identity,"{}")); episode=h.optInt("ep",0); resumeMs=h.optInt("pos",0);}catch(Exception ignored){} showPlayer(); startAttempt(); }); }
  /**
   * Short mode locks portrait, and anything else uses sensor landscape. The tools row order
   * matters: child 0 is Back and child 1 is Line, which failAttempt and onKeyDown focus by index.
   * The fourth button either moves to the next short or restarts at stage 0 from the captured
   * position.
   */
  private void showPlayer(){ catalog.setVisibility(View.GONE); inPlayer=true; setRequestedOrientation(shortMode?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); playback=column(); playback.setBackgroundColor(Color.BLACK); root.addView(playback,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); now=text(title,15,Color.WHITE); now.setPadding(dp(16),dp(8),dp(16),dp(8)); playback.addView(now); screen=new FrameLayout(this); playback.addView(screen,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); tools=new LinearLayout(this); tools.addView(button("返回",v->closePlayer()),new LinearLayout.LayoutParams(0,dp(48),1)); tools.addView(button("线路",v->chooseLine()),new LinearLayout.LayoutParams(0,dp(48),1)); tools.addView(button("选集",v->chooseEpisode()),new LinearLayout.LayoutParams(0,dp(48),1)); tools.addView(button(shortMode?"换一部":"重置声音",v->{if(shortMode)openShortItem(shortIndex+1); else{capture(); stage=0; startAttempt();}}),new LinearLayout.LayoutParams(0,dp(48),1)); if(shortMode){LinearLayout swipe=new LinearLayout(this); swipe.addView(button("↑ 上一集",v->moveShort(-1)),new LinearLayout.LayoutParams(0,dp(44),1)); swipe.addView(button("↓ 下一集",v->moveShort(1)),new LinearLayout.LayoutParams(0,dp(44),1)); playback.addView(swipe);} playback.addView(tools); immersive(); }

  /**
   * Clamps episode into range and writes it back, so switching to a line with fewer episodes lands
   * on its last one; returns null when the line has no episodes.
   */
  private JSONObject currentEpisode(){ JSONObject src=sources.optJSONObject(line); JSONArray eps=src==null?null:src.optJSONArray("eps"); if(eps==null||eps.length()==0)return null; episode=Math.max(0,Math.min(episode,eps.length()-1)); return eps.optJSONObject(episode); }
  /**
   * Bumping playGen first makes every listener and watchdog from the old player ignore itself;
   * listeners are detached before stopPlayback so no late callback fires.
   */
  private void stopMedia(){ playGen++; playing=false; if(watchdog!=null)main.removeCallbacks(watchdog); if(video!=null){video.setOnErrorListener(null);video.setOnPreparedListener(null);video.setOnCompletionListener(null);video.setOnInfoListener(null);video.stopPlayback();screen.removeView(video);video=null;} }
  /**
   * Stage 0 plays the raw url. For an .m3u8 url, stage 1 or 2 routes it through the server stream
   * endpoint with the url in URL-safe Base64 without padding, and stage 1 also adds m=list. Every
   * url then goes through the relay.
   */
  private void startAttempt(){ stopMedia(); if(!active||!inPlayer||shortLoading)return; final JSONObject ep=currentEpisode(); if(ep==null){now.setText("此线路没有可播放的集数，请换线");return;} final String raw=ep.optString("u"); if(!validMedia(raw)){failAttempt("地址无效");return;} final int gen=playGen; String url=raw; if(stage>0&&raw.toLowerCase(Locale.US).contains(".m3u8"))url=BASE+"/api/stream?u="+Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8),Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP)+(stage==1?"&m=list":""); now.setText(title+" · "+ep.optString("t","")+" · "+sources.optJSONObject(line).optString("name","")+" · 正在连接"+(stage==0?"":"（中转 "+stage+"）"));
    // A new VideoView is made for each attempt; player is the final copy the listeners capture,
    // since video changes on the next attempt.
    video=new VideoView(this); final VideoView player=video; screen.addView(player,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER)); final MediaController controls=new MediaController(this); controls.setAnchorView(player); player.setMediaController(controls);
    // In short mode a tap toggles pause and shows controls for 3 s. A fling moves only if it
    // travels over 60 dp vertically, is more than 1.4 times as vertical as horizontal, and is
    // faster than 200 px/s. For example, dy = −200 and dx = 50 gives 200 > 70, so upward moves to
    // the next episode.
    if(shortMode){GestureDetector detector=new GestureDetector(this,new GestureDetector.SimpleOnGestureListener(){@Override public boolean onDown(MotionEvent e){return true;} @Override public boolean onSingleTapUp(MotionEvent e){if(gen!=playGen)return true; if(player.isPlaying())player.pause();else player.start(); controls.show(3000); return true;} @Override public boolean onFling(MotionEvent a,MotionEvent b,float vx,float vy){if(a==null||b==null||gen!=playGen)return false; float dy=b.getY()-a.getY(), dx=b.getX()-a.getX(); if(Math.abs(dy)>dp(60)&&Math.abs(dy)>Math.abs(dx)*1.4&&Math.abs(vy)>200){moveShort(dy<0?1:-1);return true;} return false;}}); player.setOnTouchListener((v,e)->detector.onTouchEvent(e));}
    // Seeks only when the duration exceeds the resume point by over a second. A 59,500 ms resume
    // on a 60,000 ms video fails 60,000 > 60,500, so playback starts from the beginning.
    player.setOnPreparedListener(mp->{if(gen!=playGen||!active||!inPlayer)return;mp.setScreenOnWhilePlaying(true); if(resumeMs>0&&mp.getDuration()>resumeMs+1000)player.seekTo(resumeMs); player.start(); now.setText(title+" · "+ep.optString("t","")+" · "+sources.optJSONObject(line).optString("name","")+(shortMode?" · 上下滑动切集":"（确定键暂停，左右快进）"));});
    // The first rendered frame and buffering that ends after it count as playing and cancel the
    // watchdog. Buffering start arms a fresh 20 s watchdog that fails the attempt if play has not
    // resumed by then. started is an array so the lambda can change it.
    final boolean[] started={false}; player.setOnInfoListener((mp,what,extra)->{if(gen!=playGen||!active)return false; if(what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){started[0]=true;playing=true;if(watchdog!=null)main.removeCallbacks(watchdog);}else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END&&started[0]){playing=true;if(watchdog!=null)main.removeCallbacks(watchdog);}else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START){playing=false;if(watchdog!=null)main.removeCallbacks(watchdog);watchdog=()->{if(gen==playGen&&active&&!playing)failAttempt("缓冲超时");};main.postDelayed(watchdog,20000);} return false;});
    // Returning true marks the error handled so VideoView shows no dialog of its own; the retry is
    // posted so it runs after this callback returns.
    player.setOnErrorListener((mp,a,b)->{if(gen==playGen&&active)main.post(()->{if(gen==playGen)failAttempt("播放失败 "+a+"/"+b);}); return true;});
    // Shorts advance to the next episode or item. Titles move to the next episode at stage 0 from
    // the start, and after the last episode the position resets and history is saved.
    player.setOnCompletionListener(mp->{if(gen!=playGen||!active)return;if(shortMode){moveShort(1);return;} JSONArray eps=sources.optJSONObject(line).optJSONArray("eps"); if(eps!=null&&episode+1<eps.length()){episode++;resumeMs=0;stage=0;startAttempt();}else{now.setText("本片已播放完毕");resumeMs=0;saveHistory();}});
    // Connection watchdog: nothing playing within 20 s counts as a failure, the same as an error.
    try{player.setVideoURI(Uri.parse(relay.url(url)));player.requestFocus();}catch(Exception e){failAttempt("无法连接片源");return;} watchdog=()->{if(gen==playGen&&active&&!playing)failAttempt("连接超时");}; main.postDelayed(watchdog,20000); }

  private void failAttempt(String reason){ capture(); JSONObject ep=currentEpisode(); boolean hls=ep!=null&&ep.optString("u").toLowerCase(Locale.US).contains(".m3u8"); if(hls&&stage<2){stage++;startAttempt();return;} if(line+1<sources.length()&&line<5){line++;stage=0;startAttempt();return;} stopMedia(); now.setText(reason+"。请切换线路或稍后重试"); tools.getChildAt(1).requestFocus(); }
  /**
   * Only a positive position replaces resumeMs, so a player that never started keeps the earlier
   * resume point.
   */
  private void capture(){ if(video!=null)try{int p=video.getCurrentPosition();if(p>0)resumeMs=p;}catch(Exception ignored){} if(inPlayer)saveHistory(); }
  /**
   * The current title goes first, then older entries with other ids, up to 40 in all; the same
   * item is also stored under "last:"+identity for openTitle to restore.
   */
  private void saveHistory(){ if(shortMode||identity.startsWith("live:")||identity.startsWith("private:"))return; try{JSONObject item=new JSONObject().put("id",identity).put("title",title).put("ep",episode).put("pos",resumeMs); JSONArray old=new JSONArray(getPreferences(MODE_PRIVATE).getString("history","[]")); JSONArray next=new JSONArray().put(item); for(int i=0;i<old.length()&&next.length()<40;i++)if(!identity.equals(old.getJSONObject(i).optString("id")))next.put(old.getJSONObject(i)); getPreferences(MODE_PRIVATE).edit().putString("history",next.toString()).putString("last:"+identity,item.toString()).apply();}catch(Exception ignored){} }
  /**
   * Keeps episode and resumeMs when changing line; currentEpisode clamps the episode if the new
   * line is shorter.
   */
  private void chooseLine(){ if(shortLoading||sources.length()==0)return; String[] names=new String[sources.length()]; for(int i=0;i<names.length;i++)names[i]=sources.optJSONObject(i).optString("name","线路 "+(i+1)); new AlertDialog.Builder(this).setTitle("切换线路").setSingleChoiceItems(names,line,(d,w)->{capture();line=w;stage=0;d.dismiss();startAttempt();}).setNegativeButton("取消",null).show(); }
  /**
   * Picking an episode starts it from 0 ms at stage 0.
   */
  private void chooseEpisode(){ if(shortLoading||sources.length()==0)return; JSONArray eps=sources.optJSONObject(line).optJSONArray("eps"); if(eps==null)return; String[] names=new String[eps.length()]; for(int i=0;i<names.length;i++)names[i]=eps.optJSONObject(i).optString("t","第 "+(i+1)+" 集"); new AlertDialog.Builder(this).setTitle("选集").setSingleChoiceItems(names,episode,(d,w)->{capture();episode=w;resumeMs=0;stage=0;d.dismiss();startAttempt();}).setNegativeButton("取消",null).show(); }
  /**
   * capture runs before inPlayer is cleared so the position is still saved. Bumping the generation
   * drops pending replies meant for the player, and short mode discards its token and feed so
   * reopening needs the password again.
   */
  private void closePlayer(){ requestGen++; capture(); inPlayer=false; stopMedia(); if(shortMode){shortToken="";shortItems.clear();sources=new JSONArray();shortMode=false;shortLoading=false;resumeMs=0;} if(playback!=null)root.removeView(playback); playback=null; catalog.setVisibility(View.VISIBLE); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); getWindow().getDecorView().setSystemUiVisibility(0); }
  /**
   * Applied only in the player; the sticky immersive flags bring hidden bars back after a swipe.
   */
  private void immersive(){ if(inPlayer)getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }
  /**
   * Reapplies immersive mode when focus returns, such as after a dialog closes.
   */
  @Override public void onWindowFocusChanged(boolean f){super.onWindowFocusChanged(f);if(f)immersive();}
  /**
   * Bumps the generation so a pending load cannot open the player after Back.
   */
  @Override public void onBackPressed(){requestGen++; if(inPlayer)closePlayer();else super.onBackPressed();}
  /**
   * Handles remote keys only while the video has focus. Center, Enter and play/pause toggle play,
   * left and right seek 10 s (never below 0), and up or down hand focus to the Back button.
   */
  @Override public boolean onKeyDown(int key,KeyEvent e){ if(inPlayer&&video!=null&&video.hasFocus()){if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){if(video.isPlaying())video.pause();else video.start();return true;} if(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT){video.seekTo(Math.max(0,video.getCurrentPosition()+(key==KeyEvent.KEYCODE_DPAD_RIGHT?10000:-10000)));return true;} if(key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_UP){tools.getChildAt(0).requestFocus();return true;}}return super.onKeyDown(key,e);}
  /**
   * Saves the position and tears the player down, so onResume finds video null.
   */
  @Override protected void onPause(){active=false;capture(); if(inPlayer)stopMedia(); super.onPause();}
  /**
   * Rather than starting on its own, shows a button that restarts the attempt from the captured
   * resumeMs.
   */
  @Override protected void onResume(){super.onResume();active=true; if(inPlayer&&video==null){now.setText("已暂停，点击继续播放"); screen.removeAllViews(); Button b=button("继续播放",v->{screen.removeAllViews();startAttempt();}); screen.addView(b,new FrameLayout.LayoutParams(WRAP_CONTENT,dp(56),Gravity.CENTER)); b.requestFocus();}}
  /**
   * destroyed plus the bumped generation stop any reply still queued on the main thread;
   * shutdownNow interrupts running requests.
   */
  @Override protected void onDestroy(){destroyed=true; active=false; requestGen++; if(inPlayer)stopMedia(); api.shutdownNow(); if(relay!=null)relay.close(); super.onDestroy();}

  /**
   * Accepts only http or https urls without user info; unparseable values are false.
   */
  static boolean validMedia(String value){try{URL u=new URL(value); return (u.getProtocol().equals("https")||u.getProtocol().equals("http"))&&u.getUserInfo()==null;}catch(Exception e){return false;}}
  /**
   * Every API call goes through this check. HTTPS connections use the combined trust factory, with
   * 10 s connect and 15 s read timeouts and an uncompressed body.
   */
  static HttpURLConnection connection(URL url,SSLSocketFactory tls)throws IOException{if(!validMedia(url.toString()))throw new IOException("Unsupported URL"); HttpURLConnection c=(HttpURLConnection)url.openConnection(); if(c instanceof HttpsURLConnection)((HttpsURLConnection)c).setSSLSocketFactory(tls); c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setRequestProperty("User-Agent","TeltaVelNative/2.0 Android"); c.setRequestProperty("Accept-Encoding","identity"); return c;}
  /**
   * Reads in 8 KiB chunks and fails as soon as the total passes limit, so a body of exactly limit
   * bytes is accepted; the stream is always closed.
   */
  static byte[] read(InputStream in,int limit)throws IOException{try(InputStream input=in;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]b=new byte[8192];int total=0,n;while((n=input.read(b))!=-1){total+=n;if(total>limit)throw new IOException("Response too large");out.write(b,0,n);}return out.toByteArray();}}

  /**
   * Server chains are checked against the platform trust store first, and only if that fails
   * against a keystore holding the one certificate from the raw resource. Client checks and
   * accepted issuers use the platform manager alone, and the result backs a TLSv1.2 context.
   */
  private SSLSocketFactory secureTls() throws Exception { TrustManagerFactory defaults=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); defaults.init((KeyStore)null); KeyStore store=KeyStore.getInstance(KeyStore.getDefaultType()); store.load(null,null); try(InputStream in=getResources().openRawResource(R.raw.isrgrootx1)){ CertificateFactory f=CertificateFactory.getInstance("X.509"); store.setCertificateEntry("isrg-root-x1",f.generateCertificate(in)); } TrustManagerFactory extra=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); extra.init(store); X509TrustManager platform=(X509TrustManager)defaults.getTrustManagers()[0]; X509TrustManager bundled=(X509TrustManager)extra.getTrustManagers()[0]; X509TrustManager combined=new X509TrustManager(){public X509Certificate[] getAcceptedIssuers(){return platform.getAcceptedIssuers();} public void checkClientTrusted(X509Certificate[] c,String a)throws CertificateException{platform.checkClientTrusted(c,a);} public void checkServerTrusted(X509Certificate[] c,String a)throws CertificateException{try{platform.checkServerTrusted(c,a);}catch(CertificateException ignored){bundled.checkServerTrusted(c,a);}}}; SSLContext tls=SSLContext.getInstance("TLSv1.2"); tls.init(null,new TrustManager[]{combined},new SecureRandom()); return tls.getSocketFactory(); }
}
