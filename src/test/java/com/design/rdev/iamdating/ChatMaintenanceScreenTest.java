/*
 * Tests the screen shown while chat is under maintenance. Its update check compares the installed
 * version with "version control/app version". A newer stored value reveals a button that opens the
 * app's store page, and an equal one keeps it hidden. A destroyed screen must ignore later version
 * changes.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatMaintenanceScreenTest extends LandingTestBase {

    /** Lea taps chat while it is under maintenance. */
    private ActivityController<ChatMaintenanceScreen> maintenance() {
        landOn(true);
        // Chat is marked as under maintenance before the chat button is tapped.
        db.child("maintenance/chat").setValue(true);
        idle();
        return Robolectric.buildActivity(ChatMaintenanceScreen.class, tap(R.id.ibtn_to_chat)).setup();
    }

    @Test
    public void aNewerVersionShowsTheUpdateButtonWhichOpensTheStorePage() {
        ChatMaintenanceScreen screen = maintenance().get();
        // Raising the stored version to 1.5 before the check makes it find a newer version.
        db.child("version control/app version").setValue(1.5);

        screen.findViewById(R.id.btn_check_update).performClick();
        idle();
        assertEquals("Update available!", text(screen.getWindow().getDecorView(), R.id.tv_update_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_update).getVisibility());

        screen.findViewById(R.id.btn_update).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.design.rdev.iamdating", store.getDataString());
    }

    @Test
    public void theSameVersionSaysSoAndKeepsTheUpdateButtonHidden() {
        // This test writes no version, so the check must find the installed one current.
        ChatMaintenanceScreen screen = maintenance().get();

        screen.findViewById(R.id.btn_check_update).performClick();
        idle();
        assertEquals("You have the latest version, check back later!", text(screen.getWindow().getDecorView(), R.id.tv_update_status));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_update).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_check_update).getVisibility());
    }

    @Test
    public void aCheckDoesNotRunAgainOnceTheScreenIsGone() {
        ActivityController<ChatMaintenanceScreen> controller = maintenance();
        ChatMaintenanceScreen screen = controller.get();
        screen.findViewById(R.id.btn_check_update).performClick();
        idle();
        // The check has already run. Raising the version after destroy must leave the text and the
        // hidden button as the first check left them.
        controller.pause().stop().destroy();

        db.child("version control/app version").setValue(1.5);
        idle();

        assertEquals("You have the latest version, check back later!", text(screen.getWindow().getDecorView(), R.id.tv_update_status));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_update).getVisibility());
    }
}
