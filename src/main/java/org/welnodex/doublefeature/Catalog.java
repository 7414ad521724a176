/*
 * Builds the app's browsing screens (home, browse and library) as view trees created in code, plus
 * the "opening" screen shown while a chosen title is being set up in a watch room. render rebuilds
 * the whole activity base for the current section and filter, and its helpers add feature cards,
 * rails and grids whose taps lead to play. play records a pending entry keyed by the activity,
 * asks the activity to create a room, and shows the opening view. The static joined, reset, finish
 * and dispose methods are then called as the room comes up or goes away, and they use that entry's
 * epoch to decide whether to continue. Poster bitmaps are shared across instances through one
 * memory cache, filled from bundled assets or by background downloads.
 */
package org.welnodex.doublefeature;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Each instance holds only view-building state for one activity; the static members keep the state
 * that outlives a single render.
 */
final class Catalog {
/**
 * Each catalog entry is "<digits> <name>": the leading token is turned into an id and the rest is
 * the display name. meta lines up by position with the first four films only.
 */
static final String[] films={"0816692 Interstellar","1160419 Dune","1856101 Blade Runner 2049","2582802 Whiplash","6751668 Parasite","3783958 La La Land","1375666 Inception","15398776 Oppenheimer","0245429 Spirited Away","6710474 Everything Everywhere All at Once"},series={"29569035 My Demon","4574334 Stranger Things","10919420 Squid Game","0903747 Breaking Bad","10850932 Crash Landing on You","0944947 Game of Thrones","1190634 The Boys","2467372 Brooklyn Nine-Nine","2861424 Rick and Morty","13433812 Vincenzo","20863760 Dear Child"},meta=new String[]{"2014    •    Sci-Fi    •    2h 49m","2021    •    Adventure    •    2h 35m","2017    •    Sci-Fi    •    2h 44m","2014    •    Drama    •    1h 46m"};
/**
 * Sizes are counted in KiB, so the cache holds about 16500 KiB. For example, a 600x900 ARGB_8888
 * bitmap is 2,160,000 bytes, or 2109 units, so about seven such bitmaps fit before older ones are
 * evicted.
 */
static final LruCache<String,Bitmap> images=new LruCache<String,Bitmap>(16500){@Override protected int sizeOf(String k,Bitmap b){return b.getByteCount()/1024;}};
// pending entry: title, "s" for series or "m" for movie, and the room epoch it waits for
static final java.util.WeakHashMap<CinemaActivity,String[]> pending=new java.util.WeakHashMap<>();
/**
 * Two core threads run downloads. A third starts only when the 24-slot queue is full, and after
 * that the oldest queued download is dropped to make room for the newest, so the posters most
 * recently asked for are kept.
 */
static final java.util.concurrent.ThreadPoolExecutor posters=new java.util.concurrent.ThreadPoolExecutor(2,3,15,java.util.concurrent.TimeUnit.SECONDS,new java.util.concurrent.ArrayBlockingQueue<Runnable>(24),new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());
/**
 * Curated pools that feature cycles through for the "For you" and "K-drama" filters.
 */
final String[] picks={films[1],series[1],films[2],series[0],films[0]},korea={series[9],series[0],series[4],series[2],films[4]};
/**
 * section is 0 for Home, 1 for Browse and 3 for Library; filter is the selected chip; index is the
 * feature card's position in its pool.
 */
final CinemaActivity a;final int bg,fg,gold,pad;int section,filter,index;
/**
 * split with a limit of 2 keeps spaces in names: "1856101 Blade Runner 2049" gives id "tt1856101"
 * and name "Blade Runner 2049".
 */
static String id(String t){return "tt"+t.split(" ",2)[0];}static String name(String t){return t.split(" ",2)[1];}
static boolean opening(CinemaActivity a){return pending.containsKey(a);}
/**
 * Fills the caption placeholder with the HTML-encoded name of the pending title, or the activity's
 * title when nothing is pending. It also injects theme CSS variables with alpha masked off, so
 * 0xffe5a00d becomes "#e5a00d".
 */
static String style(CinemaActivity a,String h){String[] p=pending.get(a);return h.replace("<div id=\"caption\"></div>","<div id=\"caption\">"+TextUtils.htmlEncode(p==null?a.title():name(p[0]))+"</div>").replace("/*THEME*/",String.format(java.util.Locale.US,"--accent:#%06x;--paper:#%06x;--ink:#%06x;",a.accent&0xffffff,a.paper&0xffffff,a.ink&0xffffff));}
/**
 * The player is kept only while an opening is pending and it is still the preloaded view tagged
 * "preload"; in every other case it is destroyed.
 */
static void clearPlayer(CinemaActivity a){if(!opening(a)||a.player==null||!"preload".equals(a.player.getTag()))a.destroyPlayer();}
/**
 * The player is destroyed only if a pending entry actually existed and the player still carries
 * the "preload" tag. A player adopted by finish has had its tag cleared and survives.
 */
static void dispose(CinemaActivity a){if(pending.remove(a)!=null&&a.player!=null&&"preload".equals(a.player.getTag()))a.destroyPlayer();}
/**
 * Returns false when nothing is opening, so the caller can handle back normally.
 */
static boolean cancelBack(CinemaActivity a){if(!opening(a))return false;dispose(a);a.leave();return true;}
static void cancel(CinemaActivity a){cancelBack(a);}
/**
 * The stored epoch is the one play expected. If play ran at epoch 5 it stored "7", so epochs 6 and
 * 7 keep the entry and epoch 8 drops it and returns home.
 */
static void reset(CinemaActivity a){String[] p=pending.get(a);if(p==null||a.epoch>Integer.parseInt(p[2])){dispose(a);a.home();}}
/**
 * Only a host whose epoch matches the stored one exactly carries on. A series goes straight to the
 * Watch screen and its episode list. A movie first sends a "source" payload and waits for the
 * reply before finish; any other case drops the pending entry and shows the requested screen.
 */
static void joined(CinemaActivity a,String screen){String[] p=pending.get(a);if(p!=null&&p[2].equals(""+a.epoch)&&a.host){String t=p[0];if("s".equals(p[1])){pending.remove(a);a.roomScreen("Watch");a.episodes(id(t),name(t));}else{String src=CinemaActivity.BASE+"/title/"+id(t)+"?name="+Uri.encode(name(t));a.api(a.payload("source","src",src),r->finish(a,p,src));}}else{dispose(a);a.roomScreen(screen);}}
/**
 * The identity check makes a late reply a no-op after the entry was cancelled or replaced by a
 * newer play. Clearing the tag on the preloaded WebView stops clearPlayer and dispose from
 * treating it as disposable once it becomes the player.
 */
static void finish(CinemaActivity a,String[] p,String src){if(pending.get(a)!=p||!a.activeRoom)return;pending.remove(a);WebView w=a.base.findViewWithTag("preload");if(w!=null){w.setTag(null);a.player=w;}a.source=src;a.roomScreen("Watch");}
/**
 * A second play while one is opening is ignored. The awaited epoch is two past the current one.
 */
void play(String t,boolean series){if(opening(a))return;String[] p={t,series?"s":"m",""+(a.epoch+2)};pending.put(a,p);a.create(-2);openingView(p);}
/**
 * The shell height is the smaller of a 16:9 frame and the free height less 172dp, never below
 * 84dp. With 1080px width and 54px padding, 972*9/16=546px wins over a 2000px base (1484). For
 * movies, the player is warmed on the next frame only if the same entry is still pending and the
 * shell is still attached. It is inserted beneath the dimmed poster, which is hidden 480 ms later
 * together with the spinner.
 */
void openingView(String[] p){String t=p[0];a.tab="Opening";a.base.removeAllViews();a.base.setBackgroundColor(bg);LinearLayout top=row();top.setPadding(pad,0,pad,0);TextView b=control("‹",32,fg,0,()->cancelBack(a));b.setContentDescription("Back");top.addView(b,dp(46),dp(54));TextView h=text(name(t),19,fg,true);h.setSingleLine(true);h.setEllipsize(TextUtils.TruncateAt.END);top.addView(h,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));a.base.addView(top,ViewGroup.LayoutParams.MATCH_PARENT,dp(56));FrameLayout shell=new FrameLayout(a);shell.setBackgroundColor(Color.BLACK);shell.setBackground(shape(Color.BLACK,14));shell.setClipToOutline(true);int w=a.getResources().getDisplayMetrics().widthPixels-pad*2;int baseH=a.getResources().getDisplayMetrics().heightPixels-dp(48);int avail=Math.min(w*9/16,Math.max(dp(84),(a.base.getHeight()>0?a.base.getHeight():baseH)-dp(172)));LinearLayout.LayoutParams shellLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,avail);shellLp.setMargins(pad,dp(6),pad,0);a.base.addView(shell,shellLp);ImageView poster=new ImageView(a);image(poster,id(t));poster.setAlpha(.38f);shell.addView(poster,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);ProgressBar spin=new ProgressBar(a);spin.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(gold));shell.addView(spin,new FrameLayout.LayoutParams(dp(38),dp(38),Gravity.CENTER));if("m".equals(p[1]))shell.postOnAnimation(()->{if(pending.get(a)!=p||a.isDestroyed()||!shell.isAttachedToWindow())return;a.warm("/embed/movie/"+id(t));WebView web=a.player;web.setTag("preload");shell.addView(web,0,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));poster.postDelayed(()->{poster.setVisibility(View.GONE);spin.setVisibility(View.GONE);},480);});}

