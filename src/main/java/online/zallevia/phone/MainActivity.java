/*
 * A single-screen softphone front end that signs an extension in over a JSON web API, stores the
 * session in the "hpbx" preferences and hands all call work to HpbxSipService through
 * foreground-service intents. The service reports back through ACTION_STATE broadcasts, which
 * update the flags, the incoming and in-call cards and the status chip. Views are built in code,
 * once, under one root, and login, dialpad and history pages are switched only by visibility.
 * Network calls run on plain threads through http() and post their results with runOnUiThread. FCM
 * tokens are fetched and sent to the device-register endpoint whenever a session token exists.
 */
package online.zallevia.phone;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Holds the UI, the session fields and the state receiver, so buildUi() must run before any
 * broadcast, login or history fetch touches the views.
 */
public class MainActivity extends Activity {
    /**
     * Base URL for every http() call, read from the "hpbx.api" system property with a fixed
     * default; each path such as "/api/webphone/login" is appended to it as is.
     */
    private static final String API = System.getProperty("hpbx.api", "https://voice-api.example");
    /**
     * Fixed palette; cyan and purple always pair as the left-to-right gradient, and green and red
     * mark the registered and unregistered chip.
     */
    private final int cyan = Color.rgb(8,194,255), purple = Color.rgb(139,92,246), dark = Color.rgb(2,6,23), panel = Color.rgb(11,18,32), panel2 = Color.rgb(15,23,42), border = Color.rgb(51,65,85), white = Color.rgb(248,250,252), soft = Color.rgb(148,163,184), green = Color.rgb(34,197,94), red = Color.rgb(239,68,68);

    private LinearLayout root, loginPage, phonePage, incomingBox, inCallBox, recentsList;
    private EditText loginExt, loginPass;
    private TextView display, statusText, subStatus, timerText, incomingText, accountChip;
    private Button answerButton, muteButton, speakerButton, logoutIcon;
    /**
     * Session values, where an empty string means absent; onCreate treats a non-empty token and
     * extension as a saved login, and dial holds the digits typed on the keypad.
     */
    private String token="", extension="", displayName="", dial="";
    /**
     * These flags mirror the last state broadcast and decide which cards and labels are shown.
     */
    private boolean registered=false, hasCall=false, muted=false, speaker=false;
    private LinearLayout historyPage;

