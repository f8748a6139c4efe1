/*
 * Drives MainActivity's BrainNative bridge through Host to check three consent-bound areas:
 * accepting, choosing guest mode and revoking the legal terms; the window colour set by the
 * appearance and board themes; and saved per-game checkpoints. Each test launches a fresh activity
 * and reads results straight from shared preferences, the shadow notification manager or the
 * content view's background, so the assertions check stored state rather than what the page shows.
 */
package cn.rentalio.brain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Consent, appearance and game checkpoints through the bridge. */
public class ConsentTest extends Host {
    @Test public void acceptGuestAndRevoke() throws Exception {
        MainActivity activity = launch().get();
        // Before any acceptance the stored version is empty, and accepting a version other than
        // ConsentState.VERSION is refused with false.
        assertEquals("", bridge(activity, "legalVersion"));
        assertEquals(false, bridge(activity, "acceptLegal", "2020-01-01-v1"));
        assertEquals(true, bridge(activity, "chooseGuest"));
        assertTrue(ConsentState.guest(activity));
        // Accepting the current version ends guest mode, after which choosing guest again is
        // refused.
        assertEquals(true, bridge(activity, "acceptLegal", ConsentState.VERSION));
        assertEquals(ConsentState.VERSION, bridge(activity, "legalVersion"));
        assertFalse(ConsentState.guest(activity));
        assertEquals(false, bridge(activity, "chooseGuest"));
        // Revoking clears usage records, WeChat state, notifications and the old reminder flag.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BrainNotifications.prefs(activity).edit().putBoolean("shortcut", true).commit();
        BrainNotifications.sync(activity);
        // With the permission granted and the shortcut switched on, sync posts exactly one
        // notification, which the revoke below must remove.
        assertEquals(1, shadowOf(BrainNotifications.manager(activity)).size());
        assertEquals(true, bridge(activity, "recordInsight", "{\"kind\":\"page_view\",\"page\":\"home\"}"));
        activity.getSharedPreferences("wechat_payment", Context.MODE_PRIVATE).edit().putString("result", "x").commit();
        // This flag lives in the reminder screen's own prefs, not in BrainNotifications' prefs, so
        // revoking has to reach both stores.
        ReminderSettingsActivity.prefs(activity).edit().putBoolean("enabled", true).commit();
        assertEquals(true, bridge(activity, "revokeLegal"));
        assertEquals("", bridge(activity, "legalVersion"));
        assertTrue(activity.getSharedPreferences("optional_insights", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(activity.getSharedPreferences("wechat_payment", Context.MODE_PRIVATE).getAll().isEmpty());
        // The default passed is true, so this passes only if revoking wrote false for the key
        // rather than leaving it set.
        assertFalse(BrainNotifications.prefs(activity).getBoolean("shortcut", true));
        assertEquals(0, shadowOf(BrainNotifications.manager(activity)).size());
        assertFalse(ReminderSettingsActivity.prefs(activity).getBoolean("enabled", true));
    }

    @Test public void appearanceAndBoardThemesColourTheWindow() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertEquals(false, bridge(activity, "isSystemDark"));
        // The colour expected from a fresh launch while the system is not in night mode.
        assertEquals(0xFFEAF3F9, colour(activity));
        bridge(activity, "setAppearance", "dark");
        assertEquals(0xFF111B25, colour(activity));
        bridge(activity, "setBoardTheme", "gomoku");
        // A board theme overrides the appearance colour, and the WebView's own background is given
        // the same colour.
        assertEquals(0xFF1B2420, colour(activity));
        assertEquals(0xFF1B2420, shadowOf(web(activity)).getBackgroundColor());
        bridge(activity, "setBoardTheme", "chess");
        assertEquals(0xFF111B25, colour(activity));
        // An appearance name the bridge does not accept leaves the stored preference at its
        // previous value.
        bridge(activity, "setAppearance", "sepia");
        assertEquals("dark", AppTheme.preference(activity));
        // Following the system: a switch to night mode recolours and tells the page.
        bridge(activity, "setAppearance", "system");
        assertEquals(0xFFEAF3F9, colour(activity));
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(app().getResources().getConfiguration());
        // The activity object survives the configuration change, so it handles night mode itself
        // and is not recreated.
        assertSame(activity, controller.get());
        assertEquals(true, bridge(activity, "isSystemDark"));
        assertEquals(0xFF111B25, colour(activity));
        assertTrue(lastScript(activity).contains("brain-appearance"));
    }

    /**
     * Reads the content view's background, which must be a ColorDrawable, or the cast throws.
     */
    private static int colour(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor();
    }

    @Test public void checkpointsNeedConsentAndAKnownGame() throws Exception {
        MainActivity activity = launch().get();
        // Writing a checkpoint before consent is refused.
        assertEquals(false, bridge(activity, "writeChessState", "gomoku", "{}"));
        accept(activity);
        assertEquals(true, bridge(activity, "writeChessState", "gomoku", "{\"move\":3}"));
        assertEquals("{\"move\":3}", bridge(activity, "readChessState", "gomoku"));
        // A game name outside the accepted set is refused for writing and reads back as null.
        assertEquals(false, bridge(activity, "writeChessState", "chess", "{}"));
        assertNull(bridge(activity, "readChessState", "chess"));
        // The size limit is inclusive: 250,000 characters are stored, one more is refused.
        assertEquals(false, bridge(activity, "writeChessState", "xiangqi", "x".repeat(250_001)));
        assertEquals(true, bridge(activity, "writeChessState", "xiangqi", "x".repeat(250_000)));
        // Writing null removes the stored state, so the read below returns null.
        assertEquals(true, bridge(activity, "writeChessState", "gomoku", null));
        assertNull(bridge(activity, "readChessState", "gomoku"));
        bridge(activity, "revokeLegal");
        // Revoking consent also drops the checkpoints stored before it.
        assertNull(bridge(activity, "readChessState", "xiangqi"));
    }
}