/**
 * Only the exact default paper colour is swapped for a darker background; any other theme uses its
 * paper as is. Padding is wider on television.
 */
Catalog(CinemaActivity a){this.a=a;bg=a.paper==0xff151519?0xff08080a:a.paper;fg=a.ink;gold=a.accent;pad=dp(a.isTelevision()?32:18);}
int dp(int v){return a.dp(v);}
TextView text(String s,int sp,int c,boolean b){TextView t=new TextView(a);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setTypeface(Typeface.create("sans-serif",b?Typeface.BOLD:Typeface.NORMAL));t.setIncludeFontPadding(false);return t;}
LinearLayout row(){LinearLayout l=new LinearLayout(a);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
LinearLayout col(){LinearLayout l=new LinearLayout(a);l.setOrientation(LinearLayout.VERTICAL);return l;}
GradientDrawable shape(int color,int radius){GradientDrawable d=new GradientDrawable();d.setCornerRadius(dp(radius));d.setColor(color);return d;}
/**
 * Makes the view focusable for D-pad use and shows a 3dp accent rim as a foreground while it has
 * focus, removing it when focus leaves.
 */
void action(View v,Runnable r){v.setFocusable(true);v.setOnClickListener(x->r.run());v.setOnFocusChangeListener((x,s)->{GradientDrawable rim=shape(Color.TRANSPARENT,8);rim.setStroke(dp(3),gold);x.setForeground(s?rim:null);});}
/**
 * A bgc of 0 gives a transparent base, so only the ripple shows on touch.
 */
TextView control(String s,int sp,int c,int bgc,Runnable r){TextView t=text(s,sp,c,true);t.setGravity(Gravity.CENTER);t.setPadding(dp(10),0,dp(10),0);t.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x55888888),shape(bgc,9),null));action(t,r);return t;}
/**
 * Reads the cache first and then the bundled asset. Ids starting with "bg" are decoded with
 * inSampleSize 2, which halves each dimension and quarters memory. If the asset is missing, the
 * bitmap stays null and the view is cleared.
 */
