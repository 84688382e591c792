/*
 * Drives VerifyActivity under Robolectric. start() builds a resumed activity, and validate() sets
 * the nfc.server system property to a local port, types a code, clicks validate and pumps the main
 * looper until the progress spinner hides. The refusal test serves that port with the
 * LicenceServer stub, and the no-internet test uses a port with nothing listening. The other tests
 * check the launcher entry, MainActivity startup, and how AuxiliarMethods stores the language and
 * other preferences.
 */
package com.welrito.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import licenceserver.LicenceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {

    private final AuxiliarMethods auxiliarMethods = new AuxiliarMethods();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearServer() {
        // System properties are process-wide, so clearing after each test keeps one test's server
        // address from reaching the next.
        System.clearProperty("nfc.server");
    }

    private VerifyActivity start(Intent intent) {
        // setup() runs create, start and resume, so the layout is inflated and findViewById works
        // on the returned activity.
        return Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
    }

    private String message(VerifyActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewValidationResult)).getText().toString();
    }

    /** Types the code, presses validate and idles the main looper until the spinner hides. */
    private VerifyActivity validate(int port, String code) throws InterruptedException {
        System.setProperty("nfc.server", "http://127.0.0.1:" + port + "/nfc/index.php");
        VerifyActivity activity = start(new Intent());
        View spinner = activity.findViewById(R.id.progressBar);
        ((EditText) activity.findViewById(R.id.editTextEnterCode)).setText(code);
        activity.findViewById(R.id.validateButton).performClick();
        // This assertion requires that the request has not already finished inside performClick.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Polls at most 500 times at 20 ms, about 10 seconds: the sleep gives the request time to
        // run, and idling the main looper runs whatever result it posted there.
        for (int i = 0; i < 500 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still visible here means no reply was handled within the polling budget.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        return activity;
    }

    @Test
    public void theLauncherStartsVerifyShowingTheReasonWithTheSpinnerHidden() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.welrito.nfc");
        // The launcher intent must resolve to VerifyActivity, not MainActivity.
        assertEquals(VerifyActivity.class.getName(), launch.getComponent().getClassName());
        VerifyActivity activity = start(launch.putExtra("reason", "Your licence has ended"));
        assertEquals("Your licence has ended", message(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // Without a reason extra the result text stays empty.
        assertEquals("", message(start(new Intent())));
    }

    @Test
    public void theMainScreenStarts() {
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theLicenceServersRefusalIsShown() throws Exception {
        HttpServer server = LicenceServer.start(0);
        try {
            // The padded input must come back as plain ABC-123 in the stub's refusal, so the code
            // is trimmed before it is posted.
            VerifyActivity activity = validate(server.getAddress().getPort(), "  ABC-123 ");
            assertEquals("The code ABC-123 is not valid.", message(activity));
            // A refusal must not open any other screen.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noServerShowsNoInternet() throws Exception {
        int closedPort;
        // Port 0 makes the system choose a free port; closing the socket leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        VerifyActivity activity = validate(closedPort, "ABC-123");
        // A refused connection is reported with the no_internet string.
        assertEquals(activity.getString(R.string.no_internet), message(activity));
    }

    private String buttonWord() {
        return ((Button) start(new Intent()).findViewById(R.id.validateButton)).getText().toString();
    }

    @Test
    public void aSavedLanguageShowsOnTheNextStart() {
        // With no saved language the default English label shows; after lang=es is saved, a
        // freshly started activity shows the Spanish one.
        assertEquals("Validate", buttonWord());
        auxiliarMethods.accessConfigurationData("write", "lang", "es", context);
        assertEquals("Validar", buttonWord());
    }

    @Test
    public void changeLocaleAppliesAndStoresTheLanguage() {
        // changeLocale must both apply the locale to the context and save it under lang.
        auxiliarMethods.changeLocale("es", context);
        assertEquals("es", auxiliarMethods.accessConfigurationData("read", "lang", null, context));
        assertEquals("Validar", context.getString(R.string.validate));
    }

    @Test
    public void preferencesReadWhatWasWrittenNullWhenMissingAndEmptyForOtherActions() {
        auxiliarMethods.accessConfigurationData("write", "key", "value", context);
        assertEquals("value", auxiliarMethods.accessConfigurationData("read", "key", null, context));
        // A key never written reads back as null.
        assertNull(auxiliarMethods.accessConfigurationData("read", "missing", null, context));
        // Any action other than read or write gives an empty string, not null.
        assertEquals("", auxiliarMethods.accessConfigurationData("delete", "key", null, context));
    }
}
