/*
 * Starts the app under Robolectric and drives the kit's controllers and list view directly. It
 * covers a back press when the top screen refuses back, a modal dismissed without animation, a
 * zero title id, and the sections that a form and a list section view keep. Each test begins with
 * startApp, so activity holds the front screen.
 */
package com.obnovia.appcorekit.ui.controller;

import static org.junit.Assert.*;

import com.obnovia.appcorekit.ui.CKFormListViewController;
import com.obnovia.appcorekit.ui.ListSection;
import com.obnovia.appcorekit.ui.ListSectionView;
import com.zaltanex.android.AppTestSupport;
import com.zaltanex.android.R;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The kit's controllers and list view, in the app's window on its front screen. */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest extends AppTestSupport {

    @Test
    public void backThatTheTopScreenTakesDoesNotExit() {
        startApp();
        click(view(R.id.authentification_login_button));
        CKNavigationController navigation = (CKNavigationController) activity.topModalViewController().contentViewController;
        // With the top screen's back disabled, the back press must neither raise the exit alert
        // nor leave the login form.
        navigation.getTopViewController().setBackButtonEnabled(false);
        back();
        assertNull("no exit dialog", ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(view(R.id.authentification_username_edittext));
    }

    @Test
    public void modalDismissedWithoutAnimationDisappears() {
        startApp();
        CKModalViewController modal = activity.getRootViewController().presentModalViewController(new CKViewController(),
                CKViewController.ModalPresentationMode.FullScreen, false);
        // No looper idling comes between dismiss and the check, so dismiss(false) must hide the
        // view at once.
        modal.dismiss(false);
        assertFalse(modal.isViewDisplayed());
    }

    @Test
    public void titleIdentifierZeroGivesNoTitle() {
        startApp();
        CKNavigationItem item = new CKNavigationItem(activity);
        // Zero is not a valid resource id, so the item must report no title instead of looking one
        // up.
        item.setTitleIdentifier(0);
        assertNull(item.getTitle());
    }

    @Test
    public void sectionsSurviveAnUnloadAndClearedSectionsAreGone() {
        startApp();
        List<ListSection> sections = Collections.singletonList(new ListSection(-1, null));
        CKFormListViewController form = new CKFormListViewController();
        form.setWindowAndContextContext(activity, activity);
        form.getView();
        form.setSections(sections);
        form.unloadView();
        // assertSame checks that the form keeps the very list it was given after its view is
        // unloaded, not a copy.
        assertSame(sections, form.getSections());

        ListSectionView list = new ListSectionView(activity);
        // Multi-selection is switched on and off before the sections are set, and
        // setSections(null) must still clear them afterwards.
        list.setMultiSelectionEnabled(true);
        list.setMultiSelectionEnabled(false);
        list.setSections(sections);
        list.setSections(null);
        assertNull(list.getSections());
    }
}