void image(ImageView v,String id){Bitmap b=images.get(id);if(b==null)try(InputStream in=a.getAssets().open("solo/"+id+".jpg")){BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=id.startsWith("bg")?2:1;b=BitmapFactory.decodeStream(in,null,o);if(b!=null)images.put(id,b);}catch(IOException ignored){}v.setImageBitmap(b);v.setScaleType(ImageView.ScaleType.CENTER_CROP);}
/**
 * Poster width is 108dp on TV, otherwise the smaller of 144dp and 30.2% of screen width: at 1080px
 * and density 3, min(432, 326)=326px, with height 489px (3:2). Outside a room a tap plays; inside
 * a locked room a guest is only alerted; otherwise series open episodes and movies are selected
 * directly.
 */
void rail(LinearLayout p,String title,String[] items,boolean show){TextView h=text(title,19,fg,true);h.setPadding(pad,dp(21),pad,dp(12));p.addView(h);HorizontalScrollView scroll=new HorizontalScrollView(a);scroll.setHorizontalScrollBarEnabled(false);scroll.setClipToPadding(false);scroll.setPadding(pad,0,0,0);LinearLayout r=row();scroll.addView(r);p.addView(scroll,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);int w=a.isTelevision()?dp(108):Math.min(dp(144),(int)(a.getResources().getDisplayMetrics().widthPixels*.302));for(String item:items){ImageView poster=new ImageView(a);poster.setContentDescription(name(item));poster.setBackground(shape(0xff303038,8));poster.setClipToOutline(true);image(poster,id(item));action(poster,()->{if(!a.activeRoom)play(item,show);else if(a.locked&&!a.host)a.alert("The host controls playback.");else if(show)a.episodes(id(item),name(item));else a.selectTitle(id(item),name(item),"");});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(w,w*3/2);lp.rightMargin=dp(10);r.addView(poster,lp);}}
/**
 * Downloads only when neither the cache nor the assets produced a drawable. The bitmap is cached
 * and set on the main thread through the activity's handler. Network or decode failures are
 * dropped silently, leaving the placeholder background.
 */