    /**
     * Runs only between onResume and onPause, and copies every extra into the fields; an extra
     * that is missing reads as false, so one partial broadcast clears the other flags.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
        // Taken before the overwrite, so the end of a call (true to false) can be detected further
        // down.
        boolean wasCall = hasCall;
        registered=i.getBooleanExtra("registered",false); hasCall=i.getBooleanExtra("hasCall",false); muted=i.getBooleanExtra("muted",false); speaker=i.getBooleanExtra("speaker",false);
        // A blank extension extra keeps the current value, which stops the chip flipping to
        // Offline; with no status extra, friendlyStatus() is built from the new flags.
        String st=i.getStringExtra("status"); String ext=i.getStringExtra("extension"); if(ext!=null&&!ext.isEmpty())extension=ext; updateStatus(st==null?friendlyStatus():st);
        boolean incoming=i.getBooleanExtra("incoming",false);
        // Incoming wins over an active call, and the Accept button is reset here because its own
        // click handler left it disabled as "Connecting…"; the timer shows minutes:seconds, so 125
        // seconds gives "02:05" and 6000 gives "100:00".
        if(incoming){ incomingBox.setVisibility(View.VISIBLE); if(answerButton!=null){answerButton.setEnabled(true);answerButton.setText("Accept");} incomingText.setText("Incoming call from "+i.getStringExtra("remote")); inCallBox.setVisibility(View.GONE); }
        else if(hasCall){ incomingBox.setVisibility(View.GONE); inCallBox.setVisibility(View.VISIBLE); long sec=i.getLongExtra("seconds",0); timerText.setText(String.format("%02d:%02d", sec/60, sec%60)); } else { incomingBox.setVisibility(View.GONE); inCallBox.setVisibility(View.GONE); }
        // Mute and speaker labels follow the muted and speaker flags just received.
        styleToggleButtons();
        // refresh recents when a call ends
        if (wasCall && !hasCall && !incoming && recentsList!=null) recentsList.postDelayed(()->fetchRecents(), 1200);
        // Redraws the display and sub-status only while the dialpad page is the one showing.
        if(phonePage.getVisibility()==View.VISIBLE) renderDial();
    }};

    /**
     * buildUi must come before the saved-session branch because fetchRecents and showPhone use its
     * views; loadSaved comes before refreshFcmToken so the token callback can see whether a
     * session exists.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); requestPerms(); loadSaved(); buildUi(); refreshFcmToken(); if(!token.isEmpty()&&!extension.isEmpty()){ showPhone(); startPhoneService(); registerPhone(); fetchRecents(); } else showLogin(); }
    /**
     * Request code 44 is only a tag; POST_NOTIFICATIONS exists only from API 33, so older devices
     * get the two-item list.
     */
    private void requestPerms(){ if(Build.VERSION.SDK_INT>=33) requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS},44); else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE},44); requestBatteryOptimizationBypass(); }
    /**
     * Opens the system prompt only while the app is not yet exempt; any failure, such as no
     * activity for that intent, is swallowed so startup goes on.
     */
    private void requestBatteryOptimizationBypass(){ try{ PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE); if(pm!=null&&!pm.isIgnoringBatteryOptimizations(getPackageName())){ Intent i=new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS); i.setData(Uri.parse("package:"+getPackageName())); startActivity(i); } }catch(Throwable ignored){} }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(18) is 18*2.75+0.5 = 50.0, so 50.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+.5f); }
    private LinearLayout.LayoutParams lp(int w,int h){ return new LinearLayout.LayoutParams(w,h); }
    private GradientDrawable bg(int color,int radius){ GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g; }
    /**
     * Same as softStroke but the outline is always the shared border colour.
     */
    private GradientDrawable stroke(int color,int radius){ GradientDrawable g=bg(color,radius); g.setStroke(dp(1),border); return g; }
    private GradientDrawable grad(){ GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{cyan,purple}); g.setCornerRadius(dp(24)); return g; }
    private TextView tv(String s,int sp,int c,int style){ TextView v=new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(c); v.setTypeface(Typeface.DEFAULT,style); return v; }
    private Button btn(String s,int c){ Button b=new Button(this); b.setText(s); b.setTextColor(Color.WHITE); b.setTextSize(15); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setAllCaps(false); b.setBackground(bg(c,28)); return b; }
    private Button gradBtn(String s){ Button b=btn(s,cyan); b.setBackground(grad()); return b; }
    private GradientDrawable softStroke(int fill,int stroke,int r){ GradientDrawable g=bg(fill,r); g.setStroke(dp(1),stroke); return g; }
    private GradientDrawable glassBg(int r){ return softStroke(Color.rgb(18,24,48),Color.rgb(70,86,130),r); }
    /**
     * Identical in shape to grad(); it is used for the speaker button when on.
     */
    private GradientDrawable activeBg(){ GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{cyan,purple}); g.setCornerRadius(dp(24)); return g; }
    private Button pillBtn(String s,int c){ Button b=btn(s,c); b.setTextSize(14); b.setMinHeight(0); b.setPadding(dp(10),0,dp(10),0); return b; }
    private TextView keyBtn(String s){ TextView k=tv(s,30,white,Typeface.BOLD); k.setGravity(Gravity.CENTER); k.setBackground(glassBg(26)); k.setElevation(dp(2)); return k; }
    /**
     * Called after every state change, so the toggle look always matches the flags: amber fill
     * while muted, gradient while the speaker is on, glass otherwise.
     */
    private void styleToggleButtons(){ if(muteButton!=null){ muteButton.setText(muted?"Muted":"Mute"); muteButton.setTextColor(Color.WHITE); muteButton.setBackground(muted?bg(Color.rgb(245,158,11),24):glassBg(24)); } if(speakerButton!=null){ speakerButton.setText(speaker?"Speaker On":"Speaker"); speakerButton.setTextColor(Color.WHITE); speakerButton.setBackground(speaker?activeBg():glassBg(24)); } }
    private EditText input(String hint,boolean pass){ EditText e=new EditText(this); e.setHint(hint); e.setHintTextColor(Color.rgb(100,116,139)); e.setTextColor(white); e.setTextSize(17); e.setSingleLine(true); e.setPadding(dp(16),0,dp(16),0); e.setBackground(stroke(Color.rgb(10,15,34),16)); e.setInputType(pass?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT); return e; }
    private LinearLayout col(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER); return l; }
    private LinearLayout card(){ LinearLayout l=col(); l.setPadding(dp(18),dp(18),dp(18),dp(18)); l.setBackground(stroke(panel,26)); l.setElevation(dp(3)); return l; }

    /**
     * The ScrollView fills the screen even when short; the header and the three pages are added to
     * root in this order and never rebuilt.
     */
    private void buildUi(){ ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(dark); root=col(); root.setPadding(dp(18),dp(22),dp(18),dp(20)); scroll.addView(root,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); setContentView(scroll); buildHeader(); buildLogin(); buildPhone(); buildHistoryPage(); }
    private void buildHeader(){
        LinearLayout top=row(); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo=tv("HP",18,Color.WHITE,Typeface.BOLD); logo.setGravity(Gravity.CENTER); logo.setLetterSpacing(.08f); logo.setBackground(grad()); logo.setElevation(dp(4)); top.addView(logo,lp(dp(54),dp(54)));
        LinearLayout title=col(); title.setPadding(dp(12),0,0,0); title.addView(tv("HPBX Phone",25,white,Typeface.BOLD)); title.addView(tv("Inbound business calls • v4.1.7",13,soft,Typeface.BOLD)); top.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        accountChip=tv("Offline",12,soft,Typeface.BOLD); accountChip.setGravity(Gravity.CENTER); accountChip.setPadding(dp(12),dp(7),dp(12),dp(7)); accountChip.setBackground(stroke(panel2,20)); top.addView(accountChip);
        // Hidden until updateStatus finds a non-empty extension.
        logoutIcon=btn("⏻",panel2); logoutIcon.setTextSize(16); logoutIcon.setPadding(0,0,0,0); logoutIcon.setVisibility(View.GONE); logoutIcon.setOnClickListener(v->logout()); LinearLayout.LayoutParams lip=lp(dp(40),dp(40)); lip.setMargins(dp(8),0,0,0); top.addView(logoutIcon,lip); root.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // A 1x1 hidden view kept so updateStatus has a target to clear; it never shows text.
        statusText=tv("",1,soft,Typeface.BOLD); statusText.setVisibility(View.GONE); root.addView(statusText,new LinearLayout.LayoutParams(1,1));
        TextView trust=tv("Inbound only  •  TCP preferred  •  Secure account",12,Color.rgb(203,213,225),Typeface.BOLD); trust.setGravity(Gravity.CENTER); trust.setPadding(dp(12),dp(9),dp(12),dp(9)); trust.setBackground(softStroke(Color.rgb(8,13,28),Color.rgb(40,56,92),22)); LinearLayout.LayoutParams trp=lp(MATCH_PARENT,WRAP_CONTENT); trp.setMargins(0,dp(14),0,0); root.addView(trust,trp);
    }
    private void buildLogin(){ loginPage=card(); LinearLayout.LayoutParams cp=lp(MATCH_PARENT,WRAP_CONTENT); cp.setMargins(0,dp(18),0,0); root.addView(loginPage,cp); TextView h=tv("Sign in to HPBX",25,white,Typeface.BOLD); h.setGravity(Gravity.CENTER); loginPage.addView(h,lp(MATCH_PARENT,WRAP_CONTENT)); TextView sub=tv("Receive customer calls securely on this device.",14,soft,Typeface.BOLD); sub.setGravity(Gravity.CENTER); LinearLayout.LayoutParams p=lp(MATCH_PARENT,WRAP_CONTENT); p.setMargins(0,dp(8),0,dp(8)); loginPage.addView(sub,p); loginExt=input("Extension number",false); loginPass=input("Extension password",true); LinearLayout.LayoutParams ip=lp(MATCH_PARENT,dp(56)); ip.setMargins(0,dp(12),0,0); loginPage.addView(loginExt,ip); LinearLayout.LayoutParams ip2=lp(MATCH_PARENT,dp(56)); ip2.setMargins(0,dp(12),0,0); loginPage.addView(loginPass,ip2); Button login=gradBtn("Connect phone"); LinearLayout.LayoutParams bp=lp(MATCH_PARENT,dp(56)); bp.setMargins(0,dp(14),0,0); loginPage.addView(login,bp); login.setOnClickListener(v->login()); }
    private void buildPhone(){ phonePage=col(); LinearLayout.LayoutParams pp=lp(MATCH_PARENT,WRAP_CONTENT); pp.setMargins(0,dp(18),0,0); root.addView(phonePage,pp);
        // Accept hides the incoming card and shows the in-call card before the service confirms,
        // so the user sees feedback at once; Decline sends the same hangup action as End call.
        incomingBox=card(); incomingBox.setVisibility(View.GONE); incomingBox.setBackground(softStroke(Color.rgb(20,24,48),Color.rgb(86,104,180),28)); incomingText=tv("Incoming business call",23,white,Typeface.BOLD); incomingText.setGravity(Gravity.CENTER); incomingBox.addView(incomingText,lp(MATCH_PARENT,WRAP_CONTENT)); TextView incomingSub=tv("Answer from your assigned extension",13,soft,Typeface.BOLD); incomingSub.setGravity(Gravity.CENTER); LinearLayout.LayoutParams isp=lp(MATCH_PARENT,WRAP_CONTENT); isp.setMargins(0,dp(6),0,0); incomingBox.addView(incomingSub,isp); LinearLayout ar=row(); Button ans=gradBtn("Accept"); Button dec=pillBtn("Decline",red); answerButton=ans; LinearLayout.LayoutParams ap=lp(0,dp(58)); ap.weight=1; ar.addView(ans,ap); TextView gap=new TextView(this); ar.addView(gap,lp(dp(12),1)); LinearLayout.LayoutParams dp2=lp(0,dp(58)); dp2.weight=1; ar.addView(dec,dp2); LinearLayout.LayoutParams arp=lp(MATCH_PARENT,WRAP_CONTENT); arp.setMargins(0,dp(14),0,0); incomingBox.addView(ar,arp); phonePage.addView(incomingBox,lp(MATCH_PARENT,WRAP_CONTENT)); ans.setOnClickListener(v->{ ans.setEnabled(false); ans.setText("Connecting…"); incomingBox.setVisibility(View.GONE); inCallBox.setVisibility(View.VISIBLE); subStatus.setText("Connecting audio…"); subStatus.setTextColor(cyan); svc(HpbxSipService.ACTION_ANSWER); }); dec.setOnClickListener(v->{incomingBox.setVisibility(View.GONE); svc(HpbxSipService.ACTION_HANGUP);});
        LinearLayout displayCard=card(); displayCard.setGravity(Gravity.CENTER); displayCard.setBackground(softStroke(Color.rgb(10,16,34),Color.rgb(58,77,130),30)); LinearLayout.LayoutParams dcp=lp(MATCH_PARENT,WRAP_CONTENT); dcp.setMargins(0,dp(12),0,0); phonePage.addView(displayCard,dcp); display=tv("Ready for calls",34,soft,Typeface.BOLD); display.setGravity(Gravity.CENTER); displayCard.addView(display,lp(MATCH_PARENT,WRAP_CONTENT)); subStatus=tv("Inbound-only extension",13,soft,Typeface.BOLD); subStatus.setGravity(Gravity.CENTER); LinearLayout.LayoutParams ssp=lp(MATCH_PARENT,WRAP_CONTENT); ssp.setMargins(0,dp(8),0,0); displayCard.addView(subStatus,ssp);
        // The 12 labels fill a 4x3 grid by index r*3+c, so r=3,c=0 gives "*"; a tap appends and
        // briefly scales the key to 0.94, and a long press adds "+" only on "0".
        String[] keys={"1","2","3","4","5","6","7","8","9","*","0","#"}; for(int r=0;r<4;r++){ LinearLayout kr=row(); LinearLayout.LayoutParams krp=lp(MATCH_PARENT,WRAP_CONTENT); krp.setMargins(0,dp(10),0,0); phonePage.addView(kr,krp); for(int c=0;c<3;c++){ String label=keys[r*3+c]; TextView k=keyBtn(label); String d=label.substring(0,1); k.setOnClickListener(v->{append(d); v.animate().scaleX(.94f).scaleY(.94f).setDuration(45).withEndAction(()->v.animate().scaleX(1f).scaleY(1f).setDuration(70).start()).start();}); k.setOnLongClickListener(v->{ if(d.equals("0")) append("+"); return true;}); LinearLayout.LayoutParams kp=lp(0,dp(72)); kp.weight=1; kp.setMargins(dp(5),0,dp(5),0); kr.addView(k,kp);} }
        // Back drops the last character, Clear empties dial, and the middle button goes through
        // makeCall's extension check.
        LinearLayout actions=row(); LinearLayout.LayoutParams acp=lp(MATCH_PARENT,WRAP_CONTENT); acp.setMargins(0,dp(14),0,0); phonePage.addView(actions,acp); Button clear=pillBtn("Clear",panel2); Button call=gradBtn("Internal"); Button back=pillBtn("Back",panel2); addAction(actions,clear); addSpace(actions); addAction(actions,call); addSpace(actions); addAction(actions,back); clear.setOnClickListener(v->{dial=""; renderDial();}); back.setOnClickListener(v->{ if(dial.length()>0) dial=dial.substring(0,dial.length()-1); renderDial();}); call.setOnClickListener(v->makeCall());
        // Mute, speaker and hangup only send actions; their look changes when the service's next
        // broadcast updates the flags.
        inCallBox=card(); inCallBox.setVisibility(View.GONE); inCallBox.setBackground(softStroke(Color.rgb(12,20,42),Color.rgb(70,86,130),28)); LinearLayout.LayoutParams icp=lp(MATCH_PARENT,WRAP_CONTENT); icp.setMargins(0,dp(14),0,0); phonePage.addView(inCallBox,icp); TextView callLabel=tv("Connected call",13,soft,Typeface.BOLD); callLabel.setGravity(Gravity.CENTER); inCallBox.addView(callLabel,lp(MATCH_PARENT,WRAP_CONTENT)); timerText=tv("00:00",34,cyan,Typeface.BOLD); timerText.setGravity(Gravity.CENTER); LinearLayout.LayoutParams tp=lp(MATCH_PARENT,WRAP_CONTENT); tp.setMargins(0,dp(4),0,0); inCallBox.addView(timerText,tp); LinearLayout cc=row(); LinearLayout.LayoutParams ccp=lp(MATCH_PARENT,WRAP_CONTENT); ccp.setMargins(0,dp(14),0,0); inCallBox.addView(cc,ccp); muteButton=pillBtn("Mute",panel2); speakerButton=pillBtn("Speaker",panel2); Button hang=pillBtn("End call",red); addAction(cc,muteButton); addSpace(cc); addAction(cc,speakerButton); addSpace(cc); addAction(cc,hang); muteButton.setOnClickListener(v->svc(HpbxSipService.ACTION_MUTE)); speakerButton.setOnClickListener(v->svc(HpbxSipService.ACTION_SPEAKER)); hang.setOnClickListener(v->svc(HpbxSipService.ACTION_HANGUP)); styleToggleButtons();
        Button history=pillBtn("Call history",panel2); LinearLayout.LayoutParams hp=lp(MATCH_PARENT,dp(52)); hp.setMargins(0,dp(16),0,0); phonePage.addView(history,hp); history.setOnClickListener(v->showHistory());
    }
    /**
     * The history page shares recentsList with fetchRecents, which fills it; both back buttons
     * return to the dialpad.
     */
    private void buildHistoryPage(){ historyPage=col(); historyPage.setVisibility(View.GONE); LinearLayout.LayoutParams hp=lp(MATCH_PARENT,WRAP_CONTENT); hp.setMargins(0,dp(18),0,0); root.addView(historyPage,hp); LinearLayout card=card(); card.setBackground(softStroke(Color.rgb(12,17,34),Color.rgb(45,55,85),28)); historyPage.addView(card,lp(MATCH_PARENT,WRAP_CONTENT)); LinearLayout rh=row(); rh.setGravity(Gravity.CENTER_VERTICAL); Button topBack=pillBtn("←",panel2); rh.addView(topBack,lp(dp(48),dp(44))); TextView hgap=new TextView(this); rh.addView(hgap,lp(dp(10),1)); TextView rt=tv("Call History",24,white,Typeface.BOLD); rh.addView(rt,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); Button refresh=pillBtn("Refresh",panel2); rh.addView(refresh,lp(dp(112),dp(44))); card.addView(rh,lp(MATCH_PARENT,WRAP_CONTENT));
        topBack.setOnClickListener(v->showPhone());
        TextView sub=tv("Recent inbound activity for this extension",13,soft,Typeface.NORMAL); LinearLayout.LayoutParams sp=lp(MATCH_PARENT,WRAP_CONTENT); sp.setMargins(0,dp(6),0,dp(8)); card.addView(sub,sp); recentsList=col(); LinearLayout.LayoutParams rlp=lp(MATCH_PARENT,WRAP_CONTENT); rlp.setMargins(0,dp(8),0,0); card.addView(recentsList,rlp); refresh.setOnClickListener(v->fetchRecents()); Button back=pillBtn("Back to Dialpad",panel2); LinearLayout.LayoutParams bp=lp(MATCH_PARENT,dp(52)); bp.setMargins(0,dp(14),0,0); historyPage.addView(back,bp); back.setOnClickListener(v->showPhone()); }
    private void addAction(LinearLayout r, View v){ LinearLayout.LayoutParams p=lp(0,dp(58)); p.weight=1; r.addView(v,p); }
    private void addSpace(LinearLayout r){ TextView s=new TextView(this); r.addView(s,lp(dp(10),1)); }
    /**
     * Caps the number at 32 characters; a press past the cap is ignored but still redraws.
     */
    private void append(String d){ if(dial.length()<32) dial+=d; renderDial(); }
    /**
     * The sub-status is chosen in order: an active call gives green "Call active", registered with
     * an empty dial gives "Inbound-only extension", registered with digits gives "Internal
     * extensions only", otherwise "Connecting securely…".
     */
    private void renderDial(){ display.setText(dial.isEmpty()?"Ready for calls":dial); display.setTextColor(dial.isEmpty()?soft:white); subStatus.setText(hasCall?"Call active":(registered?(dial.isEmpty()?"Inbound-only extension":"Internal extensions only"):"Connecting securely…")); subStatus.setTextColor(hasCall?green:(registered?cyan:soft)); styleToggleButtons(); }
    private String friendlyStatus(){ return hasCall?"Call active":(registered?"Available":"Connecting securely…"); }
    /**
     * The chip depends only on registered and on whether an extension is set: Available on green,
     * Unavailable on red, or Offline on red.
     */
    private void updateStatus(String st){ if(statusText!=null) statusText.setText(""); boolean loggedIn=(extension!=null&&!extension.isEmpty()); accountChip.setText(registered?"Available":(loggedIn?"Unavailable":"Offline")); accountChip.setTextColor(Color.WHITE); accountChip.setBackground(bg(registered?green:red,20)); if(logoutIcon!=null) logoutIcon.setVisibility(loggedIn?View.VISIBLE:View.GONE); }
    /**
     * Falls back to root when nothing has focus, and clears both login fields so the keyboard does
     * not reopen.
     */
    private void hideKeyboard(){ try{ View v=getCurrentFocus(); if(v==null) v=root; InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if(imm!=null&&v!=null) imm.hideSoftInputFromWindow(v.getWindowToken(),0); if(loginExt!=null) loginExt.clearFocus(); if(loginPass!=null) loginPass.clearFocus(); }catch(Exception ignored){} }
    /**
     * Both fields are trimmed and must be non-empty; the POST runs off the UI thread, and a
     * missing token becomes "" while a missing extension falls back to the typed name. All five
     * values are saved before the UI switches, so a later onCreate or registerPhone can read them.
     * Any failure, including a non-2xx reply, shows its message in the toast.
     */
    private void login(){ hideKeyboard(); String u=loginExt.getText().toString().trim(); String p=loginPass.getText().toString().trim(); if(u.isEmpty()||p.isEmpty()){Toast.makeText(this,"Enter extension and password",Toast.LENGTH_SHORT).show();return;} updateStatus("Checking account…"); new Thread(()->{ try{ JSONObject body=new JSONObject(); body.put("username",u); body.put("password",p); JSONObject j=new JSONObject(http("POST","/api/webphone/login",body.toString(),null)); token=j.optString("token",""); extension=j.optString("extension",u); displayName=j.optString("display_name",extension); getSharedPreferences("hpbx",MODE_PRIVATE).edit().putString("t",token).putString("u",u).putString("p",p).putString("e",extension).putString("d",displayName).apply(); registerDeviceToken(); runOnUiThread(()->{hideKeyboard(); showPhone();updateStatus("Connecting securely…"); startPhoneService(); registerPhone(); fetchRecents();}); }catch(Exception e){runOnUiThread(()->{updateStatus("Login failed");Toast.makeText(this,"Login failed: "+e.getMessage(),Toast.LENGTH_LONG).show();});} }).start(); }
    /**
     * Only 3 to 6 digits pass, so "101" is sent as a call while "12", "1234567" or "+4412" all get
     * the outbound-disabled toast.
     */
    private void makeCall(){ String n=dial.trim(); if(n.isEmpty()){Toast.makeText(this,"Enter an internal extension",Toast.LENGTH_SHORT).show();return;} if(!n.matches("\\d{3,6}")){Toast.makeText(this,"Outbound PSTN calling is disabled on this HPBX account",Toast.LENGTH_LONG).show();return;} Intent i=base(HpbxSipService.ACTION_CALL); i.putExtra(HpbxSipService.EXTRA_NUMBER,n); startSvc(i); }
    /**
     * Reads the name and password saved at login, not the fields, so it also works after a restart
     * with a saved session.
     */
    private void registerPhone(){ String u=getSharedPreferences("hpbx",MODE_PRIVATE).getString("u",""); String p=getSharedPreferences("hpbx",MODE_PRIVATE).getString("p",""); Intent i=base(HpbxSipService.ACTION_REGISTER); i.putExtra(HpbxSipService.EXTRA_USER,u); i.putExtra(HpbxSipService.EXTRA_PASS,p); startSvc(i); }
    /**
     * A one-time branch guarded by "fcm_reset_v416": it deletes the current token, sets the flag,
     * drops the stored "fcm", then fetches and stores a new token. Later runs just fetch and
     * store. Either way the token is sent to the server only when a session token exists, and all
     * errors are ignored.
     */
    private void refreshFcmToken(){ try{ SharedPreferences sp=getSharedPreferences("hpbx",MODE_PRIVATE); if(!sp.getBoolean("fcm_reset_v416",false)){ FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(done->{ sp.edit().putBoolean("fcm_reset_v416",true).remove("fcm").apply(); FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t->{ getSharedPreferences("hpbx",MODE_PRIVATE).edit().putString("fcm",t).apply(); if(token!=null&&!token.isEmpty()) registerDeviceToken(); }); }); return; } FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t->{ getSharedPreferences("hpbx",MODE_PRIVATE).edit().putString("fcm",t).apply(); if(token!=null&&!token.isEmpty()) registerDeviceToken(); }); }catch(Throwable ignored){} }
    /**
     * Without a stored FCM token or session token it calls refreshFcmToken and returns; that
     * callback comes back here only when a session token exists, so being logged out cannot loop.
     * tok and ext are copied first so the thread posts the values of this moment.
     */
    private void registerDeviceToken(){ try{ String fcm=getSharedPreferences("hpbx",MODE_PRIVATE).getString("fcm",""); if(fcm.isEmpty()||token==null||token.isEmpty()){refreshFcmToken();return;} String tok=token, ext=extension; new Thread(()->{try{JSONObject b=new JSONObject(); b.put("extension",ext); b.put("push_token",fcm); b.put("platform","android"); b.put("device_name",Build.MANUFACTURER+" "+Build.MODEL); b.put("app_version","4.1.7"); http("POST","/api/mobile/devices/register",b.toString(),tok);}catch(Exception ignored){}}).start(); }catch(Throwable ignored){} }
    private void startPhoneService(){ startSvc(base(HpbxSipService.ACTION_START)); }
    private void svc(String a){ startSvc(base(a)); }
    private Intent base(String a){ Intent i=new Intent(this,HpbxSipService.class); i.setAction(a); return i; }
    /**
     * Every command, including stop, goes through startForegroundService.
     */
    private void startSvc(Intent i){ startForegroundService(i); }
    /**
     * clear() also removes "fcm" and the "fcm_reset_v416" flag, so the next onCreate runs the
     * delete-and-refetch branch of refreshFcmToken again.
     */
    private void logout(){ hideKeyboard(); svc(HpbxSipService.ACTION_STOP); token=""; extension=""; displayName=""; dial=""; registered=false; hasCall=false; getSharedPreferences("hpbx",MODE_PRIVATE).edit().clear().apply(); showLogin(); updateStatus("Not logged in"); }
    private void showLogin(){ loginPage.setVisibility(View.VISIBLE); phonePage.setVisibility(View.GONE); if(historyPage!=null) historyPage.setVisibility(View.GONE); }
    private void showPhone(){ hideKeyboard(); loginPage.setVisibility(View.GONE); if(historyPage!=null) historyPage.setVisibility(View.GONE); phonePage.setVisibility(View.VISIBLE); renderDial(); }
    /**
     * Each visit starts a fresh fetch, replacing the old rows.
     */
    private void showHistory(){ loginPage.setVisibility(View.GONE); phonePage.setVisibility(View.GONE); historyPage.setVisibility(View.VISIBLE); fetchRecents(); }
    /**
     * The extension falls back to the saved username and then to "", and the display name falls
     * back to the extension.
     */
    private void loadSaved(){ SharedPreferences sp=getSharedPreferences("hpbx",MODE_PRIVATE); token=sp.getString("t",""); extension=sp.getString("e",sp.getString("u","")); displayName=sp.getString("d",extension); }

    // ---- RECENTS ----
    private void fetchRecents(){
        // Needs the built list and a session token; without them it does nothing and leaves old
        // rows in place.
        if(recentsList==null||token==null||token.isEmpty()) return;
        recentsList.removeAllViews(); TextView loading=tv("Loading call history…",14,soft,Typeface.NORMAL); loading.setGravity(Gravity.CENTER); recentsList.addView(loading,lp(MATCH_PARENT,dp(72)));
        // Asks for 50 records but shows at most 20; a bad record is skipped alone, an empty array
        // shows "No calls yet", and any network or parse error replaces the list with one error
        // line.
        new Thread(()->{ try{ JSONArray arr=new JSONArray(http("GET","/api/webphone/cdr?limit=50",null,token)); runOnUiThread(()->{ recentsList.removeAllViews(); if(arr.length()==0){ TextView empty=tv("No calls yet",15,soft,Typeface.NORMAL); empty.setGravity(Gravity.CENTER); recentsList.addView(empty,lp(MATCH_PARENT,dp(80))); return; } int max=Math.min(arr.length(),20); for(int i=0;i<max;i++){ try{ View row=recentRow(arr.getJSONObject(i)); LinearLayout.LayoutParams rp=lp(MATCH_PARENT,WRAP_CONTENT); rp.setMargins(0,0,0,dp(10)); recentsList.addView(row,rp);}catch(Exception ignored){} } }); }catch(Exception e){ runOnUiThread(()->{ recentsList.removeAllViews(); TextView err=tv("Call history unavailable",14,soft,Typeface.NORMAL); err.setGravity(Gravity.CENTER); recentsList.addView(err,lp(MATCH_PARENT,dp(80))); }); } }).start();
    }
    private View recentRow(JSONObject r){
        LinearLayout item=col(); item.setPadding(dp(12),dp(12),dp(12),dp(12)); item.setBackground(stroke(panel2,18));
        LinearLayout top=row(); top.setGravity(Gravity.CENTER_VERTICAL);
        // Missing fields fall back to "Call", "" and 0, so a record with only a status of "" and a
        // duration of 42 reads "Call • Completed • 42s".
        String dir=r.optString("direction","Call"); String status=r.optString("status",""); int dur=r.optInt("duration",0);
        // Only a direction of "Outbound", in any case, shows the destination; every other
        // direction shows caller_id, and "-" when that field is absent.
        String num= dir.equalsIgnoreCase("Outbound") ? r.optString("destination","-") : r.optString("caller_id","-");
        TextView icon=tv(dir.equalsIgnoreCase("Outbound")?"↗":"↙",20,Color.WHITE,Typeface.BOLD); icon.setGravity(Gravity.CENTER); icon.setBackground(bg(dir.equalsIgnoreCase("Outbound")?purple:cyan,18)); top.addView(icon,lp(dp(40),dp(40)));
        LinearLayout mid=col(); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f); mp.setMargins(dp(12),0,0,0); top.addView(mid,mp);
        mid.addView(tv(num==null||num.isEmpty()?"Unknown":num,16,white,Typeface.BOLD),lp(MATCH_PARENT,WRAP_CONTENT));
        TextView meta=tv(dir+" • "+(status.isEmpty()?"Completed":status)+" • "+dur+"s",12,soft,Typeface.NORMAL); mid.addView(meta,lp(MATCH_PARENT,WRAP_CONTENT));
        // Uses timestamp, then created_date, and adds no line when both are missing.
        String time=r.optString("timestamp", r.optString("created_date","")); if(!time.isEmpty()) mid.addView(tv(time,11,Color.rgb(100,116,139),Typeface.NORMAL),lp(MATCH_PARENT,WRAP_CONTENT));
        // Copies the number into dial without calling and without the 32-character cap of append;
        // makeCall still checks it when pressed.
        Button cb=btn("Internal",green); cb.setTextSize(12); final String callNum=num; cb.setOnClickListener(v->{ dial=(callNum==null?"":callNum); renderDial(); }); top.addView(cb,lp(dp(72),dp(40)));
        item.addView(top,lp(MATCH_PARENT,WRAP_CONTENT)); return item;
    }

    /**
     * Non-2xx responses throw with the response body as the message, or "HTTP <code>" when there
     * is no body. A null body sends nothing, which is how GET calls are made. Lines are joined
     * without newlines, and both timeouts are 10 seconds.
     */
    private String http(String method,String path,String body,String bearer)throws Exception{ HttpURLConnection c=(HttpURLConnection)new URL(API+path).openConnection(); c.setRequestMethod(method); c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setRequestProperty("Content-Type","application/json"); if(bearer!=null&&!bearer.isEmpty()) c.setRequestProperty("Authorization","Bearer "+bearer); if(body!=null){c.setDoOutput(true);OutputStream os=c.getOutputStream();os.write(body.getBytes("UTF-8"));os.close();} int code=c.getResponseCode(); InputStream is=code>=200&&code<300?c.getInputStream():c.getErrorStream(); if(is==null) throw new Exception("HTTP "+code); BufferedReader br=new BufferedReader(new InputStreamReader(is)); StringBuilder sb=new StringBuilder(); String line; while((line=br.readLine())!=null)sb.append(line); br.close(); if(code<200||code>=300) throw new Exception(sb.length()>0?sb.toString():"HTTP "+code); return sb.toString(); }
    /**
     * On API 33+ the receiver is registered as not exported, so only broadcasts from this app
     * arrive; with a session the service start is resent on every resume.
     */
    @Override protected void onResume(){ super.onResume(); registerDeviceToken(); try{ IntentFilter f=new IntentFilter(HpbxSipService.ACTION_STATE); if(Build.VERSION.SDK_INT>=33) registerReceiver(stateReceiver,f,Context.RECEIVER_NOT_EXPORTED); else registerReceiver(stateReceiver,f);}catch(Exception ignored){} if(!token.isEmpty()) startPhoneService(); }
    /**
     * Unregistering here means state broadcasts are missed while paused; the exception from a
     * receiver that was never registered is swallowed.
     */
    @Override protected void onPause(){ try{unregisterReceiver(stateReceiver);}catch(Exception ignored){} super.onPause(); }
}
