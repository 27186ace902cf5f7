/*
 * Each test gets a freshly started FriendsActivity from GameHarness in setUp, and tearDown stops
 * it, so no UI state carries over. The tests call static BigFishNativeBridge methods directly, as
 * native code would, then run the looper with GameHarness.idle so that posted UI work happens.
 * They then check dialogs, views added to the top layout, the engine's text field and the answers
 * returned. idle(0) runs only the tasks already due, without moving the clock.
 */
package com.ralverex.bigfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverex.FriendsActivity;
import com.ralverex.GameHarness;
import com.telvator.bfglib.bfgManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * The main game activity's start and the bridge calls the native game
 * makes on it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest
{
    private FriendsActivity _game;

    @Before
    public void setUp()
    {
        ShadowLog.stream = System.out;
        _game = GameHarness.startGame();
    }

    @After
    public void tearDown()
    {
        GameHarness.stopGame();
    }

    @Test
    public void gameActivityStartsTheEngineAndTheSdk()
    {
        // The engine's static activity reference must be the activity the harness started.
        assertSame(_game, Cocos2dxActivity.getActivity());
        // Throws UnsatisfiedLinkError unless the native game library is loaded.
        BigFishNativeBridge.nativeIsPurchased();
        // A trial game (is_full_game false) has a purchase controller.
        assertNotNull(BigFishController.GetInstance().GetPurchaseController());
        // The SDK is initialised and bound to the game activity, and it sees the activities as
        // resumed.
        assertTrue(bfgManager.isInitialized());
        assertSame(_game, bfgManager.getParentViewController());
        assertTrue(bfgManager.activitiesStateResumed());
    }

    @Test
    public void saveWallpaperShowsSuccessOrError() throws Exception
    {
        // An 8×8 image encoded by ImageIO gives valid JPEG bytes; the three-byte array below
        // cannot be decoded, so the second call shows the error dialog.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpg);

        BigFishNativeBridge.SaveWallpaperJpg(jpg.toByteArray());
        // The dialog is shown by posted work, so the looper must run before it is checked.
        GameHarness.idle(0);
        assertDialog(R.string.BFG_SUCCESS, R.string.CE_SET_WALLPAPER_SAVE_SUCCESS);

        BigFishNativeBridge.SaveWallpaperJpg(new byte[] { 1, 2, 3 });
        GameHarness.idle(0);
        assertDialog(R.string.BFG_ERROR, R.string.CE_SET_WALLPAPER_SAVE_SUCCESS_NOT);
    }

    @Test
    public void queriesAnswerFromPackageResourcesAndDevice()
    {
        assertEquals("1.0", BigFishNativeBridge.GetGameVersion());
        // The host gives no process memory figures: the query falls back to 0 without failing.
        assertEquals(0, BigFishNativeBridge.GetMemoryUsageInKb());
        assertFalse(BigFishNativeBridge.IsFullGame());
        assertFalse(BigFishNativeBridge.IsDebugDefined());
        assertTrue(BigFishNativeBridge.IsInternetConnectionPresent());

        // Clearing the active network turns the connection query to false.
        ConnectivityManager connectivity = (ConnectivityManager) _game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(BigFishNativeBridge.IsInternetConnectionPresent());
    }

    @Test
    public void longOperationSpinnerShowsTurnsAndHides() throws Exception
    {
        FrameLayout topLayout = _game.getTopLayout();
        // The spinner is appended last, so it is found at index childCount.
        int childCount = topLayout.getChildCount();

        // The UI calls run at once on the UI thread; the host plays a view animation to its end
        // whenever the looper runs, so the fades are checked before that.
        BigFishNativeBridge.ShowLongOperationUI(false);
        // The false form adds the spinner with no fade animation.
        ImageView spinner = (ImageView) topLayout.getChildAt(childCount);
        assertNull(spinner.getAnimation());
        GameHarness.idle(0);
        Drawable firstFrame = spinner.getDrawable();
        // The frames follow the wall clock.
        Thread.sleep(150);
        GameHarness.idle(50);
        assertNotSame(firstFrame, spinner.getDrawable());

        BigFishNativeBridge.HideLongOperationUI(false);
        // The non-fading hide removes the spinner at once.
        assertEquals(childCount, topLayout.getChildCount());

        // The no-argument forms fade: in on show, out on hide, removed when the fade ends.
        BigFishNativeBridge.ShowLongOperationUI();
        spinner = (ImageView) topLayout.getChildAt(childCount);
        assertTrue(spinner.getAnimation() instanceof AlphaAnimation);
        GameHarness.idle(0);

        BigFishNativeBridge.HideLongOperationUI();
        assertTrue(spinner.getAnimation() instanceof AlphaAnimation);
        // The fading hide keeps the view until its fade ends; 400 ms of looper time plays the fade
        // out and the view is removed.
        assertEquals(childCount + 1, topLayout.getChildCount());
        GameHarness.idle(400);
        assertEquals(childCount, topLayout.getChildCount());
    }

    @Test
    public void keyboardPropertiesLimitTheEngineTextField()
    {
        EditText text = _game.getGLSurfaceView().getCocos2dxEditText();

        // Limit 10 without the filter: "abcdefghijk", 11 chars, is cut to the first 10, while the
        // dot and the space are kept.
        BigFishNativeBridge.SetKeyboardProperties(10, false);
        GameHarness.idle(0);
        text.setText("abcdefghijk");
        assertEquals("abcdefghij", text.getText().toString());
        text.setText("a.b c");
        assertEquals("a.b c", text.getText().toString());

        // With the filter on, the dot, space and "!" are dropped: "a.b c!d" becomes "abcd".
        BigFishNativeBridge.SetKeyboardProperties(10, true);
        GameHarness.idle(0);
        text.setText("a.b c!d");
        assertEquals("abcd", text.getText().toString());
        // dropped characters do not count toward the length
        text.setText("a-b-c-d-e-f-g-h-i-j-k");
        // 11 letters and 10 hyphens: the hyphens go first, then the limit keeps the first 10
        // letters.
        assertEquals("abcdefghij", text.getText().toString());
    }

    private void assertDialog(int titleId, int messageId)
    {
        // Compares the newest dialog's title and message with resource strings, then dismisses it
        // so it is not left showing for the next check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(_game.getString(titleId), shadowOf(dialog).getTitle().toString());
        assertEquals(_game.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }
}