static void poster(Catalog catalog,ImageView view,String id){CinemaActivity a=catalog.a;catalog.image(view,id);if(view.getDrawable()!=null)return;posters.execute(()->{try{URLConnection c=new URL("https://images.metahub.space/poster/small/"+id+"/img").openConnection();c.setConnectTimeout(4000);c.setReadTimeout(5000);try(InputStream in=c.getInputStream()){Bitmap b=BitmapFactory.decodeStream(in);if(b!=null){images.put(id,b);a.handler.post(()->view.setImageBitmap(b));}}}catch(IOException ignored){}});}
/**
 * Ids that are not "tt" followed by 7 to 9 digits are skipped entirely. The row background is the
 * ink colour at alpha 0x10, a faint tint that follows the theme.
 */
static void result(CinemaActivity a,String id,String name,String kind){if(id==null||!id.matches("tt[0-9]{7,9}"))return;Catalog c=new Catalog(a);LinearLayout row=c.row();boolean tv="series".equals(kind);row.setPadding(c.dp(6),c.dp(7),c.dp(8),c.dp(7));ImageView poster=new ImageView(a);poster.setBackground(c.shape(0x33777777,6));poster.setClipToOutline(true);row.addView(poster,c.dp(58),c.dp(87));poster(c,poster,id);LinearLayout copy=c.col();copy.setPadding(c.dp(14),0,c.dp(6),0);copy.addView(c.text(name,17,a.ink,true));TextView k=c.text(tv?"Series":"Movie",13,a.accent,false);k.setPadding(0,c.dp(5),0,0);copy.addView(k);row.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.addView(c.text(tv?"›":"▶",19,a.ink,false));c.action(row,()->{if(tv)a.episodes(id,name);else a.selectTitle(id,name,"");});row.setBackground(c.shape(0x10000000|(a.ink&0xffffff),12));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.bottomMargin=c.dp(8);a.results.addView(row,lp);}
/**
 * Strokes are drawn on a 24-unit grid scaled up to 24dp. Index 0 fills a closed path, while the
 * others draw directly, so the path stays empty and drawPath adds nothing. An index outside 0 to 3
 * gives a blank bitmap.
 */
