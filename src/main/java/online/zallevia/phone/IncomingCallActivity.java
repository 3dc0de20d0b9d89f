/*
 * Builds a dark full-screen call card in code, shows the caller from the launching intent's
 * "caller" extra, and turns its two buttons into commands for HpbxSipService. onCreate builds the
 * views once and then fills the caller. onNewIntent swaps in the new intent, so a later ring
 * reuses the same screen with the new number. Answer sends ACTION_ANSWER, brings MainActivity
 * forward and closes; Decline sends ACTION_HANGUP and closes.
 */
package online.zallevia.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// The full-screen incoming call screen that HpbxSipService's incoming notification opens (over the lock screen, see the manifest).
public class IncomingCallActivity extends Activity {
    private final int cyan = Color.rgb(8,194,255), purple = Color.rgb(139,92,246), dark = Color.rgb(2,6,23), white = Color.rgb(248,250,252), soft = Color.rgb(148,163,184), red = Color.rgb(239,68,68);
    private TextView caller;

    @Override public void onCreate(Bundle b){ super.onCreate(b); buildUi(); showCaller(); }
    /**
     * setIntent must come first because showCaller reads getIntent(); without it the screen would
     * keep the earlier caller.
     */
    @Override protected void onNewIntent(Intent i){ super.onNewIntent(i); setIntent(i); showCaller(); }
    /**
     * Converts dp to whole pixels rounding to nearest: 58 dp at density 1.5 gives 87 + .5, cast
     * down to 87 px.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+.5f); }
    private TextView tv(String s,int sp,int c){ TextView v=new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(c); v.setTypeface(Typeface.DEFAULT,Typeface.BOLD); v.setGravity(Gravity.CENTER); return v; }
    /**
     * The given drawable is changed in place to get 28 dp corners, so each button needs its own
     * drawable.
     */
    private Button btn(String s,GradientDrawable bg){ Button b=new Button(this); b.setText(s); b.setTextColor(Color.WHITE); b.setTextSize(15); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setAllCaps(false); bg.setCornerRadius(dp(28)); b.setBackground(bg); return b; }
    private void buildUi(){ LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setBackgroundColor(dark); root.setPadding(dp(24),dp(24),dp(24),dp(24)); setContentView(root);
        root.addView(tv("Incoming HPBX call",16,soft),new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); caller=tv("",34,white); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cp.setMargins(0,dp(12),0,dp(40)); root.addView(caller,cp);
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); root.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        GradientDrawable red0=new GradientDrawable(); red0.setColor(red); Button dec=btn("Decline",red0); Button ans=btn("Answer",new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{cyan,purple}));
        // Width 0 with weight 1 on both buttons splits the row evenly; the 12 dp right margin on
        // Decline is the gap.
        LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(0,dp(58),1); dlp.setMargins(0,0,dp(12),0); row.addView(dec,dlp); row.addView(ans,new LinearLayout.LayoutParams(0,dp(58),1));
        // The service command goes out before MainActivity is raised; CLEAR_TOP with SINGLE_TOP
        // hands the intent to a running MainActivity instead of stacking another.
        ans.setOnClickListener(v->{ svc(HpbxSipService.ACTION_ANSWER); Intent m=new Intent(this,MainActivity.class); m.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(m); finish(); });
        dec.setOnClickListener(v->{ svc(HpbxSipService.ACTION_HANGUP); finish(); });
    }
    /**
     * A missing or empty extra shows as "Unknown".
     */
    private void showCaller(){ String c=getIntent().getStringExtra("caller"); caller.setText(c==null||c.isEmpty()?"Unknown":c); }
    private void svc(String a){ Intent i=new Intent(this,HpbxSipService.class); i.setAction(a); startForegroundService(i); }
}
