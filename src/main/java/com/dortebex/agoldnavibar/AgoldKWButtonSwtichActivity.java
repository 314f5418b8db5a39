/*
 * Settings screen for the navigation bar: the user picks on-screen virtual keys or gestures, an
 * anti-mistouch option, which screen edge triggers the back gesture, one of two key layouts, an
 * auto-hide toggle and a real-or-virtual key choice. State is kept in three places that must stay
 * in step: coded integers in SharedPreferences files written by saveStatus, keys in
 * Settings.System and Settings.Global, and the checked state of the widgets. onResume copies the
 * stored values into the widgets while isResume is true, so the shared listener applies those
 * changes at once; after that, user changes to the two mode switches are deferred through mHandler
 * by 500 ms. Broadcasts tell system UI to show or dismiss a navigation line and to switch between
 * real and virtual keys, and a receiver active between onResume and onPause refreshes the panels
 * when the switch action arrives.
 */
package com.dortebex.agoldnavibar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class AgoldKWButtonSwtichActivity extends Activity implements View.OnClickListener {
    private static String TAG = "AgoldKWButtonSwtichActivity";

    /**
     * 等于true时，支持使用防误触
     *
     * 防误触功能的开关状态存储在Setting.global数据库中。
     * 使用防误触功能时，状态记录为1，即true.
     */
    public static boolean useAntiMissing = SystemProperties.getBoolean("ro.anti_missing_support", false);
    /**
     * Read once from a system property and false when the property is unset.
     */
    private static final boolean NAV_LINE_SUPPORT = SystemProperties.getBoolean("ro.agold_nav_line_support", false);
    /**
     * Both fields are reused by saveStatus and getStatus, and each call replaces them.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    /**
     * Holds the row's layout background, captured in onCreate before any code swaps in the flat
     * disabled color, so it can be put back when anti-mistouch becomes available again.
     */
    Drawable anti_missing_viewDrawable;
    private ActionBar mActionBar;
    private Switch mVirtualBtn ;
    private Switch mSwitchRealFunction;
    LinearLayout switch_hide_view;
    private Switch msNavHiddable;
    private View mLLKeyType;
    private Context mContext;
    private Switch switch_slippery_btn;
    private Switch switch_anti_missing;
    RelativeLayout anti_missing_view;
    LinearLayout slippery_view;
    LinearLayout virtual_button_view;
    /**
     * Each pair of rows checks its matching back-gesture radio button through onClick.
     */
    private LinearLayout layoutSidesBack, layoutSidesBackYes, layoutRightBack, layoutRightBackYes, layoutLeftBack, layoutLeftBackYes;
    private RadioButton rbSidesBack, rbRightBack, rbLeftBack;
    Intent intent_show, intent_dismiss;

    /**
     * Static, so it is shared by every instance of this activity; it is true only while onResume
     * pushes stored state into the widgets, which makes the listener apply mode changes directly
     * instead of posting delayed messages.
     */
    private static boolean isResume;

    /**
     * Applies gesture mode (true) or virtual-button mode (false). It stores 1 or 0 as
     * virtual_btn_status, keeps useGesture in step and toggles the two function panels.
     * Unchecking the anti-missing switch here re-enters the listener, which writes
     * use_anti_missing 0 and code 3.
     */
    private void setGestureMode(boolean isChecked) {
        useGesture = isChecked;
        if (isChecked) {// 开启:手势
            // Stores 1 under virtual_btn_status, which onResume later reads to turn gesture mode
            // back on.
            saveStatus(1);
            switch_anti_missing.setEnabled(true);
            anti_missing_view.setBackground(anti_missing_viewDrawable);
            // The visibility checks avoid redundant layout changes when the mode is applied again
            // with the same value.
            if (mFuncVirtual.getVisibility() != View.GONE) {
                mFuncVirtual.setVisibility(View.GONE);
            }
            if (mFuncGesture.getVisibility() != View.VISIBLE) {
                mFuncGesture.setVisibility(View.VISIBLE);
            }
            // The show broadcast goes out on every call in gesture mode, including repeated ones.
            intent_show = new Intent("com.android.systemui.statusbar.SHOW_NAV_BLACK_LINE");
            sendBroadcast(intent_show);
           } else {
            saveStatus(0);
            switch_anti_missing.setChecked(false);
            switch_anti_missing.setEnabled(false);
            anti_missing_view.setBackgroundColor(Color.parseColor("#e9e9e9"));
            // The dismiss broadcast is sent only when the gesture panel was visible, so calling
            // this again in virtual mode does not send it twice.
            if (mFuncGesture.getVisibility() != View.GONE) {
                mFuncGesture.setVisibility(View.GONE);
                intent_dismiss = new Intent("com.android.systemui.statusbar.DISSMISS_NAV_BLACK_LINE");
                sendBroadcast(intent_dismiss);
            }
            if (mFuncVirtual.getVisibility() != View.VISIBLE) {
                mFuncVirtual.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Messages 0 and 1 come from the virtual-key switch and 3 and 4 from the gesture switch. Each
     * one applies the mode from its source switch, then sets the other switch to the opposite
     * state. That setChecked fires the listener only if the state really changes, and the listener
     * then queues the counterpart message. For example, checking virtual keys queues 1; message 1
     * applies virtual mode and unchecks the gesture switch, which queues 4; message 4 finds the
     * virtual switch already checked, so the chain stops.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 默认开启:手势
                    setGestureMode(!mVirtualBtn.isChecked());
                    Log.d(TAG, "AgoldKWButtonSwtichActivity--handleMessage:000000 ");
                    switch_slippery_btn.setChecked(true);
                    // Drops any other copy of this message still in the queue so the mode is not
                    // applied twice.
                    mHandler.removeMessages(0);
                    break;
                case 1:// 手势->禁止
                    setGestureMode(!mVirtualBtn.isChecked());
                    Log.d(TAG, "AgoldKWButtonSwtichActivity--handleMessage:111111 " + !mVirtualBtn.isChecked());
                    switch_slippery_btn.setChecked(false);
                    mHandler.removeMessages(1);
                    break;
                case 3:// 手势->禁止
                    setGestureMode(switch_slippery_btn.isChecked());
                    Log.d(TAG, "AgoldKWButtonSwtichActivity--handleMessage:333333 ");
                    mVirtualBtn.setChecked(false);
                    mHandler.removeMessages(3);
                    break;
                case 4:// 默认开启:手势
                    setGestureMode(switch_slippery_btn.isChecked());
                    Log.d(TAG, "AgoldKWButtonSwtichActivity--handleMessage:4444444 " + switch_slippery_btn.isChecked());
                    mVirtualBtn.setChecked(true);
                    mHandler.removeMessages(4);
                    break;
            }
        }
    };

    /**
     * 各开关的事件监听
     */
    private CompoundButton.OnCheckedChangeListener mOnSwitchChangeListener = (CompoundButton buttonView, boolean isChecked) -> {
        //选择实体按键后，控制隐藏手势无效
        String tempValue = Settings.System.getString(getContentResolver(), "agold_select_nav_or_realbtn_preference");
        // While real keys are selected, every switch and radio change routed here is ignored, so
        // the widget moves but no preference or setting is written.
        if (VALUE_REAL.equals(tempValue))
            return;
        // Clears pending mode messages so only the message for the latest change runs after its
        // delay.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
        switch (buttonView.getId()) {
            case R.id.switch_hiddable:
                // Stored as 1 when checked and 0 when unchecked.
                int value = isChecked ? 1 : 0;
                Settings.System.putInt(getContentResolver(), "nav_hide_enable", value);
                break;
            case R.id.switch_virtual_btn:
                // isChecked already equals mVirtualBtn.isChecked() here, because the listener runs
                // after the state has changed.
                if (isResume) {//防止创建或重新onResume的时候执行此方法时出现类似onCreate触发的handle消息，造成手势当前应该开启，但是因操作几个switch而多次发了不同的值造成手势出错
                    setGestureMode(!mVirtualBtn.isChecked());
                    if (isChecked) {//开启:虚拟按键
                        switch_slippery_btn.setChecked(false);
                    } else {//默认开启:手势
                        switch_slippery_btn.setChecked(true);
                    }
                } else {//过后就只用此方法控制手势的开启和禁止
                    if (isChecked) {//开启:虚拟按键
                        // The 500 ms delay lets later toggles, which clear the queue above,
                        // replace this message before it runs.
                        mHandler.sendEmptyMessageDelayed(1, 500);// 手势->禁止
                    } else {//默认开启:手势
                        mHandler.sendEmptyMessageDelayed(0, 500);
                    }
                }
                break;
            case R.id.switch_slippery_btn:
                if (isResume) {//防止创建或重新onResume的时候执行此方法时出现类似onCreate触发的handle消息，造成手势当前应该开启，但是因操作几个switch而多次发了不同的值造成手势出错
                    // Applied at once during onResume; the gesture switch's state is passed
                    // straight through as the mode.
                    setGestureMode(switch_slippery_btn.isChecked());
                    if (isChecked) {//打开防误触开关，显示可用
                        switch_anti_missing.setEnabled(true);
                        anti_missing_view.setBackground(anti_missing_viewDrawable);
                        mVirtualBtn.setChecked(false);
                    } else {//关闭防误触开关，显示禁用
                        switch_anti_missing.setChecked(false);
                        switch_anti_missing.setEnabled(false);
                        anti_missing_view.setBackgroundColor(Color.parseColor("#e9e9e9"));
                        mVirtualBtn.setChecked(true);
                    }
                } else {//过后就只用此方法控制手势的开启和禁止
                    if (isChecked) {//开启:手势
                        mHandler.sendEmptyMessageDelayed(3, 500);
                        // Runs at once, unlike the deferred mode change, so a left or right back
                        // side that is already chosen is written again as soon as gestures are
                        // turned on.
                        reapplyBackGestureSide();
                    } else {//默认开启:虚拟按键
                        mHandler.sendEmptyMessageDelayed(4, 500);
                    }
                }
                break;
            case R.id.switch_anti_missing:
                //防误触本身可以用此方法控制，但是为了控制防误触时候判断是否可能要点击捷径手势开关，设置几个if
                if (!isChecked && (0 == getSettingsGlobalValues(mContext, "use_slippery_gesture"))) {//关闭了防误触，且捷径手势未打开
                    // Message 3 applies setGestureMode with the gesture switch's current state and
                    // unchecks the virtual-button switch.
                    mHandler.sendEmptyMessage(3);// 手势->禁止
                }
                // The preference code (2 on, 3 off) is what onResume trusts on its next run; the
                // Global flag is the value other components read.
                if (isChecked) {//开启防误触
                    putSettingsGlobalValues(mContext, "use_anti_missing", 1);
                    saveStatus(2);//防误触
                } else {//禁用防误触
                    putSettingsGlobalValues(mContext, "use_anti_missing", 0);
                    saveStatus(3);
                }
                break;
            // The three back-side radio buttons act as one group. Checking one stores its code (4,
            // 5 or 6) and sets its Global flag to 1, then unchecks the other two. Each of those
            // fires this listener with false and stores its own code plus 100 with a flag of 0.
            // Checking right, for example, stores 5, and if left was checked it stores 106.
            case R.id.rb_sides_back:
                if (isChecked) {
                    saveStatus(4);//两侧：4    实体按键：104
                    putSettingsGlobalValues(mContext, "use_sides_back_gesture", 1);
                    rbLeftBack.setChecked(false);
                    rbRightBack.setChecked(false);
                } else {
                    saveStatus(104);//两侧：4    实体按键：104
                    putSettingsGlobalValues(mContext, "use_sides_back_gesture", 0);
                }
                break;
            case R.id.rb_right_back:
                if (isChecked) {
                    saveStatus(5);//右侧：5    实体按键：105
                    putSettingsGlobalValues(mContext, "use_right_back_gesture", 1);
                    rbLeftBack.setChecked(false);
                    rbSidesBack.setChecked(false);
                } else {
                    saveStatus(105);//右侧：5    实体按键：105
                    putSettingsGlobalValues(mContext, "use_right_back_gesture", 0);
                }
                break;
            case R.id.rb_left_back:
                if (isChecked) {
                    saveStatus(6);//左侧：6    实体按键：106
                    putSettingsGlobalValues(mContext, "use_left_back_gesture", 1);
                    rbSidesBack.setChecked(false);
                    rbRightBack.setChecked(false);
                } else {
                    saveStatus(106);//左侧：6    实体按键：106
                    putSettingsGlobalValues(mContext, "use_left_back_gesture", 0);
                }
                break;
        }
    };

    /**
     * Routes a status code to its preference file and key by value: 0 and 1 for the mode, 2 and 3
     * for anti-mistouch, and 4 to 6 or 104 to 106 for the back sides. Any other code is ignored.
     * apply() writes to disk in the background.
     */
    private void saveStatus(int i) {
        if (i == 2 || i == 3) {//防误触
            editor = this.getSharedPreferences("anti_missing", Context.MODE_PRIVATE).edit();
            editor.putInt("anti_missing_status", i);
            editor.apply();
        } else if (i == 0 || i == 1) {//虚拟按键与手势状态
            editor = this.getSharedPreferences("virtual_btn", Context.MODE_PRIVATE).edit();
            editor.putInt("virtual_btn_status", i);
            editor.apply();
        } else if (i == 4 || i == 104) {//两侧
            editor = this.getSharedPreferences("gesture", Context.MODE_PRIVATE).edit();
            editor.putInt("sides_back_status", i);
            editor.apply();
        } else if (i == 5 || i == 105) {//右侧
            editor = this.getSharedPreferences("gesture", Context.MODE_PRIVATE).edit();
            editor.putInt("right_back_status", i);
            editor.apply();
        } else if (i == 6 || i == 106) {//左侧
            editor = this.getSharedPreferences("gesture", Context.MODE_PRIVATE).edit();
            editor.putInt("left_back_status", i);
            editor.apply();
        }
    }

    /**
     * Writing Settings.Global needs the WRITE_SECURE_SETTINGS permission; the platform rejects the
     * write if the app does not hold it.
     */
    private void putSettingsGlobalValues(Context context, String keyValue, int value) {
        Settings.Global.putInt(context.getContentResolver(), keyValue, value);
    }

    /**
     * Only the right and left choices are restored here; if neither is checked, nothing is
     * written, and a checked "both sides" option is left untouched.
     */
    private void reapplyBackGestureSide() {
        if (rbRightBack.isChecked()) {
            saveStatus(5);//右侧：5    实体按键：105
            putSettingsGlobalValues(mContext, "use_right_back_gesture", 1);
            rbLeftBack.setChecked(false);
            rbSidesBack.setChecked(false);
        } else if (rbLeftBack.isChecked()) {
            saveStatus(6);//左侧：6    实体按键：106
            putSettingsGlobalValues(mContext, "use_left_back_gesture", 1);
            rbSidesBack.setChecked(false);
            rbRightBack.setChecked(false);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners are attached below before any widget state is set, so building the screen
        // does not trigger writes on its own.
        setContentView(R.layout.agold_kw_button_switch);

        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        switch_hide_view = findViewById(R.id.switch_hide_view);
        anti_missing_view = findViewById(R.id.anti_missing_view);

        mVirtualBtn = findViewById(R.id.switch_virtual_btn);
        switch_slippery_btn = findViewById(R.id.switch_slippery_btn);
        switch_anti_missing = findViewById(R.id.switch_anti_missing);

        // All three mode-related switches share one listener, which tells them apart by view id.
        mVirtualBtn.setOnCheckedChangeListener(mOnSwitchChangeListener);
        switch_slippery_btn.setOnCheckedChangeListener(mOnSwitchChangeListener);
        switch_anti_missing.setOnCheckedChangeListener(mOnSwitchChangeListener);

        // Must run before anything replaces the background, or the disabled color would be saved
        // as the normal one.
        anti_missing_viewDrawable = anti_missing_view.getBackground();

        rbSidesBack = findViewById(R.id.rb_sides_back);
        layoutSidesBack = findViewById(R.id.layout_sides_back);
        layoutSidesBackYes = findViewById(R.id.layout_sides_back_yes);
        rbSidesBack.setOnCheckedChangeListener(mOnSwitchChangeListener);
        layoutSidesBack.setOnClickListener(this);
        layoutSidesBackYes.setOnClickListener(this);

        rbRightBack = findViewById(R.id.rb_right_back);
        layoutRightBack = findViewById(R.id.layout_right_back);
        layoutRightBackYes = findViewById(R.id.layout_right_back_yes);
        rbRightBack.setOnCheckedChangeListener(mOnSwitchChangeListener);
        layoutRightBack.setOnClickListener(this);
        layoutRightBackYes.setOnClickListener(this);

        rbLeftBack = findViewById(R.id.rb_left_back);
        layoutLeftBack = findViewById(R.id.layout_left_back);
        layoutLeftBackYes = findViewById(R.id.layout_left_back_yes);
        rbLeftBack.setOnCheckedChangeListener(mOnSwitchChangeListener);
        layoutLeftBack.setOnClickListener(this);
        layoutLeftBackYes.setOnClickListener(this);

        // The screen refuses to open while the task is pinned.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        //sLockTaskModeState is 2 when pinned the window
        int lockState=am.getLockTaskModeState();
        Log.d("jdoe","onCreate: "+lockState);
        // Calling finish() inside onCreate skips onStart and onResume, so the views left unset
        // below are never used.
        if (ActivityManager.LOCK_TASK_MODE_PINNED==lockState){
            Toast.makeText(this,R.string.agui_toast_in_screen_pinned,Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Both arrays have exactly two slots, matching the two layout rows and their radio
        // buttons.
        items[0] = findViewById(R.id.item1);
        items[1] = findViewById(R.id.item2);
        for (LinearLayout l : items) {
            l.setOnClickListener(mOnLayoutItemClickListener);
        }

        cbs[0] = findViewById(R.id.layout1);
        cbs[1] = findViewById(R.id.layout2);
        msNavHiddable = findViewById(R.id.switch_hiddable);
        // The stored value is applied before the listener is attached on the next lines, so
        // setting the switch here does not write nav_hide_enable back.
        int hiddable = Settings.System.getInt(getContentResolver(), "nav_hide_enable", 0);
        if (hiddable == 1) {
            msNavHiddable.setChecked(true);
        }
        msNavHiddable.setOnCheckedChangeListener(mOnSwitchChangeListener);

        mLLKeyType = findViewById(R.id.agold_ll_key_type);
        mLLKeyType.setOnClickListener(mOnChangeKeyTypeListener);
        mTvKeyType = findViewById(R.id.agold_tv_key_type);
        mFuncReal = findViewById(R.id.agold_func_real);
        mFuncVirtual = findViewById(R.id.agold_func_virtual);
        mFuncGesture = findViewById(R.id.agold_func_gesture);
        mSwitchRealFunction = findViewById(R.id.agold_switch_real_btn);
        mSwitchRealFunction.setOnCheckedChangeListener(mOnRealFunctionChangeListener);
        slippery_view = findViewById(R.id.slippery_view);
        virtual_button_view = findViewById(R.id.virtual_button_view);
        // The real and gesture panels start hidden; onResume and setCurrentFunction decide what to
        // show.
        mFuncReal.setVisibility(View.GONE);
        mFuncGesture.setVisibility(View.GONE);
        // The key-type row and its spacer are hidden when ro.nav.gq is "yes" or when
        // ro.nav_setting.phy_btn is false or unset.
        if ("yes".equals(SystemProperties.get("ro.nav.gq", "no"))
                || !SystemProperties.getBoolean("ro.nav_setting.phy_btn", false)) {
            mLLKeyType.setVisibility(View.GONE);
            findViewById(R.id.agold_ll_key_type_spcace).setVisibility(View.GONE);
        }

    }

    /**
     * The action-bar Up button closes the screen by going through onBackPressed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Ends the activity directly without running the default back handling.
        finish();
    }

    /**
     * Returns -1 when the key was never saved; that value matches none of the status codes, so
     * callers keep their current state.
     */
    private int getStatus(String fileName, String status_name) {
        preferences = this.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getInt(status_name, -1);
    }

    /**
     * A row tap can only check its radio button, never uncheck it, and a tap on an already checked
     * option does nothing; the checked-change listener does the storing and keeps the buttons
     * exclusive.
     */
    @Override
    public void onClick(View v) {
        boolean defaultValueGesture = rbSidesBack.isChecked();
        boolean defaultValueRightGesture = rbRightBack.isChecked();
        boolean defaultValueLeftGesture = rbLeftBack.isChecked();
        switch (v.getId()) {
            case R.id.layout_sides_back:
                if (!defaultValueGesture) {
                    rbSidesBack.setChecked(!defaultValueGesture);
                }
                break;
            case R.id.layout_sides_back_yes:
                if (!defaultValueGesture) {
                    rbSidesBack.setChecked(!defaultValueGesture);
                }
                break;
            case R.id.layout_right_back:
                if (!defaultValueRightGesture) {
                    rbRightBack.setChecked(!defaultValueRightGesture);
                }
                break;
            case R.id.layout_right_back_yes:
                if (!defaultValueRightGesture) {
                    rbRightBack.setChecked(!defaultValueRightGesture);
                }
                break;
            case R.id.layout_left_back:
                if (!defaultValueLeftGesture) {
                    rbLeftBack.setChecked(!defaultValueLeftGesture);
                }
                break;
            case R.id.layout_left_back_yes:
                if (!defaultValueLeftGesture) {
                    rbLeftBack.setChecked(!defaultValueLeftGesture);
                }
                break;
        }
    }

    /**
     * Yields 0 when the key is absent.
     */
    private int getSettingsGlobalValues(Context context, String keyValue) {
        // Reads an integer from Settings.Global through the caller's ContentResolver.
        return Settings.Global.getInt(context.getContentResolver(), keyValue, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // From here until the flag is reset below, switch changes are applied directly rather than
        // queued.
        isResume = true;
        //onResume时，如果右侧或左侧已开启，则需要去掉两侧
        if (1 == getSettingsGlobalValues(mContext, "use_right_back_gesture")) {
            saveStatus(5);//右侧：5    实体按键：105
            if ((rbSidesBack != null) && (rbSidesBack.isChecked())) {
                rbSidesBack.setChecked(false);
            }
        }
        if (1 == getSettingsGlobalValues(mContext, "use_left_back_gesture")) {
            saveStatus(6);//左侧：6    实体按键：106
            if ((rbSidesBack != null) && (rbSidesBack.isChecked())) {
                rbSidesBack.setChecked(false);
            }
        }
        // A both-sides choice that survives the checks above is saved again as 4 with its Global
        // flag set to 1.
        if (rbSidesBack != null && rbSidesBack.isChecked()) {
            saveStatus(4);//两侧：4    实体按键：104
            putSettingsGlobalValues(mContext, "use_sides_back_gesture", 1);
        }
        //初始化获取配置文件中的值

        int virtual_status = getStatus("virtual_btn", "virtual_btn_status");
        // Each of these values is -1 if it was never saved.
        int anti_missing_status = getStatus("anti_missing", "anti_missing_status");
        int sidesBackStatus = getStatus("gesture", "sides_back_status");
        int rightBackStatus = getStatus("gesture", "right_back_status");
        int leftBackStatus = getStatus("gesture", "left_back_status");

        //获取手势状态
        if (1 == getSettingsGlobalValues(mContext, "use_slippery_gesture")) {
            // The Global flag can only turn gestures on here; it never turns them off.
            useGesture = true;
        }

        // The saved mode overrides both the Global flag and the ro.gesture.button default. For
        // example, a flag of 1 with a saved status of 0 ends in virtual mode. With no saved
        // status, the earlier value stays.
        if (virtual_status == 1) {//开启:手势
            useGesture = true;
        } else if (virtual_status == 0) {//开启:虚拟按键
            useGesture = false;
        }

        // These calls fire the listener only when a switch changes, and because isResume is true,
        // the mode is applied at once through setGestureMode.
        mVirtualBtn.setChecked(!useGesture);
        switch_slippery_btn.setChecked(useGesture);

        // 防误触
        if (anti_missing_status == 2) {
            // A saved code of 2 or 3 overrides the ro.anti_missing_support default held in the
            // static field; -1 leaves the field as it was.
            useAntiMissing = true;
        } else if (anti_missing_status == 3) {
            useAntiMissing = false;
        }

        // The Global flag is rewritten on every resume so it matches the value just resolved.
        if (useAntiMissing) {
            putSettingsGlobalValues(mContext, "use_anti_missing", 1);
        } else {
            putSettingsGlobalValues(mContext, "use_anti_missing", 0);
        }

        // Anti-mistouch can be used only in gesture mode; in virtual mode it is forced off,
        // disabled and shown with the flat background.
        if (useGesture) {
            switch_anti_missing.setEnabled(true);
            switch_anti_missing.setChecked(useAntiMissing);

            anti_missing_view.setBackground(anti_missing_viewDrawable);
        } else {
            //当捷径手势禁用，防误触变灰不可点击
            switch_anti_missing.setChecked(false);
            switch_anti_missing.setEnabled(false);
            anti_missing_view.setBackgroundColor(Color.parseColor("#e9e9e9"));
        }

        // A checked code selects the button and its code plus 100 clears it; -1 leaves the button
        // as the earlier steps left it.
        if (sidesBackStatus == 4) {
            rbSidesBack.setChecked(true);
        } else if (sidesBackStatus == 104) {
            rbSidesBack.setChecked(false);
        }
        if (rightBackStatus == 5) {
            rbRightBack.setChecked(true);
        } else if (rightBackStatus == 105) {
            rbRightBack.setChecked(false);
        }
        if (leftBackStatus == 6) {
            rbLeftBack.setChecked(true);
        } else if (leftBackStatus == 106) {
            rbLeftBack.setChecked(false);
        }

        // From now on, user toggles of the mode switches go through the delayed handler messages.
        isResume = false;
      /*
        有关虚拟按键的内容在这里
     */
        targetLayout = Settings.System.getInt(getContentResolver(),
                "agold_navigation_layout_type",
                2);

        // The layout defaults to 2 when the setting is missing; any value other than 1 or 2 checks
        // the first option without writing it back.
        clearChecked();
        switch (targetLayout) {
            case 1:// 显示三个键
                cbs[0].setChecked(true);
                break;
            case 2: // 显示一个键
                cbs[1].setChecked(true);
                break;
            default:
                cbs[0].setChecked(true);
                break;
        }

        String currentNRFunc = Settings.System.getString(getContentResolver(), "agold_select_nav_or_realbtn_preference");
        setCurrentFunction(currentNRFunc);
        // This setChecked can reach mOnRealFunctionChangeListener, which returns early when the
        // setting is "virtual".
        mSwitchRealFunction.setChecked(isRealSwitched());

        // Registered on every resume and unregistered in onPause, so the receiver is active only
        // while the screen is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("agold.intent.action.real_virtual_button_switch");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /**
     * The values stored under agold_select_nav_or_realbtn_preference; any other value, null
     * included, counts as not real.
     */
    final static String VALUE_REAL = "real";
    final static String VALUE_VIRTUAL = "virtual";
    /**
     * 根据当前属性名所指文字描述，初始化相关视图状态
     *
     * @param current
     */
    private void setCurrentFunction(String current) {
        // "real" hides the virtual panel, shows the real panel and labels the row as real keys,
        // or hides the real panel and labels the row as gesture when useGesture is set. Any other
        // value, null included, hides the real panel and shows the virtual one unless in gesture
        // mode.
        if (VALUE_REAL.equals(current)) {
            mFuncVirtual.setVisibility(View.GONE);
            mFuncReal.setVisibility(View.VISIBLE);
            mTvKeyType.setText(R.string.agold_button_real);
            if (useGesture) {
                mFuncReal.setVisibility(View.GONE);
                mTvKeyType.setText(R.string.agold_button_gesture);
            }
        } else {
            mFuncReal.setVisibility(View.GONE);
            if (!useGesture)
                mFuncVirtual.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 选择虚拟和实体按键功能切换
     */
    TextView mTvKeyType;
    /**
     * Three panels whose visibility setGestureMode and setCurrentFunction keep consistent.
     */
    private View mFuncReal, mFuncVirtual, mFuncGesture;
    /**
     * Opens a confirmation dialog that offers the opposite of the current key type; a missing or
     * unknown value offers real keys. Nothing is changed unless the user confirms.
     */
    private View.OnClickListener mOnChangeKeyTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String currentNRFunc = Settings.System.getString(getContentResolver(), "agold_select_nav_or_realbtn_preference");
            AlertDialog.Builder builder = new AlertDialog.Builder(AgoldKWButtonSwtichActivity.this);
            builder.setTitle(R.string.change_key_type_title);
            String targetNRFunc;
            if (VALUE_REAL.equals(currentNRFunc)) {
                builder.setMessage(R.string.change_key_type_msg_virt);
                targetNRFunc = VALUE_VIRTUAL;
            } else {
                builder.setMessage(R.string.change_key_type_msg_real);
                targetNRFunc = VALUE_REAL;
            }
            // The label is set after changeVRFunction so it reads real or virtual, even though
            // setCurrentFunction may have shown the gesture label.
            builder.setPositiveButton(R.string.okay, (DialogInterface dialog, int which) -> {
                changeVRFunction(targetNRFunc);
                if (VALUE_REAL.equals(targetNRFunc)) {
                    mTvKeyType.setText(R.string.agold_button_real);
                } else {
                    mTvKeyType.setText(R.string.agold_button_virtual);
                }
            });
            builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {

            });
            builder.create().show();
        }
    };

    /**
     * The broadcast uses the same action mReceiver listens for, so while resumed, this activity
     * also refreshes its panels from the receiver after the direct refresh below.
     */
    final void changeVRFunction(String target) {
        Settings.System.putString(getContentResolver(), "agold_select_nav_or_realbtn_preference", target);
        Intent intent = new Intent("agold.intent.action.real_virtual_button_switch");
        sendBroadcast(intent);
        setCurrentFunction(target);
    }

    /**
     * 实体按键开关
     */
    private CompoundButton.OnCheckedChangeListener mOnRealFunctionChangeListener = (CompoundButton buttonView, boolean isChecked) -> {
        // Changes are ignored only when the setting is exactly "virtual"; a missing value lets the
        // change through.
        String tempValue = Settings.System.getString(getContentResolver(), "agold_select_nav_or_realbtn_preference");
        if (VALUE_VIRTUAL.equals(tempValue))
            return;
        setRealSwitched(isChecked);
    };

    /**
     * 判断当前是否是实体按键
     *
     * @return 返回值不为0时，表明实体按键功能打开
     */
    public boolean isRealSwitched() {
        // A missing or empty value counts as "0"; any other non-"0" string counts as switched on.
        final String INIT = "0";
        String realTemp = Settings.System.getString(getContentResolver(), "agold_virtualkey_status");
        if (TextUtils.isEmpty(realTemp)) realTemp = INIT;
        return !realTemp.equals(INIT);
    }

    /**
     * 修改实体按键生效广播，Systemui中监听此广播以便隐藏和显示虚拟按键
     *
     * @param switched
     */
    public void setRealSwitched(boolean switched) {
        // Sends the new status as a string extra of "1" or "0", then stores the same string in
        // Settings.System.
        Intent i = new Intent("agold_virtualkey_status");
        String status = switched ? "1" : "0";
        i.putExtra("status", status);
        sendBroadcast(i);
        Settings.System.putString(getContentResolver(), "agold_virtualkey_status", status);
    }

    /**
     * Re-reads the setting when it arrives instead of using the intent's contents.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String currentNRFunc = Settings.System.getString(getContentResolver(), "agold_select_nav_or_realbtn_preference");
            setCurrentFunction(currentNRFunc);
        }
    };


    /**
     * The setting is written only when the chosen layout differs from the current one; with the
     * layout at 2, tapping item1 writes 1, and tapping item2 writes nothing.
     */
    private View.OnClickListener mOnLayoutItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentLayout = targetLayout;
            clearChecked();
            switch (v.getId()) {
                case R.id.item1:
                    targetLayout = 1;
                    cbs[0].setChecked(true);
                    break;
                case R.id.item2:
                    targetLayout = 2;
                    cbs[1].setChecked(true);
                    break;
                default:
                    targetLayout = 1;
                    cbs[0].setChecked(true);
                    break;
            }

            if (currentLayout != targetLayout) {
                Settings.System.putInt(getContentResolver(),
                        "agold_navigation_layout_type", targetLayout);
            }
        }
    };

    /**
     * The two layout buttons are cleared by hand before one is checked, which keeps them
     * exclusive.
     */
    protected void clearChecked() {
        for (RadioButton c : cbs) {
            c.setChecked(false);
        }
    }

    /**
     * Filled in onCreate after the pinned-screen check; targetLayout stays 0 until onResume reads
     * the stored layout.
     */
    private RadioButton[] cbs = new RadioButton[2];
    private LinearLayout[] items = new LinearLayout[2];
    private int targetLayout = 0;
    /**
     * 统一设置没有按键机器，手势功能是否支持的属性
     */
    private boolean useGesture = SystemProperties.getBoolean("ro.gesture.button", false);

    //在小窗口模式下自动关闭
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // The screen closes as soon as multi-window mode changes in either direction.
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending delayed mode messages so none runs after the activity is destroyed.
        if (mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