Drawable icon(int index,int ink){int size=dp(24);Bitmap bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(bitmap);canvas.scale(size/24f,size/24f);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);paint.setColor(ink);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.9f);paint.setStrokeJoin(Paint.Join.ROUND);paint.setStrokeCap(Paint.Cap.ROUND);Path p=new Path();if(index==0){p.moveTo(3,10);p.lineTo(12,3);p.lineTo(21,10);p.lineTo(21,21);p.lineTo(15,21);p.lineTo(15,14);p.lineTo(9,14);p.lineTo(9,21);p.lineTo(3,21);p.close();paint.setStyle(Paint.Style.FILL);}if(index==1){canvas.drawCircle(10,10,7,paint);canvas.drawLine(15,15,21,21,paint);}if(index==2){canvas.drawCircle(9,8,3.8f,paint);canvas.drawArc(2,14,16,25,180,180,false,paint);canvas.drawArc(12,4,20,12,-70,140,false,paint);canvas.drawArc(11,14,22,25,-75,75,false,paint);}if(index==3){canvas.drawRoundRect(3,4,8,21,1,1,paint);canvas.drawLine(12,4,12,21,paint);canvas.drawLine(16,5,21,20,paint);}canvas.drawPath(p,paint);return new BitmapDrawable(a.getResources(),bitmap);}
/**
 * Choice 0 creates a two-person room, choice 1 a 50-person one, and choice 2 asks for an invite.
 */
void party(){new AlertDialog.Builder(a).setTitle("Watch together").setItems(new String[]{"Start a room for two","Start a group · up to 50","Join with invite"},(d,which)->{if(which==2)a.joinPrompt();else a.create(which==0?2:50);}).show();}
/**
 * A fresh instance always renders Home with filter and feature index at 0.
 */
static void home(CinemaActivity a){new Catalog(a).render();}

/**
 * Matches the whole "digits name" string, so only entries taken from series count as shows.
 */
boolean show(String t){return Arrays.asList(series).contains(t);}
boolean saved(String t){return a.prefs.getBoolean("list:"+id(t),false);}
/**
 * Toggles the saved flag stored under "list:" plus the id.
 */
void save(String t){a.prefs.edit().putBoolean("list:"+id(t),!saved(t)).apply();}
/**
 * On the Library's My list filter, the screen is re-rendered so the grid gains or drops the title;
 * elsewhere a toast reports the new state.
 */
void details(String t){new AlertDialog.Builder(a).setTitle(name(t)).setItems(new String[]{show(t)?"Choose an episode":"Play movie",saved(t)?"Remove from My list":"Add to My list"},(d,w)->{if(w==0)play(t,show(t));else{save(t);if(section==3&&filter==1)render();else Toast.makeText(a,saved(t)?"Added to My list":"Removed from My list",Toast.LENGTH_SHORT).show();}}).show();}
/**
 * Changing section or filter always restarts the feature card at its first item.
 */
void switchTo(int s,int f){section=s;filter=f;index=0;render();}
/**
 * The selected chip inverts colours. After layout, it scrolls so the selected chip's right edge
 * sits one pad inside the view: a chip ending at 900px in a 700px view with 54px pad scrolls to
 * 254. max(0, …) keeps early chips unscrolled.
 */
void filters(LinearLayout p,String[] labels){HorizontalScrollView s=new HorizontalScrollView(a);s.setHorizontalScrollBarEnabled(false);LinearLayout r=row();r.setPadding(pad,dp(3),pad,dp(9));s.addView(r);for(int i=0;i<labels.length;i++){boolean on=filter==i;int at=i;TextView t=control(labels[i],13,on?bg:fg,on?fg:0x20000000|(fg&0xffffff),()->switchTo(section,at));t.setPadding(dp(14),0,dp(14),0);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(36));lp.rightMargin=dp(7);r.addView(t,lp);}p.addView(s,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);s.post(()->s.scrollTo(Math.max(0,r.getChildAt(filter).getRight()-s.getWidth()+pad),0));}
void heading(LinearLayout p,String s){TextView t=text(s,19,fg,true);t.setPadding(pad,dp(18),pad,dp(12));t.setLetterSpacing(-.025f);p.addView(t);}
/**
 * Card height is max(354dp, min((width-2·pad)*1.47, height-266dp)) and width is min(width-2·pad,
 * height*0.82). At 1080x2400 and density 3 that gives min(1428, 1602)=1428 high by min(972,
 * 1171)=972 wide. The blurred backdrop is the poster shrunk to 9x12 and stretched behind the page,
 * under a fade to the background colour. Because the later setOnClickListener replaces the
 * listener set by control, the "+" button toggles My list. Adding pool.length before the modulo
 * keeps going back from 0 at the last item. A horizontal drag over 38dp pages (leftward goes
 * forward), and anything shorter counts as a tap that plays.
 */
