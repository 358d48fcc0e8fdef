/*
 * Drives the More tab of a logged-in driver through the app's real rows, dialogs and pages, and
 * checks both what the rows show and what the backend's state holds afterwards. Every test gets
 * its AppRun either from openMore or by starting one itself, so it can change the seeded backend
 * state before login; tearDown then stops that run. Rows are reached by the fixed adapter
 * positions below, and dialogs are found by a string they show. Because fetches finish later than
 * the taps that cause them, results are awaited by polling with AppRun.waitFor. Some tests pause
 * and resume the main activity to make the tab fetch again.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.NotificationModel;
import hk.renronor.smv.androiddriver.bg.objects.exception.DeliberatelyException;
import hk.renronor.smv.androiddriver.ui.activities.CameraActivity;
import hk.renronor.smv.androiddriver.ui.activities.GalleryActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.MoreItemViewHolder;
import hk.renronor.smv.androidlibrary.bg.objects.events.FirebaseTokenChangeEvent;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

import backend.State;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The More tab as the driver uses it after login, against the backend stand-in: its info rows,
 * settings and account pages, each through the rows, dialogs and pages of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    // Adapter positions of the rows (each section starts with its header).
    private static final int VERSION = 5, PUSH = 6, LOCATION = 7, TEST_NOTIFICATION = 8, SERVICES = 10, PROFILE = 11,
            PAIRING = 12, DOCUMENTS = 13, FONT = 15, NOTIFY_LEVEL2 = 18, CALL = 23;

    /**
     * Set either by openMore or by a test that seeds the backend before opening the tab; null
     * means no run was started and tearDown has nothing to stop.
     */
    private AppRun mRun;
    private MainActivity mMain;
    private MoreFragment mMore;

    @After
    public void tearDown() {
        // A test that fails before anything starts leaves this null, which is why the stop is
        // guarded.
        if (mRun != null) mRun.stop();
    }

    /** Logged in, on the More tab. */
    private void openMore() {
        // Keeps a run the test already started, so the changes it made to the backend state are in
        // place when the login fetches them.
        if (mRun == null) mRun = AppRun.start();
        mMain = mRun.login();
        // Bottom item 4 opens the More tab, and its fragment is then looked up by tag in the main
        // activity's fragment store.
        AppRun.tap(mMain.findViewById(R.id.llMenuBottomItem4));
        mMore = (MoreFragment) mMain.getFragmentStore().findFragmentByTag("mainactivity:fragmentmore");
        assertTrue(mMore.isVisible());
    }

    private MoreItemViewHolder row(int position) {
        // The list goes through HomeTest.laidOut before the lookup, because only laid-out
        // positions have view holders.
        RecyclerView list = HomeTest.laidOut(mMore.getView().findViewById(R.id.rvList));
        // The position is one of the constants above, so a row added or removed above it moves
        // every later constant.
        return (MoreItemViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private String value(int position) {
        // Reads the row's value column, which may still be empty until the fetch that fills it has
        // come back.
        return row(position).valueTextView.getText().toString();
    }

    private static MaterialDialog dialog(int text) {
        // The dialog is matched by a resource string it shows, then cast to MaterialDialog so its
        // buttons and list can be reached.
        return (MaterialDialog) AppRun.dialogWith(string(text));
    }

    private static void ok(MaterialDialog dialog) {
        AppRun.tap(DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE));
    }

    private static void pick(MaterialDialog dialog, int index) {
        // Taps the list item at this index in the dialog's RecyclerView, after laying the list out
        // so that the index has a view holder.
        AppRun.tap(HomeTest.laidOut(DialogListExtKt.getRecyclerView(dialog)).findViewHolderForAdapterPosition(index).itemView);
    }

    /**
     * Lets tests assert that a dialog is absent: the AssertionError that AppRun.dialogWith raises
     * when no such dialog shows is turned into false here.
     */
    private static boolean shows(int text) {
        try {
            return AppRun.dialogWith(string(text)) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Resumes the screen (it refetches) until the accepted services are in again. */
    private void resumeUntilServicesIn() {
        // Clearing the value first means the wait below succeeds only on text bound by the new
        // fetch, not on the old binding.
        row(SERVICES).valueTextView.setText("");
        mRun.main.pause().resume();
        AppRun.waitFor(() -> !value(SERVICES).isEmpty());
    }

    /** Resumes the screen until its profile is in again: the hotline list opens only then. */
    private void resumeUntilProfileIn() {
        mRun.main.pause().resume();
        AppRun.waitFor(() -> {
            // The hotline row is tapped again on each poll, because a tap made before the profile
            // is in does not open the list.
            AppRun.tap(row(CALL).layout);
            return shows(R.string.more_call_title);
        });
        // Dismissed so that the caller's next shows check starts with no dialog open.
        dialog(R.string.more_call_title).dismiss();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void versionRowAndTheSeventhTapCrashes() {
        openMore();
        assertEquals("Version 1.2.17/CV", value(VERSION));
        // Six taps in all (i runs from 1 to 6) count up without any visible effect.
        for (int i = 1; i < 7; i++) AppRun.tap(row(VERSION).layout);
        // The seventh tap throws DeliberatelyException, and it surfaces through the tap.
        assertThrows(DeliberatelyException.class, () -> AppRun.tap(row(VERSION).layout));
    }

    @Test
    public void pushStatusAndLatestLocationRows() {
        // No push token yet, as after an install (this host keeps the app's bus between tests).
        EventBus.getDefault().removeStickyEvent(FirebaseTokenChangeEvent.class);
        // The push row is read while the token is still absent, so it shows the "no" text.
        openMore();
        assertEquals(string(R.string.more_info_pushtoken_no), value(PUSH));
        // The token and the location update arrive after the rows were bound. Switching to tab 1
        // and back rebinds them with the new values.
        AppRun.newPushToken("token-more");
        mRun.fix(22.30151, 114.17232);
        AppRun.tap(mMain.findViewById(R.id.llMenuBottomItem1));
        AppRun.tap(mMain.findViewById(R.id.llMenuBottomItem4));
        assertEquals(string(R.string.more_info_pushtoken_yes), value(PUSH));
        // The location row ends with the two coordinates at five decimals, exactly as they were
        // passed in.
        assertTrue(value(LOCATION), value(LOCATION).endsWith("(22.30151, 114.17232)"));
    }

    @Test
    public void testNotificationsTheSecondTenSecondsLater() {
        openMore();
        AppRun.tap(row(TEST_NOTIFICATION).layout);
        // Confirming the description dialog posts the first test notification at once and
        // schedules the second on the main looper.
        ok(dialog(R.string.more_info_test_notification_description));
        String first = string(R.string.more_info_test_notification_notification_1);
        String second = string(R.string.more_info_test_notification_notification_2);
        assertEquals(List.of(first), orderNotifications());
        // After 9 idle seconds only the first notification exists. One more second, 10 in all,
        // brings the second, which pins the delay to exactly ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(List.of(first), orderNotifications());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(first, second), orderNotifications());
    }

    /** The texts of the notifications shown on the order channel of the Level1 setting, oldest first. */
    private List<String> orderNotifications() {
        NotificationManager manager = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is "order_" followed by the current Level1 item setting, so notifications
        // on the channels of other levels are left out.
        String channel = "order_" + NotificationModel.getItemSetting(mMain, NotificationModel.NotificationSettingItem.Level1);
        // The shadow manager returns every notification it holds. Filtering by channel and reading
        // EXTRA_TEXT leaves only the texts, which are sorted alphabetically.
        return shadowOf(manager).getAllNotifications().stream().filter(n -> channel.equals(n.getChannelId()))
                .map(n -> n.extras.getString(Notification.EXTRA_TEXT)).sorted().collect(Collectors.toList());
    }

    @Test
    public void firstLaunchPromptsForServicesOnceThenTheRowChangesThem() {
        openMore();
        // The services value fills only once the fetch on opening has come back, and the
        // first-launch picker comes up along with it.
        AppRun.waitFor(() -> !value(SERVICES).isEmpty());
        // Seeded: services 1 and 3. The picker came up by itself after the install.
        MaterialDialog picker = dialog(R.string.more_item_service_title);
        // Index 1 is service 2. It is appended after the seeded services 1 and 3, so the saved
        // list becomes 1, 3, 2.
        pick(picker, 1);
        ok(picker);
        AppRun.waitFor(() -> string(R.string.more_update_service_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(1, 3, 2), mRun.backend.state.accounts.get(1L).acceptServices);
        // Names follow the saved order: 1 is Driver helps carry, 3 is Pets and 2 is Upstairs
        // delivery.
        assertEquals("Driver helps carry, Pets, Upstairs delivery", value(SERVICES));

        resumeUntilServicesIn();
        // After a refetch the picker does not come up by itself again; from here on only the row
        // opens it.
        assertFalse(shows(R.string.more_item_service_title));
        AppRun.tap(row(SERVICES).layout);
        picker = dialog(R.string.more_item_service_title);
        // Index 0 is service 1, which is already chosen, so picking it deselects it and leaves
        // services 2 and 3.
        pick(picker, 0);
        ok(picker);
        AppRun.waitFor(() -> !value(SERVICES).contains("Driver helps carry"));
        assertEquals(List.of(2, 3), mRun.backend.state.accounts.get(1L).acceptServices);
        // The order is now 2, 3, so Upstairs delivery comes before Pets.
        assertEquals("Upstairs delivery, Pets", value(SERVICES));
    }

    @Test
    public void profileRefusedChangeShowsItsReasonAndAUsernameChangeRestarts() {
        // Started here, rather than in openMore, so that account 2 exists before login; its
        // username is the one the change will clash with.
        mRun = AppRun.start();
        State.Account other = new State.Account();
        other.id = 2;
        other.username = "driver2";
        mRun.backend.state.accounts.put(other.id, other);
        openMore();
        AppRun.tap(row(PROFILE).layout);
        ProfileFragment profile = (ProfileFragment) mMain.getFragmentStore().findFragmentByTag("morefragment:fragmentprofile");
        InputText username = profile.getView().findViewById(R.id.itUsername);
        // Waits until the fetched profile has filled the form, so the edits below are made on top
        // of the loaded data.
        AppRun.waitFor(() -> "driver1".equals(username.getEditText().getText().toString()));

        username.getEditText().setText("driver2");
        AppRun.tap(profile.getView().findViewById(R.id.btnSubmit));
        AppRun.waitFor(() -> shows(R.string.fragment_profile_submit_error_duplicated_username));
        ok(dialog(R.string.fragment_profile_submit_error_duplicated_username));
        // The refused change leaves account 1's stored username as it was.
        assertEquals("driver1", mRun.backend.state.accounts.get(1L).username);

        username.getEditText().setText("driver9");
        AppRun.tap(profile.getView().findViewById(R.id.btnSubmit));
        // A change the backend accepts is applied by a restart: the toast shows and the main
        // activity is finishing.
        AppRun.waitFor(() -> string(R.string.fragment_profile_submit_restart_apply).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mMain.isFinishing());
        // The restarted app asks for the new login.
        assertNull(mRun.relaunch());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The new username logs in with the account's unchanged password.
        assertNotNull(mRun.login("driver9", "password1"));
    }

    @Test
    public void pairingCodeShownAndReset() {
        openMore();
        // The row shows the code that the seeded account carries.
        assertEquals("482913", value(PAIRING));
        AppRun.tap(row(PAIRING).layout);
        ok(dialog(R.string.more_update_pairing_code_message));
        AppRun.waitFor(() -> string(R.string.more_update_pairing_code_success).equals(ShadowToast.getTextOfLatestToast()));
        String code = mRun.backend.state.accounts.get(1L).code;
        // Any new value passes. The test only checks that the code differs from the seeded one and
        // that the row shows what the backend stored.
        assertTrue(code, !"482913".equals(code));
        assertEquals(code, value(PAIRING));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void verificationPhotosFromTheCameraAndTheGallery() throws Exception {
        // As on a device, the public folders lie in the shared storage (the host keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        openMore();
        AppRun.tap(row(DOCUMENTS).layout);
        View page = mMain.getFragmentStore().findFragmentByTag("morefragment:fragmentvalidation").getView();
        // Waits until the page's main view is visible before tapping its photo buttons.
        AppRun.waitFor(() -> page.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);

        // The vehicle licence from the camera: the camera app writes its photo where it is asked to.
        AppRun.tap(page.findViewById(R.id.ivLicenseCamera));
        // The tap starts CameraActivity. The test builds it from that intent, then reads the
        // capture intent the activity started for a result.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writing the JPEG to the EXTRA_OUTPUT URI plays the camera's part, which is why the
        // result below carries no data.
        try (OutputStream out = camera.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg());
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        AppRun.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivLicenseRemove).getVisibility());
        // One photo is not enough; submit stays disabled until the body photo is in as well.
        assertFalse(page.findViewById(R.id.btnSubmit).isEnabled());

        // The body photo from the gallery: the picker hands back a document it lets the app read.
        AppRun.tap(page.findViewById(R.id.ivBodyGallery));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // This URI takes the place of the one a document picker hands back; its content comes from
        // the supplier registered below.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        byte[] photo = jpeg();
        // The supplier builds a new stream on each call, so the app can read the document more
        // than once.
        shadowOf(gallery.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(photo));
        // The result carries the document as data, together with the read grant a picker adds.
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        AppRun.idle();
        assertTrue(page.findViewById(R.id.btnSubmit).isEnabled());

        AppRun.tap(page.findViewById(R.id.btnSubmit));
        AppRun.waitFor(() -> page.findViewById(R.id.llBodyUploaded).getVisibility() == View.VISIBLE);
        // Both photos reached account 1, keyed by their kind.
        assertEquals(Set.of("BodyPhoto", "LicensePhoto"), mRun.backend.state.accounts.get(1L).photos.keySet());
    }

    private static byte[] jpeg() {
        // A solid blue 640x480 bitmap. The test's NATIVE graphics mode makes compress write real
        // JPEG bytes, here at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void fontSizeRestartsTheAppWithTheNewScale() {
        openMore();
        AppRun.tap(row(FONT).layout);
        // The size list is found by the text of one of its entries.
        MaterialDialog sizes = dialog(R.string.more_fontscale_xl);
        // Index 3 is the size whose font scale reads 1.25 after the relaunch.
        pick(sizes, 3);
        ok(sizes);
        // The toast is read at once; the restart the toast announces happens on relaunch.
        assertEquals(string(R.string.more_fontscale_change_restart_apply), ShadowToast.getTextOfLatestToast());
        MainActivity restarted = mRun.relaunch();
        // fontScale is a float, so it is compared within a tolerance of 0.001.
        assertEquals(1.25f, restarted.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void notificationVibrationAndSoundPerItem() {
        openMore();
        // The code and services fetched on opening rebind the rows; a row tapped before that may be another's.
        AppRun.waitFor(() -> !value(SERVICES).isEmpty() && !value(PAIRING).isEmpty());
        // Row 18 is the Level2 notification item; its tap chains two dialogs.
        AppRun.tap(row(NOTIFY_LEVEL2).layout);
        // The vibration list comes first, and confirming it opens the sound list. Each dialog is
        // found by one of its entries.
        MaterialDialog vibration = dialog(R.string.more_notify_vibrate_short);
        pick(vibration, 1);
        ok(vibration);
        MaterialDialog sound = dialog(R.string.more_notify_sound_alarm);
        pick(sound, 2);
        ok(sound);
        assertEquals(string(R.string.more_notify_change_applied), ShadowToast.getTextOfLatestToast());
        // The row joins the chosen vibration and sound names with a comma and a space.
        assertEquals(string(R.string.more_notify_vibrate_short) + ", " + string(R.string.more_notify_sound_alarm), value(NOTIFY_LEVEL2));
    }

    @Test
    public void callACarrierHotline() {
        openMore();
        // The carriers' numbers come with the profile, which More fetches when it opens.
        AppRun.waitFor(() -> {
            AppRun.tap(row(CALL).layout);
            return shows(R.string.more_call_title);
        });
        MaterialDialog carriers = dialog(R.string.more_call_title);
        pick(carriers, 0);
        // Picking a carrier places the call directly with ACTION_CALL, using the first carrier's
        // number.
        Intent call = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:23456789", call.getDataString());
    }

    @Test
    public void callWithoutAnyCarrierRelationSaysThereIsNoNumber() {
        mRun = AppRun.start();
        // With no carrier relations the fetched profile has no hotline numbers.
        mRun.backend.state.accounts.get(1L).carrierRelations.clear();
        openMore();
        AppRun.waitFor(() -> {
            AppRun.tap(row(CALL).layout);
            // Tapped on each poll until the no-number toast appears. After that, no hotline list
            // dialog may be showing.
            return string(R.string.more_call_empty).equals(ShadowToast.getTextOfLatestToast());
        });
        assertFalse(shows(R.string.more_call_title));
    }

    @Test
    public void profilePasswordsThatDifferAreRefusedBeforeSending() {
        openMore();
        AppRun.tap(row(PROFILE).layout);
        View page = mMain.getFragmentStore().findFragmentByTag("morefragment:fragmentprofile").getView();
        // Waits until the profile page's main view is visible before typing into it.
        AppRun.waitFor(() -> page.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
        ((InputText) page.findViewById(R.id.itPassword)).getEditText().setText("password2");
        ((InputText) page.findViewById(R.id.itRePassword)).getEditText().setText("password3");
        AppRun.tap(page.findViewById(R.id.btnSubmit));
        // The refusal is a toast that contains the re-password text; the toast itself is passed as
        // the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(string(R.string.fragment_profile_repassword)));
        // No please-wait dialog shows, so no request was started.
        assertFalse(shows(R.string.common_please_wait));
    }

    @Test
    public void relationExpiryReminderShownOncePerChange() {
        mRun = AppRun.start();
        State.CarrierRelation relation = mRun.backend.state.accounts.get(1L).carrierRelations.get(0);
        // Backend times are in seconds here, 86400 per day, so the relation's type expires three
        // days after the backend's now.
        relation.typeValidTo = mRun.backend.state.now() + 3 * 86400;
        openMore();
        AppRun.waitFor(() -> shows(R.string.more_relationshipremind_title));
        ok(dialog(R.string.more_relationshipremind_title));

        resumeUntilProfileIn();
        // A refetch with the same expiry does not show the reminder a second time.
        assertFalse(shows(R.string.more_relationshipremind_title));
        // Moving the expiry by one day counts as a change, so the next refetch shows the reminder
        // again.
        relation.typeValidTo += 86400;
        resumeUntilProfileIn();
        assertTrue(shows(R.string.more_relationshipremind_title));
    }
}
