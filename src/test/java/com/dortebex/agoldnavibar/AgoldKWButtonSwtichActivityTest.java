/*
 * Robolectric tests that drive AgoldKWButtonSwtichActivity through clicks, dialog answers and
 * broadcasts, then check what it writes to shared preferences, Settings.System and
 * Settings.Global, and which broadcasts it sends. Each test seeds system properties, preferences
 * or settings before start(), because the screen reads them while it is being set up. Switching
 * between virtual keys and gestures is deferred, so those tests call settle() to run delayed
 * main-looper tasks before asserting, while click() only runs tasks already due. The read helpers
 * return -1 or null for values never written, so a test can prove that a write did not happen.
 */
package com.dortebex.agoldnavibar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgoldKWButtonSwtichActivityTest {
    /**
     * Settings.System key holding "real" or "virtual" as these tests write it; while unset the
     * screen behaves as the virtual choice, as the cancel test's label shows.
     */
    private static final String KEY_TYPE = "agold_select_nav_or_realbtn_preference";
    /**
     * Sent once when the key-type dialog is confirmed, and also received by the open screen, which
     * then refreshes itself.
     */
    private static final String SWITCH_ACTION = "agold.intent.action.real_virtual_button_switch";

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // A static of the activity that an earlier test's onResume may have set.
        AgoldKWButtonSwtichActivity.useAntiMissing = false;
    }

    /**
     * setup() runs the lifecycle through resume, so the values the screen restores in onResume are
     * already applied when the activity is returned.
     */
    private static Activity start() {
        return Robolectric.buildActivity(AgoldKWButtonSwtichActivity.class).setup().get();
    }

    /** Runs the 500 ms deferred updates and the messages they post in turn. */
    private static void settle() {
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /**
     * idle() runs only tasks due at the current clock time, so a deferred mode switch is still
     * pending afterwards; the virtual/gesture test relies on this to see that nothing is stored
     * before settle().
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CompoundButton button(Activity a, int id) {
        return (CompoundButton) a.findViewById(id);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The -1 default tells a key that was never written apart from a stored 0.
     */
    private int pref(String file, String key) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, -1);
    }

    private int global(String key) {
        return Settings.Global.getInt(resolver, key, -1);
    }

    /**
     * Counts every matching broadcast since the application was created; each test gets a fresh
     * application, so counts start at zero.
     */
    private long sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void opensAndRestoresTheScreen() {
        // The physical-button property is needed for the key-type row asserted at the end of this
        // test to be shown.
        ShadowSystemProperties.override("ro.nav_setting.phy_btn", "true");
        // Status 1 is the stored gesture mode; the virtual/gesture test shows the screen storing
        // it after the slippery switch is tapped.
        app.getSharedPreferences("virtual_btn", 0).edit().putInt("virtual_btn_status", 1).commit();
        // Status 2 is what the anti-missing switch stores when it is turned on.
        app.getSharedPreferences("anti_missing", 0).edit().putInt("anti_missing_status", 2).commit();
        // Status 5 is what tapping the right-back row stores.
        app.getSharedPreferences("gesture", 0).edit().putInt("right_back_status", 5).commit();
        Settings.System.putInt(resolver, "agold_navigation_layout_type", 1);
        Settings.System.putInt(resolver, "nav_hide_enable", 1);

        Activity a = start();

        assertTrue((a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(button(a, R.id.switch_slippery_btn).isChecked());
        assertFalse(button(a, R.id.switch_virtual_btn).isChecked());
        assertTrue(shown(a, R.id.agold_func_gesture));
        assertFalse(shown(a, R.id.agold_func_virtual));
        assertTrue(button(a, R.id.switch_anti_missing).isEnabled());
        assertTrue(button(a, R.id.switch_anti_missing).isChecked());
        // Restoring the switch also mirrors its state into Settings.Global, not only into the
        // view.
        assertEquals(1, global("use_anti_missing"));
        assertTrue(button(a, R.id.rb_right_back).isChecked());
        assertEquals(1, global("use_right_back_gesture"));
        assertTrue(button(a, R.id.layout1).isChecked());
        assertFalse(button(a, R.id.layout2).isChecked());
        assertTrue(button(a, R.id.switch_hiddable).isChecked());
        assertTrue(shown(a, R.id.agold_ll_key_type));
    }

    @Test
    public void keyTypeRowNeedsPhysicalButtonsAndNoGq() {
        // With no properties overridden, neither the key-type row nor its spacer is shown.
        Activity plain = start();
        assertFalse(shown(plain, R.id.agold_ll_key_type));
        assertFalse(shown(plain, R.id.agold_ll_key_type_spcace));

        ShadowSystemProperties.override("ro.nav_setting.phy_btn", "true");
        // A non-empty "ro.nav.gq" hides the row even when physical buttons are declared.
        ShadowSystemProperties.override("ro.nav.gq", "yes");
        assertFalse(shown(start(), R.id.agold_ll_key_type));
    }

    @Test
    public void switchesBetweenVirtualKeysAndGesturesAfterTheDelay() {
        Activity a = start();
        // With nothing stored, the screen opens in virtual-keys mode and writes status 0 on its
        // own.
        assertEquals(0, pref("virtual_btn", "virtual_btn_status"));

        click(a, R.id.switch_slippery_btn);
        // Still 0 right after the tap: the mode change waits for its delayed task.
        assertEquals(0, pref("virtual_btn", "virtual_btn_status"));
        settle();
        assertEquals(1, pref("virtual_btn", "virtual_btn_status"));
        assertFalse(button(a, R.id.switch_virtual_btn).isChecked());
        assertTrue(shown(a, R.id.agold_func_gesture));
        assertFalse(shown(a, R.id.agold_func_virtual));
        // Checked with "> 0" rather than an exact count, unlike the dismiss broadcast below, which
        // must be sent exactly once.
        assertTrue(sent("com.android.systemui.statusbar.SHOW_NAV_BLACK_LINE") > 0);

        click(a, R.id.switch_virtual_btn);
        settle();
        assertEquals(0, pref("virtual_btn", "virtual_btn_status"));
        assertFalse(button(a, R.id.switch_slippery_btn).isChecked());
        assertTrue(shown(a, R.id.agold_func_virtual));
        assertFalse(shown(a, R.id.agold_func_gesture));
        assertEquals(1, sent("com.android.systemui.statusbar.DISSMISS_NAV_BLACK_LINE"));
    }

    @Test
    public void antiMissingWorksInGestureModeOnly() {
        Activity a = start();
        CompoundButton anti = button(a, R.id.switch_anti_missing);
        View row = a.findViewById(R.id.anti_missing_view);
        // In virtual-keys mode the anti-missing switch is disabled and its row has a plain
        // ColorDrawable of that exact color.
        assertFalse(anti.isEnabled());
        assertEquals(0xffe9e9e9, ((ColorDrawable) row.getBackground()).getColor());

        click(a, R.id.switch_slippery_btn);
        settle();
        assertTrue(anti.isEnabled());
        // In gesture mode the row background becomes a GradientDrawable filled white.
        assertEquals(Color.WHITE, ((GradientDrawable) row.getBackground()).getColor().getDefaultColor());
        click(a, R.id.switch_anti_missing);
        assertEquals(1, global("use_anti_missing"));
        // Turning it on stores 2 and Global 1; turning it off stores 3 and Global 0.
        assertEquals(2, pref("anti_missing", "anti_missing_status"));
        click(a, R.id.switch_anti_missing);
        assertEquals(0, global("use_anti_missing"));
        assertEquals(3, pref("anti_missing", "anti_missing_status"));

        // Turned back on, then virtual keys are chosen: the screen unchecks and disables the
        // switch and leaves the same values as a manual switch-off.
        click(a, R.id.switch_anti_missing);
        click(a, R.id.switch_virtual_btn);
        settle();
        assertFalse(anti.isChecked());
        assertFalse(anti.isEnabled());
        assertEquals(0, global("use_anti_missing"));
        assertEquals(3, pref("anti_missing", "anti_missing_status"));
    }

    @Test
    public void backGestureSidesStayExclusive() {
        Activity a = start();
        // Back-gesture rows are used only after gesture mode has been entered and settled.
        click(a, R.id.switch_slippery_btn);
        settle();

        click(a, R.id.layout_left_back);
        assertTrue(button(a, R.id.rb_left_back).isChecked());
        // Choosing the left side stores 6 and sets its Global flag to 1.
        assertEquals(6, pref("gesture", "left_back_status"));
        assertEquals(1, global("use_left_back_gesture"));

        click(a, R.id.layout_sides_back_yes);
        assertTrue(button(a, R.id.rb_sides_back).isChecked());
        assertFalse(button(a, R.id.rb_left_back).isChecked());
        assertEquals(4, pref("gesture", "sides_back_status"));
        assertEquals(1, global("use_sides_back_gesture"));
        // The side that loses the selection stores its own selected value plus 100 (6 becomes 106)
        // and its Global flag drops to 0.
        assertEquals(106, pref("gesture", "left_back_status"));
        assertEquals(0, global("use_left_back_gesture"));

        click(a, R.id.layout_right_back);
        assertFalse(button(a, R.id.rb_sides_back).isChecked());
        assertEquals(5, pref("gesture", "right_back_status"));
        assertEquals(1, global("use_right_back_gesture"));
        // Likewise the sides choice goes from 4 to 104 when the right side takes over.
        assertEquals(104, pref("gesture", "sides_back_status"));
        assertEquals(0, global("use_sides_back_gesture"));
    }

    @Test
    public void hideSwitchWritesTheSetting() {
        Activity a = start();
        click(a, R.id.switch_hiddable);
        // Nothing is written before the first tap, which writes 1, so the hide switch starts off.
        assertEquals(1, Settings.System.getInt(resolver, "nav_hide_enable", -1));
        click(a, R.id.switch_hiddable);
        assertEquals(0, Settings.System.getInt(resolver, "nav_hide_enable", -1));
    }

    @Test
    public void everySwitchIsIgnoredWhileRealKeysAreSelected() {
        // With "real" stored, every handler below must do nothing.
        Settings.System.putString(resolver, KEY_TYPE, "real");
        Activity a = start();

        click(a, R.id.switch_hiddable);
        click(a, R.id.switch_slippery_btn);
        click(a, R.id.layout_left_back);
        // Settling also proves that no deferred mode switch was queued.
        settle();

        assertNull(Settings.System.getString(resolver, "nav_hide_enable"));
        // -1 rather than 0: in this mode the screen does not even write the startup status seen in
        // the virtual/gesture test.
        assertEquals(-1, pref("virtual_btn", "virtual_btn_status"));
        assertEquals(-1, pref("gesture", "left_back_status"));
        assertEquals(-1, global("use_left_back_gesture"));
        assertEquals(0, sent("com.android.systemui.statusbar.SHOW_NAV_BLACK_LINE"));
    }

    @Test
    public void keyLayoutIsWrittenOnlyWhenItChanges() {
        Activity a = start();
        // With no stored layout type, layout2 starts checked.
        assertTrue(button(a, R.id.layout2).isChecked());

        click(a, R.id.item2);
        // Tapping the layout that is already current writes nothing.
        assertNull(Settings.System.getString(resolver, "agold_navigation_layout_type"));

        click(a, R.id.item1);
        assertTrue(button(a, R.id.layout1).isChecked());
        assertFalse(button(a, R.id.layout2).isChecked());
        assertEquals(1, Settings.System.getInt(resolver, "agold_navigation_layout_type", -1));
    }

    /** Opens the screen with the key-type row shown, taps the row and answers the dialog. */
    private static Activity answerKeyTypeDialog(int which) {
        ShadowSystemProperties.override("ro.nav_setting.phy_btn", "true");
        Activity a = start();
        answerKeyTypeDialog(a, which);
        return a;
    }

    /** Taps the key-type row of an open screen and answers the dialog. */
    private static void answerKeyTypeDialog(Activity a, int which) {
        click(a, R.id.agold_ll_key_type);
        // which is an AlertDialog button constant such as BUTTON_POSITIVE; the latest dialog is
        // the one the row tap just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String keyTypeLabel(Activity a) {
        return ((TextView) a.findViewById(R.id.agold_tv_key_type)).getText().toString();
    }

    @Test
    public void keyTypeDialogOkSwitchesToRealKeysAndBack() {
        // Confirming from the unset state picks "real", sends one switch broadcast, updates the
        // label and swaps the virtual panel for the real-keys panel.
        Activity a = answerKeyTypeDialog(AlertDialog.BUTTON_POSITIVE);

        assertEquals("real", Settings.System.getString(resolver, KEY_TYPE));
        assertEquals(1, sent(SWITCH_ACTION));
        assertEquals(app.getString(R.string.agold_button_real), keyTypeLabel(a));
        assertFalse(shown(a, R.id.agold_func_virtual));
        assertTrue(shown(a, R.id.agold_func_real));

        // Confirming again on the same screen toggles back to "virtual".
        answerKeyTypeDialog(a, AlertDialog.BUTTON_POSITIVE);
        assertEquals("virtual", Settings.System.getString(resolver, KEY_TYPE));
        assertEquals(app.getString(R.string.agold_button_virtual), keyTypeLabel(a));
        assertTrue(shown(a, R.id.agold_func_virtual));
        assertFalse(shown(a, R.id.agold_func_real));
    }

    @Test
    public void realKeysPanelFollowsAGestureSwitchMadeOnScreen() {
        // Starts in stored gesture mode; the user then moves to virtual keys on screen before
        // choosing real keys, and the real-keys panel must still appear.
        app.getSharedPreferences("virtual_btn", 0).edit().putInt("virtual_btn_status", 1).commit();
        ShadowSystemProperties.override("ro.nav_setting.phy_btn", "true");
        Activity a = start();
        click(a, R.id.switch_virtual_btn);
        settle();

        answerKeyTypeDialog(a, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(a, R.id.agold_func_real));
        assertEquals(app.getString(R.string.agold_button_real), keyTypeLabel(a));
    }

    @Test
    public void keyTypeDialogCancelChangesNothing() {
        // Cancelling writes no key type, sends nothing and keeps the virtual label.
        Activity a = answerKeyTypeDialog(AlertDialog.BUTTON_NEGATIVE);

        assertNull(Settings.System.getString(resolver, KEY_TYPE));
        assertEquals(0, sent(SWITCH_ACTION));
        assertEquals(app.getString(R.string.agold_button_virtual), keyTypeLabel(a));
    }

    @Test
    public void switchBroadcastRefreshesTheScreen() {
        Activity a = start();
        assertTrue(shown(a, R.id.agold_func_virtual));

        // The stored type is changed first, since the refresh triggered by the broadcast reads it
        // from Settings.System.
        Settings.System.putString(resolver, KEY_TYPE, "real");
        app.sendBroadcast(new Intent(SWITCH_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shown(a, R.id.agold_func_virtual));
        assertEquals(app.getString(R.string.agold_button_real), keyTypeLabel(a));
    }

    @Test
    public void realKeysSwitchWritesAndBroadcastsTheStatus() {
        Activity a = start();
        // With the key type unset the real-keys switch is active: it stores "1" as a string and
        // broadcasts it in the "status" extra.
        click(a, R.id.agold_switch_real_btn);

        assertEquals("1", Settings.System.getString(resolver, "agold_virtualkey_status"));
        Intent sentIntent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "agold_virtualkey_status".equals(i.getAction())).findFirst().get();
        assertEquals("1", sentIntent.getStringExtra("status"));
    }

    @Test
    public void realKeysSwitchIsIgnoredOnlyWhileVirtualIsSelected() {
        Settings.System.putString(resolver, KEY_TYPE, "virtual");
        Activity a = start();
        // Only an explicit "virtual" blocks the switch: no setting is written and no status
        // broadcast is sent.
        click(a, R.id.agold_switch_real_btn);
        assertNull(Settings.System.getString(resolver, "agold_virtualkey_status"));
        assertEquals(0, sent("agold_virtualkey_status"));

        // The stored type is checked on each click, so changing it without reopening the screen
        // lets the next click write.
        Settings.System.putString(resolver, KEY_TYPE, "real");
        click(a, R.id.agold_switch_real_btn);
        assertEquals("0", Settings.System.getString(resolver, "agold_virtualkey_status"));
    }

    @Test
    public void upAndMultiWindowFinish() {
        Activity up = start();
        // The action bar's home (up) item finishes the screen.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());

        Activity multi = start();
        // Entering multi-window mode also finishes it.
        multi.onMultiWindowModeChanged(true, new Configuration());
        assertTrue(multi.isFinishing());
    }

    @Test
    public void pinnedScreenShowsToastAndFinishes() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);

        // Only create() is run, because finishing and the toast already happen there when the
        // screen is pinned.
        Activity a = Robolectric.buildActivity(AgoldKWButtonSwtichActivity.class).create().get();

        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.agui_toast_in_screen_pinned), ShadowToast.getTextOfLatestToast());
    }
}