void feature(LinearLayout p,FrameLayout page){final String[] pool=filter==1?films:filter==2?series:filter==3?korea:picks;int screenW=a.getResources().getDisplayMetrics().widthPixels,screenH=a.getResources().getDisplayMetrics().heightPixels;int h=Math.max(dp(354),Math.min((int)((screenW-pad*2)*1.47f),screenH-dp(266)));FrameLayout card=new FrameLayout(a);card.setBackground(shape(0xff17171a,19));card.setClipToOutline(true);int cardW=Math.min(screenW-pad*2,(int)(h*.82f));LinearLayout.LayoutParams cl=new LinearLayout.LayoutParams(cardW,h);cl.gravity=Gravity.CENTER;cl.topMargin=dp(9);p.addView(card,cl);ImageView art=new ImageView(a);card.addView(art,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);ImageView blur=new ImageView(a);blur.setScaleType(ImageView.ScaleType.CENTER_CROP);blur.setAlpha(.38f);page.addView(blur,0,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));View wash=new View(a);wash.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x00000000,bg}));page.addView(wash,1,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));View shadow=new View(a);shadow.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0,0,0,0,0x4d000000,0xf807070a}));card.addView(shadow,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);LinearLayout details=col();details.setGravity(Gravity.CENTER);details.setPadding(dp(10),0,dp(10),dp(14));card.addView(details,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));TextView title=text("",23,0xffffffff,true);title.setLetterSpacing(-.035f);title.setGravity(Gravity.CENTER);details.addView(title);TextView meta=text("",12,0xffdedde0,false);meta.setPadding(0,dp(5),0,dp(12));details.addView(meta);LinearLayout actions=row();actions.setGravity(Gravity.CENTER);details.addView(actions);TextView play=control("▶   Play",14,0xff101014,0xffffffff,()->play(pool[index],show(pool[index])));TextView add=control("+",23,0xffffffff,0x503b3c40,()->{});add.setContentDescription("My list");TextView pager=text("",12,fg,true);pager.setGravity(Gravity.CENTER);pager.setLetterSpacing(.21f);Runnable update=()->{String t=pool[index];image(art,id(t));Bitmap b=images.get(id(t));if(b!=null)blur.setImageBitmap(Bitmap.createScaledBitmap(b,9,12,true));title.setText(name(t));add.setText(saved(t)?"✓":"+");play.setText(show(t)?"Episodes":"▶   Play");int curated=Arrays.asList(films).indexOf(t);meta.setText(curated>=0&&curated<4?Catalog.meta[curated]:show(t)?"Series   •   Choose an episode":"Movie");StringBuilder d=new StringBuilder();for(int i=0;i<pool.length;i++)d.append(i==index?"●":"·");pager.setText(d.toString());};add.setOnClickListener(x->{save(pool[index]);update.run();});TextView prev=control("‹",24,0xffffffff,0,()->{index=(index+pool.length-1)%pool.length;update.run();});TextView next=control("›",24,0xffffffff,0,()->{index=(index+1)%pool.length;update.run();});prev.setContentDescription("Previous feature");next.setContentDescription("Next feature");actions.addView(prev,dp(41),dp(44));actions.addView(play,dp(105),dp(44));actions.addView(new Space(a),dp(8),1);actions.addView(add,dp(44),dp(44));actions.addView(next,dp(41),dp(44));update.run();p.addView(pager,ViewGroup.LayoutParams.MATCH_PARENT,dp(30));art.setOnTouchListener(new View.OnTouchListener(){float x;public boolean onTouch(View v,MotionEvent e){if(e.getAction()==MotionEvent.ACTION_DOWN)x=e.getX();if(e.getAction()==MotionEvent.ACTION_UP){float dx=e.getX()-x;if(Math.abs(dx)>dp(38)){index=(index+(dx<0?1:pool.length-1))%pool.length;update.run();}else play(pool[index],show(pool[index]));}return true;}});}
/**
 * Columns share the width left after padding and 10dp gaps: 1080px, 54px pad and 3 columns give
 * (1080-108-60)/3=304px per poster, with posters 1.47 times as tall.
 */
void grid(LinearLayout p,String[] items,int columns){int posterW=(a.getResources().getDisplayMetrics().widthPixels-pad*2-dp(10)*(columns-1))/columns;LinearLayout r=null;
 // A new row starts every columns items, so the last row may be short. A tap plays and a long
 // press opens the details dialog.
 for(int i=0;i<items.length;i++){String s=items[i];if(i%columns==0){r=row();r.setGravity(Gravity.TOP);r.setPadding(pad,dp(7),0,dp(9));p.addView(r,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);}LinearLayout c=col();ImageView poster=new ImageView(a);poster.setBackground(shape(0xff202026,9));poster.setClipToOutline(true);image(poster,id(s));c.addView(poster,ViewGroup.LayoutParams.MATCH_PARENT,(int)(posterW*1.47f));TextView t=text(name(s),13,fg,true);t.setPadding(0,dp(7),0,0);t.setMaxLines(1);t.setEllipsize(TextUtils.TruncateAt.END);c.addView(t);TextView k=text(show(s)?"Series":"Movie",11,fg,false);k.setAlpha(.6f);c.addView(k);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(posterW,ViewGroup.LayoutParams.WRAP_CONTENT);lp.rightMargin=dp(10);r.addView(c,lp);action(c,()->play(s,show(s)));c.setOnLongClickListener(v->{details(s);return true;});}}
/**
 * Uses the "bg" art key for the first four films in a fixed order, so these tiles load
 * half-resolution assets cached apart from the posters.
 */
void wide(LinearLayout p){HorizontalScrollView scroll=new HorizontalScrollView(a);scroll.setHorizontalScrollBarEnabled(false);LinearLayout r=row();r.setPadding(pad,0,0,0);scroll.addView(r);p.addView(scroll,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);int[] order={0,2,3,1};for(int j=0;j<order.length;j++){int pick=order[j];String item=films[pick];FrameLayout f=new FrameLayout(a);f.setBackground(shape(0xff151519,12));f.setClipToOutline(true);ImageView art=new ImageView(a);image(art,"bg"+id(item));f.addView(art,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);TextView t=text("▶   "+name(item),16,0xffffffff,true);t.setGravity(Gravity.BOTTOM);t.setPadding(dp(14),0,0,dp(12));t.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x00000000,0x00000000,0xea000000}));f.addView(t,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(258),dp(145));lp.rightMargin=dp(11);r.addView(f,lp);action(f,()->play(item,show(item)));f.setOnLongClickListener(v->{details(item);return true;});}}

/**
 * Everything is rebuilt from scratch and content is re-pointed at the new column. TV or landscape
 * swaps the filter chips and feature card for a wide strip, so filter stays 0 and every rail
 * shows. The Library list interleaves films and series by position: "Movies" drops series,
 * "Series" drops films and "My list" keeps saved titles only. The Party tab opens a dialog instead
 * of changing section, and inactive tabs use the ink colour at alpha 0x99.
 */
void render(){a.base.removeAllViews();a.base.setBackgroundColor(bg);FrameLayout canvas=new FrameLayout(a);a.base.addView(canvas,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));ScrollView scroll=new ScrollView(a);scroll.setVerticalScrollBarEnabled(false);LinearLayout p=col();scroll.addView(p);canvas.addView(scroll,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);a.content=p;LinearLayout top=row();top.setPadding(pad,0,dp(7),0);TextView title=text(section==0?"Double Feature":section==1?"Browse":"Library",section==0?22:26,fg,true);title.setLetterSpacing(-.04f);if(section==0){ImageView icon=new ImageView(a);icon.setImageDrawable(a.getApplicationInfo().loadIcon(a.getPackageManager()));icon.setBackground(shape(bg,8));icon.setClipToOutline(true);top.addView(icon,dp(34),dp(34));title.setPadding(dp(9),0,0,0);}top.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView more=control("•••",16,fg,0,()->new AlertDialog.Builder(a).setItems(new String[]{"Themes","Update app","Downloads","Join with invite"},(d,w)->{if(w==0)a.themes();else if(w==1)a.startActivity(new Intent(a,Updates.class));else if(w==2)a.downloads();else a.joinPrompt();}).show());more.setContentDescription("Menu");top.addView(more,dp(52),dp(46));p.addView(top,ViewGroup.LayoutParams.MATCH_PARENT,dp(62));boolean wide=a.isTelevision()||a.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;if(section==0){if(!wide){filters(p,new String[]{"For you","Movies","Series","K-drama"});feature(p,canvas);}else{heading(p,"Featured");wide(p);}if(filter==0||filter==1)rail(p,"Movies for tonight",new String[]{films[4],films[6],films[5],films[2],films[0],films[9],films[3],films[8],films[1],films[7]},false);if(filter==0||filter==2)rail(p,"Series",series,true);if(filter==0||filter==3)rail(p,"K-dramas",new String[]{series[4],series[0],series[9],series[2]},true);}else if(section==1){TextView search=control("Search movies, series and K-dramas",14,fg,fg&0xffffff|0x19000000,()->a.create(-2));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48));sp.setMargins(pad,0,pad,0);p.addView(search,sp);heading(p,"Top picks");grid(p,new String[]{films[7],series[1]},wide?5:2);heading(p,"Big screen favourites");wide(p);rail(p,"Series to start",series,true);rail(p,"Award winners",new String[]{films[4],films[8],films[3],films[7],films[5],films[9]},false);}else{filters(p,new String[]{"All","My list","Movies","Series"});TextView downloads=control("↓    Downloads",14,fg,fg&0xffffff|0x17000000,a::downloads);LinearLayout.LayoutParams download=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44));download.setMargins(pad,dp(4),pad,dp(10));p.addView(downloads,download);java.util.List<String> titles=new java.util.ArrayList<>();for(int i=0;i<Math.max(films.length,series.length);i++){if(i<films.length&&filter!=3&&(filter!=1||saved(films[i])))titles.add(films[i]);if(i<series.length&&filter!=2&&(filter!=1||saved(series[i])))titles.add(series[i]);}if(titles.isEmpty())heading(p,"Tap + on a featured title to save it here.");grid(p,titles.toArray(new String[0]),wide?6:3);}p.setPadding(0,0,0,dp(20));LinearLayout nav=row();nav.setBackgroundColor(bg);String[] labels={"Home","Browse","Party","Library"};Runnable[] actions={()->switchTo(0,0),()->switchTo(1,0),()->party(),()->switchTo(3,0)};for(int i=0;i<4;i++){int active=i==section?fg:fg&0xffffff|0x99000000;TextView tab=control(labels[i],11,active,0,actions[i]);tab.setPadding(0,0,0,0);Drawable glyph=icon(i,active);glyph.setBounds(0,0,dp(23),dp(23));tab.setCompoundDrawables(null,glyph,null,null);tab.setCompoundDrawablePadding(dp(4));nav.addView(tab,new LinearLayout.LayoutParams(0,dp(51),1));}a.base.addView(nav,ViewGroup.LayoutParams.MATCH_PARENT,dp(64));}}
